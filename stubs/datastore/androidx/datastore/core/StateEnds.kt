// Stand-in for DataStore's end states (androidx.datastore.core): a read that failed, carrying its
// exception, and the state after the store is closed.
package androidx.datastore.core

class ReadException<T>(val readException: Throwable, version: Int) : State<T>(version)

class Final<T>(val finalException: Throwable) : State<T>(Int.MAX_VALUE)
