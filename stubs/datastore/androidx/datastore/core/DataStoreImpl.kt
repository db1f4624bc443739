// Stand-in for DataStore's store internals (androidx.datastore.core): the store's version counter
// (shared through its coordinator), its in-memory cache, which keeps the newest state, and the
// write scope a new value goes through.
package androidx.datastore.core

import java.util.concurrent.atomic.AtomicInteger

class SharedCounter(val file: Any = AtomicInteger(0))

class InterProcessCoordinator(val version: SharedCounter = SharedCounter())

class DataStoreInMemoryCache<T> {
    @Volatile var currentState: State<T> = UnInitialized()
        private set

    /** Takes [newState] unless the cache already holds a newer version. */
    fun tryUpdate(newState: State<T>): State<T> = synchronized(this) {
        if (newState.version >= currentState.version) currentState = newState
        currentState
    }
}

class DataStoreImpl(val coordinator: InterProcessCoordinator = InterProcessCoordinator()) {
    val inMemoryCache = DataStoreInMemoryCache<Any?>()
}

interface FileWriteScope {
    suspend fun writeData(value: Any?)
}
