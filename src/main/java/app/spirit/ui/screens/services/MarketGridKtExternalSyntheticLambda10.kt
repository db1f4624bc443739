/*
 * Rebuilds a call to one of the services, spirit-mode, wallet or profile screens from three
 * captured values, so that Compose can run that call again with a new composer. The byte chosen at
 * construction fixes the screen. invoke casts f$0, f$1 and f$2 to the types that screen takes,
 * passes on the composer it receives, and returns Unit. The secondary constructor serves callees
 * whose captures are a first value, a text and a callback. It reorders them so that each branch
 * reads the fields by fixed position.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.work.Configuration

import app.spirit.ui.screens.profile.GalleryActions
import app.spirit.ui.screens.spiritmode.ChatPrivacyActions
import app.spirit.ui.screens.spiritmode.ChatPrivacyScreen
import app.spirit.ui.screens.spiritmode.SpiritModeSettingsActions
import app.spirit.ui.screens.spiritmode.SpiritReceivedActions
import app.spirit.ui.screens.spiritmode.SpiritRecoveryActions
import app.spirit.ui.screens.spiritmode.SpiritRequestActions
import app.spirit.ui.screens.spiritmode.SpiritSetUpActions
import app.spirit.ui.screens.wallet.RedeemActions
import app.spirit.ui.screens.spiritmode.ChatPrivacyUi
import app.spirit.ui.screens.spiritmode.SpiritModeSettingsScreen
import app.spirit.ui.screens.spiritmode.SpiritModeSettingsUi
import app.spirit.ui.screens.spiritmode.SpiritReceivedUi
import app.spirit.ui.screens.spiritmode.SpiritRecoveryScreen
import app.spirit.ui.screens.spiritmode.SpiritRecoveryUi
import app.spirit.ui.screens.spiritmode.SpiritRequestReceivedScreen
import app.spirit.ui.screens.spiritmode.SpiritRequestScreen
import app.spirit.ui.screens.spiritmode.SpiritRequestUi
import app.spirit.ui.screens.spiritmode.SpiritSetUpScreen
import app.spirit.ui.screens.spiritmode.SpiritSetUpUi
import app.spirit.ui.screens.spiritmode.SummaryRow
import app.spirit.ui.screens.wallet.BuyActions
import app.spirit.ui.screens.wallet.BuyCreditScreen
import app.spirit.ui.screens.wallet.BuyUiState
import app.spirit.ui.screens.wallet.RedeemScreen
import app.spirit.ui.screens.wallet.RedeemUiState


// Merged restart lambdas that re-invoke a screen with its captured arguments; $r8$classId selects the screen.
@Suppress("UNCHECKED_CAST")
class `MarketGridKt$$ExternalSyntheticLambda10`(
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?,
    @JvmField val `f$2`: Any?,
    flags: Int,
    @JvmField val `$r8$classId`: Byte,
) : Function2<Any?, Any?, Any?> {

    // Stores the text in f$2 and the callback in f$1.
    constructor(first: Any?, text: String, function: Function0<*>, flags: Int, classId: Byte) :
        this(first, function, text, flags, classId)

    /**
     * The caller supplies a GapComposer and an Int; a value of another type in either slot makes
     * the cast throw. Each branch passes its screen the result of Updater.updateChangedFlags on a
     * constant fixed for that branch, so changing a constant changes the flags that screen
     * receives.
     */
    override fun invoke(composerArg: Any?, changed: Any?): Any? {
        // Ids 0 to 16 are matched explicitly, and any other byte, negative ones included, runs the
        // BuyCreditScreen branch.
        when (`$r8$classId`.toInt()) {
            0 -> {
                // The sort control takes the sort, a no-argument callback and a modifier, in that
                // order. It gets the constant 49, the same one the photo box uses.
                val sort = `f$0` as MarketSort
                val function = `f$1` as () -> Unit
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                MarketSortControl(sort, function, modifier, composer, Updater.updateChangedFlags(49))
            }
            1 -> {
                // Screens taking a UI state and an actions object read the state from f$0 and the
                // actions from f$1. OrderDetailScreen, MyListingsScreen, ListingEditorScreen,
                // SpiritRequestReceivedScreen and BuyCreditScreen get the constant 9, and the
                // other screens of this shape get 1.
                val ui = `f$0` as OrderDetailUi
                val actions = `f$1` as OrderDetailActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                OrderDetailScreen(ui, actions, modifier, composer, Updater.updateChangedFlags(9))
            }
            2 -> {
                val ui = `f$0` as MyListingsUi
                val actions = `f$1` as MyListingsActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                MyListingsScreen(ui, actions, modifier, composer, Updater.updateChangedFlags(9))
            }
            3 -> {
                val ui = `f$0` as ListingEditorUi
                val actions = `f$1` as ListingEditorActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                ListingEditorScreen(ui, actions, modifier, composer, Updater.updateChangedFlags(9))
            }
            4 -> {
                // The second capture is cast to an androidx.work Configuration, so whoever builds
                // this lambda with id 4 must store exactly that type in f$1.
                val ui = `f$0` as CategoryRequestUi
                val configuration = `f$1` as Configuration
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                CategoryRequestScreen(ui, configuration, modifier, composer, Updater.updateChangedFlags(1))
            }
            5 -> {
                // Chooser is the only branch whose third capture is slot content, a
                // ComposableLambdaImpl, and its constant is 391.
                val title = `f$0` as String
                val function = `f$1` as () -> Unit
                val content = `f$2` as ComposableLambdaImpl
                val composer = composerArg as GapComposer
                changed as Int
                Chooser(title, function, content, composer, Updater.updateChangedFlags(391))
            }
            6 -> {
                // Built through the secondary constructor, so the label is in f$0, the callback in
                // f$1 and the string value in f$2. For example, constructing with ("Size",
                // "Large", onPick, flags, 6) stores "Large" in f$2 and onPick in f$1, and
                // PickerField then receives ("Size", "Large", onPick).
                val label = `f$0` as String
                val value = `f$2` as String
                val function = `f$1` as () -> Unit
                val composer = composerArg as GapComposer
                changed as Int
                PickerField(label, value, function, composer, Updater.updateChangedFlags(7))
            }
            7 -> {
                val ui = `f$0` as ShopSetupUi
                val actions = `f$1` as GalleryActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                ShopSetupScreen(ui, actions, modifier, composer, Updater.updateChangedFlags(1))
            }
            8 -> {
                // Captures a bitmap and its description string along with the modifier; this
                // branch takes no callback.
                val bitmap = `f$0` as AndroidImageBitmap
                val description = `f$1` as String
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                PhotoBox_DzVHIIc(bitmap, description, modifier, composer, Updater.updateChangedFlags(49))
            }
            9 -> {
                // Also uses the secondary-constructor layout, with a list of strings in f$0 and
                // the text in f$2, passed ahead of the callback.
                val items = `f$0` as List<String>
                val text = `f$2` as String
                val function = `f$1` as () -> Unit
                val composer = composerArg as GapComposer
                changed as Int
                SummaryRow(items, text, function, composer, Updater.updateChangedFlags(1))
            }
            10 -> {
                val ui = `f$0` as ChatPrivacyUi
                val actions = `f$1` as ChatPrivacyActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                ChatPrivacyScreen(ui, actions, modifier, composer, Updater.updateChangedFlags(1))
            }
            11 -> {
                val ui = `f$0` as SpiritSetUpUi
                val actions = `f$1` as SpiritSetUpActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                SpiritSetUpScreen(ui, actions, modifier, composer, Updater.updateChangedFlags(1))
            }
            12 -> {
                val ui = `f$0` as SpiritModeSettingsUi
                // The second capture is the settings actions, handed to the screen unchanged.
                val request = `f$1` as SpiritModeSettingsActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                SpiritModeSettingsScreen(ui, request, modifier, composer, Updater.updateChangedFlags(1))
            }
            13 -> {
                val ui = `f$0` as SpiritRequestUi
                val actions = `f$1` as SpiritRequestActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                SpiritRequestScreen(ui, actions, modifier, composer, Updater.updateChangedFlags(1))
            }
            14 -> {
                val ui = `f$0` as SpiritReceivedUi
                val orders = `f$1` as SpiritReceivedActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                SpiritRequestReceivedScreen(ui, orders, modifier, composer, Updater.updateChangedFlags(9))
            }
            15 -> {
                val ui = `f$0` as SpiritRecoveryUi
                // The recovery and redeem screens both take their action bag as their second
                // argument and the constant 1.
                val chain = `f$1` as SpiritRecoveryActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                SpiritRecoveryScreen(ui, chain, modifier, composer, Updater.updateChangedFlags(1))
            }
            16 -> {
                val state = `f$0` as RedeemUiState
                val chain = `f$1` as RedeemActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                RedeemScreen(state, chain, modifier, composer, Updater.updateChangedFlags(1))
            }
            else -> {
                // Reached for id 17 and for every byte not matched above.
                val state = `f$0` as BuyUiState
                val actions = `f$1` as BuyActions
                val modifier = `f$2` as Modifier
                val composer = composerArg as GapComposer
                changed as Int
                BuyCreditScreen(state, actions, modifier, composer, Updater.updateChangedFlags(9))
            }
        }
        // The same Unit comes back whichever branch ran, so every branch gives one result type.
        return Unit
    }
}
