// Stand-in for AndroidX SQLite's driver connection (androidx.sqlite): a connection prepares
// statements; only the optimizer-merged library branches of the project's hubs name it.
package androidx.sqlite

interface SQLiteConnection : AutoCloseable {
    fun prepare(sql: String): SQLiteStatement
}
