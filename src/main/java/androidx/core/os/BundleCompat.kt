/*
 * The app's holder that R8 named after AndroidX core's BundleCompat. It carries the TextUnit
 * packing the type scale calls from Java: a unit word (Sp 0x1_0000_0000, Em 0x2_0000_0000) over the
 * float bits of the value.
 */
package androidx.core.os

import android.view.View
import android.view.ViewParent
import androidx.compose.ui.unit.pack as packTextUnit
import androidx.sqlite.SQLiteStatement

object BundleCompat {
    /** [value] sp as a packed TextUnit. */
    @JvmStatic fun getSp(value: Int): Long = packTextUnit(0x1_0000_0000L, value.toFloat())

    /** [value] em as a packed TextUnit. */
    @JvmStatic fun getEm(value: Double): Long = packTextUnit(0x2_0000_0000L, value.toFloat())

    /** 0 em, the tracking of the plain styles. */
    @JvmStatic fun getEm(): Long = getEm(0.0)

    /** Joins a unit word with a float value. */
    @JvmStatic fun pack(unitType: Long, value: Float): Long = packTextUnit(unitType, value)

    /** The view's parent, where a view-tree walk goes next. */
    @JvmStatic fun getParentOrViewTreeDisjointParent(view: View): ViewParent? = view.parent

    /** The index of the result column named [name] (or `name` in backticks); -1 when there is none. */
    @JvmStatic fun columnIndexOf(statement: SQLiteStatement, name: String): Int {
        val count = statement.getColumnCount()
        for (i in 0 until count) if (statement.getColumnName(i) == name) return i
        for (i in 0 until count) if (statement.getColumnName(i) == "`$name`") return i
        return -1
    }
}
