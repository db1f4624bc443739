// Stand-in for Room's schema reader types (androidx.room.util.TableInfo): an index as read from the
// database, with its columns and their sort orders.
package androidx.room.util

class TableInfo {
    data class Index(val name: String, val unique: Boolean, val columns: List<String>, val orders: List<String>)
}
