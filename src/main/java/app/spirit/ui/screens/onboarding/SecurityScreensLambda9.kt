/*
 * Draws the new-backup flow screen in three modes chosen from NewBackupUiState: done when step is
 * NewBackupStep.Done, otherwise turning-on when turningOn is set, otherwise the forgotten-password
 * explanation. The same mode picks the heading, body text, an optional Spirit Mode notice and the
 * buttons, and done is always checked before the other flags. User actions go out through the
 * callbacks and nothing is stored here, so the done mode appears only when the caller supplies a
 * new state.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * onCancel is optional: null removes the Cancel button from the not-done modes.
 */
class SecurityScreensLambda9(
    val state: NewBackupUiState,
    val onSetUpAgain: () -> Unit,
    val onLater: () -> Unit,
    val onStartAgain: () -> Unit,
    val onCancel: (() -> Unit)?,
) {
    @Composable
    fun ColumnScope.Content() {
        SpiritCentered(Modifier.verticalScroll(rememberScrollState())) {
                    SpiritFormColumn(Modifier.padding(top = 16.dp, bottom = 40.dp)) {
                        // done comes from step rather than a flag, and it outranks turningOn: a
                        // state with step Done and turningOn true still shows the done texts.
                        val done = state.step == NewBackupStep.Done
                        val spiritNext = state.spiritNext
                        val turningOn = state.turningOn
                        val title = if (done) {
                            "Your new backup is on"
                        } else if (turningOn) {
                            "Turn on backup"
                        } else {
                            "Forgot your backup password?"
                        }
                        val body = if (done) {
                            "Sign in on a new phone with your username and " +
                                "the new password. Your old backup is being deleted from the server."
                        } else if (turningOn) {
                            "Choose a new backup password. Spirit Mode is " +
                                "set up on this phone, so its recovery moves to the new password."
                        } else {
                            "Spirit can't show or reset it. Nobody can.\n\n" +
                                "You can start a NEW backup with a new password. " +
                                "Your old backup is deleted from the server and can't be used again."
                        }
                        BasicText(
                            text = title,
                            modifier = Modifier.semantics { heading() },
                            style = SpiritTypeScale.display.style(SpiritColors.textPrimary),
                        )
                        Spacer(Modifier.height(8.dp))
                        BasicText(
                            body,
                            style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
                        )
                        // At most one Spirit Mode clause is shown below the body.
                        val clause = if (done && state.spiritSetUpAgain) {
                            "Spirit Mode was set up again with the new password. " +
                                "Your Spirit contacts are asked to accept again."
                        } else if (done && spiritNext) {
                            "Next, set up Spirit Mode again with your new password."
                        } else if (done) {
                            // Done with neither spiritSetUpAgain nor spiritNext shows no clause;
                            // spiritLost and spiritMoves are only consulted while not done.
                            null
                        } else if (state.spiritLost) {
                            "Spirit Mode can't be moved to the new password on this " +
                                "phone. After this, Spirit Mode is set up again, and " +
                                "protected items received before then can't be opened."
                        } else if (state.spiritMoves) {
                            "Spirit Mode: you'll confirm with your fingerprint so " +
                                "its recovery moves to the new password."
                        } else {
                            // spiritLost is tested before spiritMoves, so with both true the
                            // caution text about losing protected items wins; with both false
                            // there is no notice.
                            null
                        }
                        // The 16dp spacer is drawn only with a notice, so the gap before the
                        // buttons stays 24dp when there is none.
                        if (clause != null) {
                            Spacer(Modifier.height(16.dp))
                            // The Caution tone is chosen by comparing the text with the spiritLost
                            // sentence spelled out again here; the two literals have to match
                            // character for character, or that notice is drawn in the default
                            // tone.
                            if (clause == "Spirit Mode can't be " +
                                "moved to the new password on this phone. " +
                                "After this, Spirit Mode is set up again, " +
                                "and protected items received before then " +
                                "can't be opened."
                            ) {
                                SpiritNotice(clause, tone = SpiritNoticeTone.Caution)
                            } else {
                                SpiritNotice(clause)
                            }
                        }
                        Spacer(Modifier.height(24.dp))
                        // Done mode: spiritNext offers setting up Spirit Mode now or later;
                        // without it a single Done button also calls onLater, so onLater is the
                        // exit for both.
                        if (done) {
                            if (spiritNext) {
                                SpiritPrimaryButton(
                                    text = "Set up Spirit Mode again",
                                    onClick = onSetUpAgain,
                                )
                                Spacer(Modifier.height(12.dp))
                                SpiritSecondaryButton(
                                    text = "Later",
                                    onClick = onLater,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            } else {
                                SpiritPrimaryButton(text = "Done", onClick = onLater)
                            }
                        } else {
                            // Both not-done modes share onStartAgain and differ only in label; the
                            // button is disabled while state.busy, so it cannot be tapped again
                            // while a start is already running.
                            SpiritPrimaryButton(
                                text = if (!turningOn) "Start a new backup" else "Turn on backup",
                                onClick = onStartAgain,
                                enabled = !state.busy,
                            )
                            // Cancel is offered only before done; in done mode the buttons above
                            // are the only way out.
                            if (onCancel != null) {
                                Spacer(Modifier.height(12.dp))
                                SpiritSecondaryButton(
                                    text = "Cancel",
                                    onClick = onCancel,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }
}
