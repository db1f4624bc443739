// Stand-in for AndroidX SQLite's driver statement (androidx.sqlite): stepping through result rows
// and reading their columns by index.
package androidx.sqlite

interface SQLiteStatement : AutoCloseable {
    fun step(): Boolean
    fun getLong(index: Int): Long
    fun getText(index: Int): String
    fun getColumnCount(): Int
    fun getColumnName(index: Int): String
}
