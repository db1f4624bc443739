// Stand-in for DataStore's store interface (androidx.datastore.core.DataStore): the current value as
// a flow, and an atomic read-transform-write update.
package androidx.datastore.core

import kotlinx.coroutines.flow.Flow

interface DataStore<T> {
    val data: Flow<T>
    suspend fun updateData(transform: suspend (t: T) -> T): T
}
