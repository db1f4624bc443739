/*
 * Draws one of two cards, chosen by classId: the notification settings card (0) or the receipts
 * card (1). The notifications card shows a master switch. Only while enabled is true does it add
 * the stay-connected, discreet and push-wakeup rows, a warning when Android blocks notifications,
 * and a health panel with test and settings buttons. The receipts card shows the delivered and
 * read receipt switches. Every switch is a separate PrivacyRowToggle or PrivacyToggleContent
 * object passed as a row's trailing lambda and built from the same state and actions this card
 * receives.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/** Notification settings card (class id 0) or receipts card (class id 1). */
internal class PrivacyNotificationsContent private constructor(
    private val enabled: Boolean,
    private val actions: PrivacySecurityActions,
    private val state: ProfileUiState,
    private val classId: Byte
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    /**
     * The two public constructors differ only in parameter order. (enabled, actions, state) builds
     * the receipts card and (enabled, state, actions) builds the notifications card, so swapping
     * those two arguments at a call site switches cards without a compile error.
     */
    constructor(enabled: Boolean, actions: PrivacySecurityActions, state: ProfileUiState) : this(enabled, actions, state, 1)

    constructor(enabled: Boolean, state: ProfileUiState, actions: PrivacySecurityActions) : this(enabled, actions, state, 0)

    override fun invoke(scope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
            0 -> {
                if (composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
                    // The subtitle reflects enabled, the value passed in, rather than a field of
                    // state. The trailing PrivacyRowToggle with id 0 receives the same value, so
                    // the row text and the switch agree.
                    val subtitle = if (enabled) {
                        "Shows only \"New message\": never who sent it or what it says."
                    } else {
                        "Off: nothing is shown when Spirit is closed."
                    }

                    val trailing1 = rememberComposableLambda(280104944, PrivacyRowToggle(enabled, actions, state, 0), composer)
                    SpiritListRow("Notifications", subtitle = subtitle, trailing = { trailing1() })

                    // Stay connected and discreet notifications exist only while notifications are
                    // enabled. The disabled case opens an empty group, using a key that the other
                    // empty branches in this card share.
                    if (enabled) {
                        composer.startReplaceGroup(-256521478)
                        SpiritDivider()

                        // The subtitles of these two rows read the same state fields as their
                        // PrivacyToggleContent switches (ids 2 and 3), so each row's text changes
                        // together with its switch.
                        val trailing2 = rememberComposableLambda(-1187333835, PrivacyToggleContent(state, actions, 2.toByte()), composer)
                        SpiritListRow("Stay connected", subtitle = if (state.stayConnected) {
                                "On: faster notifications, a permanent notification and more battery use."
                            } else {
                                "Off: Spirit checks about every 15 minutes, sometimes less often."
                            }, trailing = { trailing2() })

                        SpiritDivider()

                        val trailing3 = rememberComposableLambda(1924679134, PrivacyToggleContent(state, actions, 3.toByte()), composer)
                        SpiritListRow("Discreet notifications", subtitle = if (state.discreetNotifications) {
                                "On: every notification says only \"New message\", also for orders."
                            } else {
                                "Off: orders show \"New order received\" or \"Order update\", never any details."
                            }, trailing = { trailing3() })
                    } else {
                        composer.startReplaceGroup(-274298025)
                    }
                    composer.end(false)

                    val companion = Modifier.Companion
                    // One Caution tone is shared by every warning notice in this card.
                    val tone = SpiritNoticeTone.Caution
                    if (enabled) {
                        composer.startReplaceGroup(-255472841)
                        SpiritDivider()

                        // The subtitle starts as pushUnavailable and is replaced by the on or off
                        // description unless push is unavailable and wakeups are off. For example,
                        // with pushUnavailable set and pushWakeups false, that message shows while
                        // PrivacyToggleContent id 4 passes false for its flag. With pushWakeups
                        // true, the On text shows and the message moves into the notice below.
                        var enabledByAction = state.pushUnavailable
                        val pushWakeups = state.pushWakeups
                        if (enabledByAction == null || pushWakeups) {
                            enabledByAction = if (pushWakeups) {
                                "On: Google's push service wakes Spirit when a message arrives. Google learns when a wakeup is sent to this phone and an app-install identifier, never who wrote, what was written or which conversation."
                            } else {
                                "Off. On: Google's push service wakes Spirit the moment a message arrives, also on phones with strict battery saving. Google then learns when wakeups are sent to this phone and an app-install identifier, never who wrote, what was written or which conversation."
                            }
                        }

                        val trailing4 = rememberComposableLambda(-372107298, PrivacyToggleContent(state, actions, 4.toByte()), composer)
                        SpiritListRow("Faster notifications through Google (optional)", subtitle = enabledByAction, trailing = { trailing4() })

                        // The caution notice appears only when the subtitle did not already show
                        // pushUnavailable, that is, when wakeups are on while push is unavailable,
                        // so the message never appears twice.
                        if (pushWakeups && state.pushUnavailable != null) {
                            composer.startReplaceGroup(-254236468)
                            SpiritNotice(state.pushUnavailable, companion.padding(start = 16.dp, end = 16.dp, bottom = 16.dp), tone)
                        } else {
                            composer.startReplaceGroup(-274298025)
                        }
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-274298025)
                    }
                    composer.end(false)

                    // The Android-blocked warning also requires enabled, so with notifications
                    // switched off in Spirit a block by Android is not reported here.
                    if (enabled && state.notificationsBlocked) {
                        composer.startReplaceGroup(-253966675)
                        SpiritNotice("Android is blocking Spirit's notifications. Allow them in Android settings.", companion.padding(start = 16.dp, end = 16.dp, bottom = 16.dp), tone)
                    } else {
                        composer.startReplaceGroup(-274298025)
                    }
                    composer.end(false)

                    // The health panel needs both enabled and a notificationHealth value. The
                    // outer group covers enabled, and the inner group covers whether health data
                    // exists, each with its own key per case.
                    if (enabled) {
                        composer.startReplaceGroup(-1670746623)
                        val notificationHealth = state.notificationHealth
                        if (notificationHealth == null) {
                            composer.startReplaceGroup(-253537760)
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(-253537759)
                            SpiritDivider()

                            // The health details sit in their own padded column node, created or
                            // reused like the other layout nodes and closed by the end(true) near
                            // the bottom of this branch.
                            val modifier = companion.fillMaxWidth().padding(16.dp)
                            val columnMeasurePolicyColumnMeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
                            val currentCompositeKeyHash = composer.compositeKeyHashCode.hashCode()
                            val currentCompositionLocalMapCurrentCompositionLocalScope = composer.currentCompositionLocalScope()
                            val modifierMaterializeModifier = materializeModifier(composer, modifier)

                            val composeUiNodeSetCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                            val composeUiNodeConstructor = ComposeUiNode.Constructor
                            composer.startReusableNode()
                            if (composer.inserting) {
                                composer.createNode(composeUiNodeConstructor)
                            } else {
                                composer.useNode()
                            }

                            val composeUiNodeSetMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                            Updater.set_impl(composer, columnMeasurePolicyColumnMeasurePolicy, composeUiNodeSetMeasurePolicy)
                            val composeUiNodeSetResolvedCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
                            Updater.set_impl(composer, currentCompositionLocalMapCurrentCompositionLocalScope, composeUiNodeSetResolvedCompositionLocals)
                            Updater.set_impl(composer, currentCompositeKeyHash, composeUiNodeSetCompositeKeyHash)
                            Updater.reconcile_impl(composer)
                            Updater.set_impl(composer, modifierMaterializeModifier, ComposeUiNode.SetModifier)

                            BasicText("Is this working?", style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary))

                            Spacer(companion.height(4.dp))

                            // lastCheck is appended to the label as it is, with no formatting done
                            // here.
                            val lastCheck = "Last background check: " + notificationHealth.lastCheck
                            BasicText(lastCheck, style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))

                            // The battery and bucket warnings are independent, each in its own
                            // group when non-null, so none, one or both can appear, always battery
                            // first.
                            val batteryWarning = notificationHealth.batteryWarning
                            if (batteryWarning == null) {
                                composer.startReplaceGroup(-1518727943)
                                composer.end(false)
                            } else {
                                composer.startReplaceGroup(-1518727942)
                                Spacer(companion.height(8.dp))
                                SpiritNotice(batteryWarning, Modifier, tone)
                                composer.end(false)
                            }

                            val bucketWarning = notificationHealth.bucketWarning
                            if (bucketWarning == null) {
                                composer.startReplaceGroup(-1518524583)
                            } else {
                                composer.startReplaceGroup(-1518524582)
                                Spacer(companion.height(8.dp))
                                SpiritNotice(bucketWarning, Modifier, tone)
                            }
                            composer.end(false)

                            // The Samsung hint depends only on the samsung flag, not on either
                            // warning, and gets the same 8 dp group spacing as the warnings.
                            if (notificationHealth.samsung) {
                                composer.startReplaceGroup(-1518314185)
                                Spacer(companion.height(8.dp))
                                BasicText("Samsung phones put apps to sleep. For notifications: Settings → Battery → Background usage limits → turn off \"Put unused apps to sleep\", and add Spirit to \"Never sleeping apps\".", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                            } else {
                                composer.startReplaceGroup(-1539827007)
                            }
                            composer.end(false)

                            Spacer(companion.height(16.dp))

                            // Two full-width buttons call onTestNotification and
                            // onOpenAppSettings. 8 dp spacers separate them from each other and
                            // from the closing caption.
                            SpiritSecondaryButton("Send a test notification", actions.onTestNotification, companion.fillMaxWidth())

                            Spacer(companion.height(8.dp))

                            SpiritSecondaryButton("Open Spirit's Android settings", actions.onOpenAppSettings, companion.fillMaxWidth())

                            Spacer(companion.height(8.dp))

                            BasicText("Without a push service, Android decides when a closed app may check for messages: usually within 15 minutes, sometimes hours on phones with strict battery saving. Stay connected helps on most phones.", style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))

                            // end(true) closes the health column node, and end(false) closes the
                            // group for present health data. The end(false) after the outer if
                            // then closes the enabled group.
                            composer.end(true)
                            composer.end(false)
                        }
                    } else {
                        composer.startReplaceGroup(-274298025)
                    }
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                // On the receipts card, delivered receipts use the enabled value given to the
                // constructor, which PrivacyScreenBody fills from the non-null deliveredReceipts.
                // Read receipts read state.readReceipts through PrivacyToggleContent id 5.
                if (composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
                    val subtitle = "Tells your contacts when their message reached this phone. Off: you won't see theirs either."

                    val trailing5 = rememberComposableLambda(-45226689, PrivacyRowToggle(enabled, actions, state, 2), composer)
                    SpiritListRow("Delivered receipts", subtitle = subtitle, trailing = { trailing5() })

                    // A single divider separates the two receipt rows, and the card ends without
                    // one.
                    SpiritDivider()

                    val subtitle2 = "Tells your contacts when you've read their message. Off: you won't see theirs either."
                    val trailing6 = rememberComposableLambda(22548662, PrivacyToggleContent(state, actions, 5.toByte()), composer)
                    SpiritListRow("Read receipts", subtitle = subtitle2, trailing = { trailing6() })
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
