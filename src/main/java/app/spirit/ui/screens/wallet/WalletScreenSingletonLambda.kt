/*
 * Supplies three fixed composable ColumnScope lambdas for the wallet screen: a coming-soon
 * placeholder, a privacy-protections checklist and a mode-terms checklist. Each is an object
 * property, so it is built once and the same lambda instance is reused on every recomposition.
 * None reads state, so the text never changes at runtime.
 */
package app.spirit.ui.screens.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.spiritmode.CheckLine

/** Static column contents used by the wallet screen. */
internal object WalletScreenSingletonLambda {
    /** Placeholder shown while the wallet is not available. */
    val comingSoonContent: @Composable ColumnScope.() -> Unit = {
        SpiritEmptyState(
            "Coming soon",
            "Spirit Wallet is coming soon. Messaging never needs it: no wallet, phone number or payment details are needed to chat.",
            Modifier.padding(top = 48.dp),
            SpiritIconPaths.Wallet,
        )
    }

    /** List of the privacy protections. */
    val privacyChecksContent: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(vertical = 8.dp)) {
            // Column stacks these calls vertically in call order, so reordering them reorders the
            // checklist.
            CheckLine("Secure verification before the chat is shown")
            CheckLine("Viewer presence protection")
            CheckLine("Screen capture protection")
            CheckLine("Protected media rules")
        }
    }

    /** List of the terms that come with the mode. */
    val modeTermsContent: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(vertical = 8.dp)) {
            CheckLine("You verify on your phone before reading")
            CheckLine("Both of you agree; either of you can ask to turn it off")
            // This line refers to the privacy checklist above, so the two lists should be edited
            // together.
            CheckLine("Includes all privacy protections")
        }
    }
}
