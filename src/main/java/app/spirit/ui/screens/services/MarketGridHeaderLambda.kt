/*
 * Holds a numeric selector plus two untyped values and, when invoked with a composer, casts the
 * values to the types that selector expects and calls the matching screen piece: a grid, headers
 * for orders, listings, shops and privacy, review and problem-report sections, category or area
 * check marks, a help block or a media toggle. The constructors only reorder arguments into kind,
 * first and second, so the caller must pair each kind with values of the right types; a mismatch
 * fails with ClassCastException at invoke time, not at construction. Most branches run behind a
 * shouldExecute check and otherwise skip their group.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritHeader
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.spiritmode.ChatPrivacyActions
import app.spirit.ui.screens.spiritmode.ChatPrivacyUi
import app.spirit.ui.screens.spiritmode.HelpBlock
import app.spirit.ui.screens.spiritmode.ProtectedMediaSettingsUi
import app.spirit.ui.screens.spiritmode.SpiritPrivacyCardsUi
import app.spirit.ui.theme.SpiritColors

// kind selects which of the merged composable bodies runs with the two captured values.
class MarketGridHeaderLambda private constructor(private val kind: Byte,
                                                 private val first: Any?,
                                                 private val second: Any?) :
    Function2<GapComposer, Int, Unit> {
    /**
     * The changed argument only tells this overload apart and is discarded.
     */
    constructor(kind: Byte, changed: Int, first: Any?, second: Any?) : this(kind, first, second)

    constructor(first: Any?, second: Any?, kind: Byte) : this(kind, first, second)

    /**
     * Puts the modifier in first and the reviews state in second, which is the layout kind 3 reads
     * back.
     */
    constructor(ui: ListingReviewsUi, modifier: Modifier, changed: Int) : this(3, modifier, ui)

    override fun invoke(composer: GapComposer, changed: Int) {
        when (kind) {
            0.toByte() -> {
                val modifier = first as Modifier
                // Casts to a function type cannot check parameter types at run time, so a lambda
                // with the wrong parameter type fails only when the grid runs it.
                val content = second as LazyGridScope.() -> Unit
                // There is no skip check here: the grid is always called.
                app.spirit.ui.screens.services.MarketGrid(modifier, content)
            }

            1.toByte() -> {
                val ui = first as OrdersHubUi
                val onBack = second as () -> Unit
                // The header runs only when shouldExecute agrees for the low two bits of changed;
                // for example, changed = 2 passes 0 and false. Otherwise skipToGroupEnd keeps what
                // the group produced before.
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    SpiritHeader(if (ui.disputesOnly) "Disputes" else "Orders and questions", onBack = onBack)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            2.toByte() -> {
                val ui = first as OrderDetailUi
                val actions = second as OrderDetailActions
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    SpiritHeader(ui.title.ifBlank { "Order" }, onBack = actions.onBack, subtitle = ui.alias.ifBlank { null })
                } else {
                    composer.skipToGroupEnd()
                }
            }

            3.toByte() -> {
                val ui = second as ListingReviewsUi
                val modifier = first as Modifier
                app.spirit.ui.screens.services.ListingReviewsSection(ui, modifier)
            }

            4.toByte() -> {
                val ui = first as ProblemReportUi
                // The second value must be the sheet's ProblemReportActions, which is passed straight
                // to ProblemReportSheet as its second argument.
                val actions = second as ProblemReportActions
                app.spirit.ui.screens.services.ProblemReportSheet(ui, actions)
            }

            5.toByte() -> {
                val ui = first as ProviderUi
                val onBack = second as () -> Unit
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    SpiritHeader(
                        ui.name.ifEmpty { "Shop" },
                        onBack = onBack,
                        subtitle = ui.handle.ifEmpty { null }
                            ?.let { "@$it · No rating yet" },
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            6.toByte() -> {
                // The first value may be null, in which case the category defaults to "Service".
                val detail = first as ListingDetailUi?
                val actions = second as ListingDetailActions
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    SpiritHeader(detail?.category ?: "Service", onBack = actions.onBack)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            7.toByte() -> {
                val option = first as CategoryOptionUi
                val ui = second as ListingEditorUi
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // Only the option whose id equals the editor's categoryId gets a check icon.
                    if (option.id == ui.categoryId) {
                        // Each branch opens a replace group with its own key, so switching between
                        // showing and hiding the icon replaces that group instead of reusing its
                        // slots. Both paths must reach the single end(false) below, which is why
                        // the empty branch still opens a group.
                        composer.startReplaceGroup(575255943)
                        SpiritIcon(SpiritIconPaths.Check, size = 20.dp, tint = SpiritColors.bluePrimary)
                    } else {
                        composer.startReplaceGroup(610379415)
                    }
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            8.toByte() -> {
                val option = first as AreaOptionUi
                val ui = second as ListingEditorUi
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // This works like the category case, but it compares against areaId and uses
                    // its own pair of group keys.
                    if (option.id == ui.areaId) {
                        composer.startReplaceGroup(-1803419074)
                        SpiritIcon(SpiritIconPaths.Check, size = 20.dp, tint = SpiritColors.bluePrimary)
                    } else {
                        composer.startReplaceGroup(-114654624)
                    }
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            9.toByte() -> {
                val ui = first as ServicesHomeState
                // The second value is the MutableState that opens the services menu; the header's
                // trailing menu button sets it.
                @Suppress("UNCHECKED_CAST")
                val menuOpen = second as MutableState<Boolean>
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    SpiritHeader("Spirit Services", actions = { SpiritIconButton(SpiritIconPaths.Menu, "Services menu", { menuOpen.value = true }) })
                } else {
                    composer.skipToGroupEnd()
                }
            }

            10.toByte() -> {
                val actions = first as MyListingsActions
                val ui = second as MyListingsUi
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    SpiritHeader(
                        "My listings",
                        onBack = actions.onBack,
                        subtitle = if (ui.shopHandle.length > 0) "@" + ui.shopHandle else null,
                        actions = { SpiritIconButton(SpiritIconPaths.Dashboard, "Seller dashboard", actions.onDashboard) },
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            11.toByte() -> {
                val title = first as String
                val body = second as String
                // The help block is always called, with no skip check, and receives the title and
                // body unchanged.
                HelpBlock(title, body)
            }

            12.toByte() -> {
                val ui = first as ProtectedMediaSettingsUi
                val onChange = second as (Boolean) -> Unit
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // The toggle shows protectByDefault and reports flips through onChange; its
                    // label is fixed.
                    app.spirit.ui.components.SpiritToggle(ui.protectByDefault, onChange, "Protect media by default")
                } else {
                    composer.skipToGroupEnd()
                }
            }

            13.toByte() -> {
                val actions = first as ChatPrivacyActions
                val ui = second as ChatPrivacyUi
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    SpiritHeader("Privacy", onBack = actions.onBack, subtitle = "@" + ui.username)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                val ui = first as SpiritPrivacyCardsUi
                val onChange = second as (Boolean) -> Unit
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // This is the same toggle as kind 12, but it reads protectByDefault from the
                    // privacy-cards state; every kind above 13 lands here.
                    app.spirit.ui.components.SpiritToggle(ui.protectByDefault, onChange, "Protect media by default")
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
