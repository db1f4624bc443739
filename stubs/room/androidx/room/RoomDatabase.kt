// Stand-in for Room's database internals (androidx.room.RoomDatabase): the scope its work runs in,
// its invalidation tracker and the connection pool it closes.
package androidx.room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

abstract class RoomDatabase {
    class InvalidationTracker
    class ConnectionPool : AutoCloseable {
        var isClosed: Boolean = false
            private set
        override fun close() { isClosed = true }
    }
    class RoomConnectionManager { val connectionPool = ConnectionPool() }

    val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob())
    val invalidationTracker = InvalidationTracker()
    val connectionManager = RoomConnectionManager()
}
