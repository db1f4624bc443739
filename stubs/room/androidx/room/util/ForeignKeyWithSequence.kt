// Stand-in for Room's ForeignKeyWithSequence (androidx.room.util): one row of a foreign key list,
// ordered by key id and then by its column sequence.
package androidx.room.util

data class ForeignKeyWithSequence(val id: Int, val sequence: Int, val from: String, val to: String) :
    Comparable<ForeignKeyWithSequence> {
    override fun compareTo(other: ForeignKeyWithSequence): Int {
        val idCmp = id - other.id
        return if (idCmp == 0) sequence - other.sequence else idCmp
    }
}
