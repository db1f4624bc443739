/*
 * Gathers thin wrappers that each forward one call straight to an Android platform API: starting
 * foreground services with an explicit service type, setting WindowInsets.Builder values, setting
 * or clearing the notification delegate, turning off biometric confirmation and flagging an
 * accessibility node as a text entry key. Nothing here keeps state, so the functions can be called
 * in any order. The insets setters return nothing, so the caller keeps the builder from
 * newWindowInsetsBuilder and builds it itself.
 */
package app.spirit.messenger

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Insets
import android.hardware.biometrics.BiometricPrompt
import android.view.WindowInsets
import android.view.accessibility.AccessibilityNodeInfo
import app.spirit.messenger.calls.CallService
import app.spirit.messenger.notify.StayConnectedService

object ApiModelOutline2 {
    // Foreground service type 132: phone call (4) and microphone (128).
    fun startCallForegroundWithMicrophone(service: CallService, notification: Notification) {
        // Both call functions use notification id 7, so switching between them on a running
        // service reuses the same notification slot instead of adding a second one.
        service.startForeground(7, notification, 132)
    }

    // Foreground service type 4: phone call.
    fun startCallForeground(service: CallService, notification: Notification) {
        service.startForeground(7, notification, 4)
    }

    fun setTappableElementInsets(builder: WindowInsets.Builder, insets: Insets) {
        builder.setTappableElementInsets(insets)
    }

    fun setStableInsets(builder: WindowInsets.Builder, insets: Insets) {
        builder.setStableInsets(insets)
    }

    fun setMandatorySystemGestureInsets(builder: WindowInsets.Builder, insets: Insets) {
        builder.setMandatorySystemGestureInsets(insets)
    }

    fun clearNotificationDelegate(manager: NotificationManager) {
        // A null delegate removes whatever package delegateNotificationsToPlayServices set.
        manager.setNotificationDelegate(null)
    }

    /**
     * The same builder comes back, so this can sit inside a builder chain.
     */
    fun disableConfirmation(builder: BiometricPrompt.Builder): BiometricPrompt.Builder =
        builder.setConfirmationRequired(false)

    fun setSystemGestureInsets(builder: WindowInsets.Builder, insets: Insets) {
        builder.setSystemGestureInsets(insets)
    }

    fun newWindowInsetsBuilder(): WindowInsets.Builder = WindowInsets.Builder()

    /**
     * The new builder starts from the values already in the given insets.
     */
    fun newWindowInsetsBuilder(insets: WindowInsets): WindowInsets.Builder = WindowInsets.Builder(insets)

    fun delegateNotificationsToPlayServices(manager: NotificationManager) {
        // The named package may then post notifications on this app's behalf.
        manager.setNotificationDelegate("com.google.android.gms")
    }

    fun setSystemWindowInsets(builder: WindowInsets.Builder, insets: Insets) {
        builder.setSystemWindowInsets(insets)
    }

    fun markTextEntryKey(info: AccessibilityNodeInfo) {
        info.setTextEntryKey(true)
    }

    // Foreground service type 1073741824: special use.
    fun startStayConnectedForeground(service: StayConnectedService, notification: Notification) {
        // Id 2 differs from the call notification's id 7, so the two notifications never replace
        // each other.
        service.startForeground(2, notification, 1073741824)
    }
}
