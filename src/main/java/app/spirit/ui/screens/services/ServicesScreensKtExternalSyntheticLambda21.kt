/*
 * Serves as the content body for several parts of the listing editor, with the captured classId
 * choosing the part. Ids 0 to 2 draw the header, the category list and the service-area list; 3, 4
 * and any other id hand off to PublishStep, DetailsStep and PricingStep. Each call reads the
 * current ListingEditorUi state and wires rows and buttons to ListingEditorActions callbacks.
 * Click handlers are stored in the composer's remembered slots, so a row keeps the same callback
 * object until its actions or item changes.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritHeader
import app.spirit.ui.components.SpiritListRow
import androidx.compose.ui.unit.dp
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors

/**
 * classId is fixed at construction and is read again on every invoke, so one instance always
 * renders the same part.
 */
class ServicesScreensKtExternalSyntheticLambda21(
    private val ui: ListingEditorUi,
    private val actions: ListingEditorActions,
    private val classId: Byte
) : Function2<Any?, Any?, Any?> {

    constructor(
        ui: ListingEditorUi,
        actions: ListingEditorActions,
        changed: Int,
        classId: Byte
    ) : this(ui, actions, classId)

    /**
     * p1 is the active composer and p2 is the changed-flags Int. Every branch returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        val actions = this.actions
        val ui = this.ui
        when (this.classId.toInt()) {
            0 -> {
                val p1 = p1 as GapComposer
                val intValue = (p2 as Int).toInt()
                // The body runs only when shouldExecute allows it. With p2 = 2, (2 and 3) == 2
                // makes the second argument false and bit 0 is clear, so the composer may skip.
                // With p2 = 3, both checks favour running.
                if (
                    p1.shouldExecute(intValue and 1, (intValue and 3) != 2)
                ) {
                    // The title depends only on ui.editing, for example "Edit listing" when it is
                    // true. Back navigation always goes to actions.onBack.
                    SpiritHeader(if (ui.editing) "Edit listing" else "New listing", onBack = actions.onBack)
                } else {
                    // When skipped, skipToGroupEnd keeps the output from the previous composition
                    // instead of redrawing it.
                    p1.skipToGroupEnd()
                }
                return unit
            }
            1 -> {
                val p1 = p1 as GapComposer
                val intValue = (p2 as Int).toInt()
                if (
                    p1.shouldExecute(1 and intValue, intValue and 3 != 2)
                ) {
                    // This replace group wraps the whole category loop and is closed by the end
                    // call after the loop. A changing number of rows therefore stays inside one
                    // group.
                    p1.startReplaceGroup(1759213525)
                    for (category in ui.categories) {
                        val name = category.name
                        val note = category.note
                        // Disabled categories map to null here. That null leads to a row with no
                        // click handler, not to a hidden row.
                        val categoryOptionUi = (
                                if (category.enabled) {
                                    category
                                } else {
                                    null
                                }
                                )
                        // Enabled categories reuse the remembered click lambda unless actions or
                        // this category changed, or nothing was stored yet. In that case a new
                        // lambda capturing both is built and stored.
                        val rememberedClick: Any? = (
                                if (categoryOptionUi != null) {
                                    p1.startReplaceGroup(-1298834082)
                                    val changed = p1.changed(actions) or p1.changed(category)
                                    val rememberedValue = p1.rememberedValue()
                                    (if (
                                        changed || rememberedValue === Composer.Empty
                                    ) {
                                        val newClick = { actions.onCategory(category.id) }
                                        p1.updateRememberedValue(newClick)
                                        newClick
                                    } else {
                                        rememberedValue
                                    }).also {
                                        p1.end(false)
                                    }
                                } else {
                                    // The disabled branch still opens and closes its own replace
                                    // group with a different key. Each iteration therefore has the
                                    // same group nesting whichever branch runs.
                                    p1.startReplaceGroup(-1298800107)
                                    p1.end(false)
                                    null
                                }
                                )
                        // A null onClick is passed straight to SpiritListRow for disabled
                        // categories.
                        val onClick = rememberedClick as Function0<Unit>?
                        SpiritListRow(name, subtitle = note, onClick = onClick, trailing = { SelectedMark(category.id == ui.categoryId) })
                        // A divider follows every category row, including the last one before the
                        // request row.
                        SpiritDivider()
                    }
                    // This closes the group opened before the loop. It must run even when
                    // ui.categories is empty.
                    p1.end(false)
                    // The request row is always drawn after the list, so an empty category list
                    // still shows this single row, wired to actions.onRequestCategory.
                    SpiritListRow("Other / Request a category", subtitle = "Ask Spirit to add a service that is not listed.", onClick = actions.onRequestCategory)
                } else {
                    p1.skipToGroupEnd()
                }
                return unit
            }
            2 -> {
                val p1 = p1 as GapComposer
                val intValue = (p2 as Int).toInt()
                if (
                    p1.shouldExecute(intValue and 1, intValue and 3 != 2)
                ) {
                    // Unlike categories, every area is clickable, and the loop is not wrapped in
                    // its own replace group.
                    for (areaOptionUi in ui.areas) {
                        val name = areaOptionUi.name
                        val changed = p1.changed(actions) or p1.changed(areaOptionUi)
                        val rememberedValue = p1.rememberedValue()
                        // The area click lambda is rebuilt only when actions or this area changed,
                        // or no value was remembered. Otherwise the stored one is cast back and
                        // reused.
                        val onClick = if (
                            changed || rememberedValue === Composer.Empty
                        ) {
                            val newClick = { actions.onArea(areaOptionUi.id) }
                            p1.updateRememberedValue(newClick)
                            newClick as Function0<Unit>
                        } else {
                            rememberedValue as Function0<Unit>
                        }
                        SpiritListRow(name, onClick = onClick, trailing = { SelectedMark(areaOptionUi.id == ui.areaId) })
                        SpiritDivider()
                    }
                } else {
                    p1.skipToGroupEnd()
                }
                return unit
            }
            3 -> {
                // The step composables get the same ui and actions, with updateChangedFlags(1) as
                // their changed value. p2 is not read in these branches.
                PublishStep(ui, actions)
                return unit
            }
            4 -> {
                DetailsStep(ui, actions)
                return unit
            }
            else -> {
                // Any classId other than 0 to 4, not just 5, ends up in PricingStep.
                PricingStep(ui, actions)
                return unit
            }
        }
    }
}

/** The trailing slot of a chooser row: a check on the chosen category or area. */
@androidx.compose.runtime.Composable
private fun SelectedMark(selected: Boolean) {
    if (selected) SpiritIcon(SpiritIconPaths.Check, size = 20.dp, tint = SpiritColors.bluePrimary)
}
