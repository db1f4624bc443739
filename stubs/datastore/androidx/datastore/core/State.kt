// Stand-in for DataStore's cached state (androidx.datastore.core): what the in-memory cache holds,
// the latest data with the version it was written under.
package androidx.datastore.core

sealed class State<T>(val version: Int)

class Data<T>(val hashCode: Int, version: Int, val value: T) : State<T>(version)

class UnInitialized<T> : State<T>(-1)
