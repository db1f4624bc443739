// Stand-in for Jetpack Compose UI semantics (androidx.compose.ui.semantics): the semantics block of a
// modifier runs against a recorder whose values the finder reads (description, heading, tag, …).
@file:JvmName("SemanticsPropertiesKt")
package androidx.compose.ui.semantics

import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState

interface SemanticsPropertyReceiver { val values: MutableMap<String, Any?> }

/** The recorded semantics of one node. */
class SemanticsProperties : SemanticsPropertyReceiver {
    override val values = LinkedHashMap<String, Any?>()
    val contentDescription: String? get() = values["contentDescription"] as String?
    override fun toString() = values.toString()
}

class SemanticsElement(val mergeDescendants: Boolean, val clear: Boolean, val properties: SemanticsPropertyReceiver.() -> Unit) : Modifier.Element {
    fun apply(to: SemanticsProperties) { if (clear) to.values.clear(); to.properties() }
}

fun Modifier.semantics(mergeDescendants: Boolean = false, properties: SemanticsPropertyReceiver.() -> Unit): Modifier =
    then(SemanticsElement(mergeDescendants, false, properties))
fun Modifier.clearAndSetSemantics(properties: SemanticsPropertyReceiver.() -> Unit): Modifier = then(SemanticsElement(false, true, properties))

var SemanticsPropertyReceiver.contentDescription: String
    get() = values["contentDescription"] as String
    set(v) { values["contentDescription"] = v }
var SemanticsPropertyReceiver.stateDescription: String
    get() = values["stateDescription"] as String
    set(v) { values["stateDescription"] = v }
var SemanticsPropertyReceiver.testTag: String
    get() = values["testTag"] as String
    set(v) { values["testTag"] = v }
var SemanticsPropertyReceiver.selected: Boolean
    get() = values["selected"] as Boolean
    set(v) { values["selected"] = v }
var SemanticsPropertyReceiver.role: Role
    get() = values["role"] as Role
    set(v) { values["role"] = v }
var SemanticsPropertyReceiver.toggleableState: ToggleableState
    get() = values["toggleableState"] as ToggleableState
    set(v) { values["toggleableState"] = v }
var SemanticsPropertyReceiver.liveRegion: LiveRegionMode
    get() = values["liveRegion"] as LiveRegionMode
    set(v) { values["liveRegion"] = v }
fun SemanticsPropertyReceiver.heading() { values["heading"] = true }
fun SemanticsPropertyReceiver.setProgress(label: String? = null, action: ((Float) -> Boolean)?) { values["setProgress"] = action }
fun SemanticsPropertyReceiver.onClick(label: String? = null, action: (() -> Boolean)?) { values["onClick"] = action }

@JvmInline value class Role(val value: Int) {
    companion object { val Button = Role(0); val Checkbox = Role(1); val Switch = Role(2); val RadioButton = Role(3); val Tab = Role(4); val Image = Role(5) }
}
@JvmInline value class LiveRegionMode(val value: Int) { companion object { val Polite = LiveRegionMode(0); val Assertive = LiveRegionMode(1) } }
