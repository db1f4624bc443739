// Stand-in for Compose's gap-buffer slot table (androidx.compose.runtime.composer.gapbuffer): groups
// of five ints each (key, flags, parent, size, first slot) and their slots, as the runtime's trace
// and subcomposition lookups read them, with no gap (a group's address is its index). The stand-in
// composer keeps its own groups (Composer.kt); a table here holds what its builder put in.
package androidx.compose.runtime.composer.gapbuffer

import androidx.collection.MutableIntObjectMap
import androidx.collection.MutableObjectList

/** A group's place in its table. */
class Anchor(var location: Int)
typealias GapAnchor = Anchor

/** A group's recorded source information. */
class GroupSourceInformation(val key: Int, val sourceInformation: String?)

private const val HasObjectKey = 0x20000000
private const val HasMark = 0x08000000
private const val ContainsMark = 0x04000000

class SlotTable(
    val groups: IntArray = IntArray(0),
    val slots: Array<Any?> = emptyArray(),
    private val sourceInformation: Map<Int, GroupSourceInformation> = emptyMap(),
) {
    val groupsSize: Int get() = groups.size / 5
    fun sourceInformationOf(group: Int): GroupSourceInformation? = sourceInformation[group]
}

private fun IntArray.key(index: Int) = this[index * 5]
private fun IntArray.flags(index: Int) = this[index * 5 + 1]
private fun IntArray.parentOf(index: Int) = this[index * 5 + 2]
private fun IntArray.dataOf(index: Int) = this[index * 5 + 4]

class SlotReader(val table: SlotTable) {
    val groups: IntArray get() = table.groups
    fun parent(index: Int): Int = groups.parentOf(index)
    fun anchor(index: Int): Anchor = Anchor(index)
    fun groupKey(index: Int): Int = groups.key(index)
    fun hasObjectKey(index: Int): Boolean = groups.flags(index) and HasObjectKey != 0
    fun objectKey(groups: IntArray, index: Int): Any? = if (groups.flags(index) and HasObjectKey != 0) table.slots[groups.dataOf(index)] else null
    fun hasMark(index: Int): Boolean = groups.flags(index) and HasMark != 0
    fun containsMark(index: Int): Boolean = groups.flags(index) and ContainsMark != 0
    fun groupGet(index: Int, slot: Int): Any? {
        val first = groups.dataOf(index) + if (hasObjectKey(index)) 1 else 0
        return table.slots.getOrNull(first + slot)
    }
}

class SlotWriter(val table: SlotTable) {
    var closed: Boolean = false
    /** The group the writer is inside (-1 at the root). */
    var parent: Int = -1
    /** The slot the writer is at. */
    var currentSlot: Int = 0
    /** Slot writes still to be applied, by group. */
    var deferredSlotWrites: MutableIntObjectMap<MutableObjectList<Any?>>? = null
    /** The group the writer is at; advanceBy moves it, anchorIndex tells where an anchor points. */
    var currentGroup: Int = 0
    fun advanceBy(amount: Int) { currentGroup += amount }
    fun anchorIndex(anchor: Anchor): Int = anchor.location
    val groups: IntArray get() = table.groups
    fun `getSize$runtime`(): Int = table.groupsSize
    fun parent(groups: IntArray, index: Int): Int = groups.parentOf(index)
    fun groupIndexToAddress(index: Int): Int = index
    fun slotIndex(groups: IntArray, address: Int): Int = groups.dataOf(address)
    fun groupKey(index: Int): Int = groups.key(index)
    fun groupObjectKey(index: Int): Any? = if (groups.flags(index) and HasObjectKey != 0) table.slots[groups.dataOf(index)] else null
    fun `sourceInformationOf$runtime`(index: Int): GroupSourceInformation? = table.sourceInformationOf(index)
    fun anchor(index: Int): Anchor = Anchor(index)
}
