/*
 * Bundles a screen's callbacks into one immutable object of twenty-seven untyped fields, which can
 * be filled in two ways. The flagged constructor takes each callback as a Function0 or Function1.
 * It swaps in a built-in lambda or null for every parameter whose flag bit is set, null-checks the
 * rest, and then stores them in parameter order. The two-argument constructor instead uses the
 * same fields as slots for provider objects built around this instance, two of them cached through
 * dagger's SingleCheck. cameraPipeContextContext reads back through the onBack field, so it works
 * only on objects from the second constructor.
 */
package app.spirit.ui.screens.conversation;

import android.content.Context;

import androidx.camera.camera2.pipe.CameraId$$ExternalSyntheticOutline0;
import androidx.camera.camera2.pipe.CameraPipe$Config;
import androidx.camera.core.ImageCapture$1;

import app.spirit.messenger.ui.WelcomeAppKt$$ExternalSyntheticLambda9;
import app.spirit.ui.components.SpiritVaultKt$$ExternalSyntheticLambda0;

import com.google.zxing.qrcode.decoder.DataBlock;

import dagger.internal.SingleCheck;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okio.PriorityQueue;

/**
 * Holder for the actions of the privacy and security screen. In the first constructor, a set bit n of
 * {@code flags} makes parameter n (counted from 0) take its default.
 */
public final class PrivacySecurityActions {

	/**
	 * Fields are typed Object so the same slots can hold Function0 or Function1 callbacks from the
	 * flagged constructor or provider objects from the two-argument one; readers must cast to
	 * whatever the building constructor stored, and the two-argument constructor puts an
	 * ImageCapture$1 here.
	 */
	public final Object onBack;
	/**
	 * Holds the PriorityQueue argument when built by the two-argument constructor.
	 */
	public final Object onChangePin;
	public final Object onWipeChange;
	/**
	 * Holds the instance itself when built by the two-argument constructor.
	 */
	public final Object onBackupAction;
	/**
	 * May be null: the flagged constructor can default it to null and never null-checks it, and
	 * the same holds for onTurnOffBackup and onChatLock.
	 */
	public final Object onChangeBackupPassword;
	public final Object onTurnOffBackup;
	public final Object onNotificationsChange;
	public final Object onStayConnectedChange;
	public final Object onDiscreetChange;
	public final Object onTestNotification;
	public final Object onOpenAppSettings;
	public final Object onPushWakeupsChange;
	public final Object onDeliveredChange;
	public final Object onReadChange;
	public final Object onDiscoverableChange;
	public final Object onUnblock;
	public final Object onNewAddressRequested;
	public final Object onNewAddressConfirmed;
	public final Object onNewAddressDismissed;
	public final Object onToggleAdvanced;
	public final Object onTurnOffBackupConfirmed;
	public final Object onTurnOffBackupDismissed;
	public final Object onBackupOffPinChange;
	public final Object onBackupOffPinConfirm;
	public final Object onBackupOffPinDismiss;
	public final Object onStartNewBackup;
	public final Object onChatLock;

	/**
	 * Parameter n maps to bit 1 << n of flags, so onChangePin is bit 2, onWipeChange 4 and
	 * onChatLock 67108864. Example: flags = 18 (2 | 16) replaces onChangePin with a built-in
	 * lambda and onChangeBackupPassword with null, and keeps every other argument. Bit 0 is never
	 * tested, so onBack always comes from the caller; bits 6 to 11 are never tested either, so
	 * those six callbacks must be supplied too.
	 */
	public PrivacySecurityActions(Function0 onBack, Function0 onChangePin, Function1 onWipeChange, Function0 onBackupAction, Function0 onChangeBackupPassword, Function0 onTurnOffBackup, Function1 onNotificationsChange, Function1 onStayConnectedChange, Function1 onDiscreetChange, Function0 onTestNotification, Function0 onOpenAppSettings, Function1 onPushWakeupsChange, Function1 onDeliveredChange, Function1 onReadChange, Function1 onDiscoverableChange, Function1 onUnblock, Function0 onNewAddressRequested, Function0 onNewAddressConfirmed, Function0 onNewAddressDismissed, Function0 onToggleAdvanced, Function0 onTurnOffBackupConfirmed, Function0 onTurnOffBackupDismissed, Function1 onBackupOffPinChange, Function0 onBackupOffPinConfirm, Function0 onBackupOffPinDismiss, Function0 onStartNewBackup, Function0 onChatLock, int flags) {
        // Defaults are applied before the null checks below, so a caller may pass null for any
        // parameter whose bit is set and still pass the checks.
        if ((flags & 2) != 0) {
            onChangePin = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 18);
        }
        if ((flags & 4) != 0) {
            onWipeChange = new SpiritVaultKt$$ExternalSyntheticLambda0((byte) 18);
        }
        if ((flags & 8) != 0) {
            onBackupAction = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 22);
        }
        if ((flags & 4096) != 0) {
            onDeliveredChange = new SpiritVaultKt$$ExternalSyntheticLambda0((byte) 19);
        }
        if ((flags & 8192) != 0) {
            onReadChange = new SpiritVaultKt$$ExternalSyntheticLambda0((byte) 20);
        }
        if ((flags & 16384) != 0) {
            onDiscoverableChange = new SpiritVaultKt$$ExternalSyntheticLambda0((byte) 21);
        }
        if ((32768 & flags) != 0) {
            onUnblock = new SpiritVaultKt$$ExternalSyntheticLambda0((byte) 22);
        }
        if ((65536 & flags) != 0) {
            onNewAddressRequested = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 23);
        }
        if ((131072 & flags) != 0) {
            onNewAddressConfirmed = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 24);
        }
        if ((262144 & flags) != 0) {
            onNewAddressDismissed = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 25);
        }
        if ((524288 & flags) != 0) {
            onToggleAdvanced = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 26);
        }
        if ((1048576 & flags) != 0) {
            onTurnOffBackupConfirmed = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 27);
        }
        if ((2097152 & flags) != 0) {
            onTurnOffBackupDismissed = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 28);
        }
        if ((4194304 & flags) != 0) {
            onBackupOffPinChange = new SpiritVaultKt$$ExternalSyntheticLambda0((byte) 17);
        }
        if ((8388608 & flags) != 0) {
            onBackupOffPinConfirm = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 19);
        }
        if ((16777216 & flags) != 0) {
            onBackupOffPinDismiss = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 20);
        }
        if ((33554432 & flags) != 0) {
            onStartNewBackup = new WelcomeAppKt$$ExternalSyntheticLambda9((byte) 21);
        }
        // Each check throws, naming the parameter, when the value is still null after defaults;
        // the first failing check stops construction before any field is assigned.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onBack, "onBack");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onChangePin, "onChangePin");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onWipeChange, "onWipeChange");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onBackupAction, "onBackupAction");
        // These two default to null rather than a lambda and are left out of the null checks, so
        // onChangeBackupPassword and onTurnOffBackup may be null.
        if ((flags & 16) != 0) {
            onChangeBackupPassword = null;
        }
        if ((flags & 32) != 0) {
            onTurnOffBackup = null;
        }
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onNotificationsChange, "onNotificationsChange");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onStayConnectedChange, "onStayConnectedChange");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onDiscreetChange, "onDiscreetChange");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onTestNotification, "onTestNotification");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onOpenAppSettings, "onOpenAppSettings");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onPushWakeupsChange, "onPushWakeupsChange");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onDeliveredChange, "onDeliveredChange");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onReadChange, "onReadChange");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onDiscoverableChange, "onDiscoverableChange");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onUnblock, "onUnblock");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onNewAddressRequested, "onNewAddressRequested");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onNewAddressConfirmed, "onNewAddressConfirmed");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onNewAddressDismissed, "onNewAddressDismissed");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onToggleAdvanced, "onToggleAdvanced");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onTurnOffBackupConfirmed, "onTurnOffBackupConfirmed");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onTurnOffBackupDismissed, "onTurnOffBackupDismissed");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onBackupOffPinChange, "onBackupOffPinChange");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onBackupOffPinConfirm, "onBackupOffPinConfirm");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onBackupOffPinDismiss, "onBackupOffPinDismiss");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onStartNewBackup, "onStartNewBackup");
        // onChatLock is likewise nullable and unchecked; its default is applied only after all
        // checks have run, and since it is never checked the order changes nothing.
        if ((67108864 & flags) != 0) {
            onChatLock = null;
        }
        // Fields are assigned only after every check has passed, in parameter order.
        this.onBack = onBack;
        this.onChangePin = onChangePin;
        this.onWipeChange = onWipeChange;
        this.onBackupAction = onBackupAction;
        this.onChangeBackupPassword = onChangeBackupPassword;
        this.onTurnOffBackup = onTurnOffBackup;
        this.onNotificationsChange = onNotificationsChange;
        this.onStayConnectedChange = onStayConnectedChange;
        this.onDiscreetChange = onDiscreetChange;
        this.onTestNotification = onTestNotification;
        this.onOpenAppSettings = onOpenAppSettings;
        this.onPushWakeupsChange = onPushWakeupsChange;
        this.onDeliveredChange = onDeliveredChange;
        this.onReadChange = onReadChange;
        this.onDiscoverableChange = onDiscoverableChange;
        this.onUnblock = onUnblock;
        this.onNewAddressRequested = onNewAddressRequested;
        this.onNewAddressConfirmed = onNewAddressConfirmed;
        this.onNewAddressDismissed = onNewAddressDismissed;
        this.onToggleAdvanced = onToggleAdvanced;
        this.onTurnOffBackupConfirmed = onTurnOffBackupConfirmed;
        this.onTurnOffBackupDismissed = onTurnOffBackupDismissed;
        this.onBackupOffPinChange = onBackupOffPinChange;
        this.onBackupOffPinConfirm = onBackupOffPinConfirm;
        this.onBackupOffPinDismiss = onBackupOffPinDismiss;
        this.onStartNewBackup = onStartNewBackup;
        this.onChatLock = onChatLock;
    }

    /**
     * Casts onBack to ImageCapture$1 and its this$0 to CameraPipe$Config, then returns that
     * config's appContext; on an object from the flagged constructor onBack holds a Function0, so
     * the cast throws ClassCastException unless that callback is an ImageCapture$1.
     */
    public Context cameraPipeContextContext() {
        return ((CameraPipe$Config) ((ImageCapture$1) onBack).this$0).appContext;
    }

    // Shares this class's fields to hold the providers of a component graph.
    public PrivacySecurityActions(ImageCapture$1 onBack, PriorityQueue onChangePin) {
        // One read of the UNINITIALIZED sentinel serves both SingleCheck wrappers below; a
        // SingleCheck holding it calls its provider on the first get and keeps the result for
        // later calls.
        Object uninitialized = SingleCheck.UNINITIALIZED;
        // Stores this instance so code holding the graph can reach it through onBackupAction; it
        // is set before the providers below, which are all handed this same instance.
        onBackupAction = this;
        this.onBack = onBack;
        this.onChangePin = onChangePin;
        // Each provider receives this instance before construction ends, so any field assigned
        // further down is still null if it is read during that call.
        onChangeBackupPassword = CameraId$$ExternalSyntheticOutline0.m(this, 1);
        onTurnOffBackup = CameraId$$ExternalSyntheticOutline0.m(this, 0);
        onTestNotification = CameraId$$ExternalSyntheticOutline0.m(this, 5);
        // Built by hand: the wrapper's instance starts at the sentinel, so its first get calls
        // this DataBlock provider, and onOpenAppSettings then caches that single result.
        DataBlock appSettingsProvider = new DataBlock(this, 7);
        SingleCheck appSettingsCheck = new SingleCheck();
        appSettingsCheck.instance = uninitialized;
        appSettingsCheck.provider = appSettingsProvider;
        onOpenAppSettings = appSettingsCheck;
        onNewAddressRequested = CameraId$$ExternalSyntheticOutline0.m(this, 8);
        onNewAddressConfirmed = CameraId$$ExternalSyntheticOutline0.m(this, 9);
        onNewAddressDismissed = CameraId$$ExternalSyntheticOutline0.m(this, 10);
        onToggleAdvanced = CameraId$$ExternalSyntheticOutline0.m(this, 6);
        onTurnOffBackupConfirmed = CameraId$$ExternalSyntheticOutline0.m(this, 12);
        onTurnOffBackupDismissed = CameraId$$ExternalSyntheticOutline0.m(this, 13);
        onBackupOffPinConfirm = CameraId$$ExternalSyntheticOutline0.m(this, 11);
        onBackupOffPinDismiss = CameraId$$ExternalSyntheticOutline0.m(this, 17);
        onStartNewBackup = CameraId$$ExternalSyntheticOutline0.m(this, 16);
        // Same caching arrangement as onOpenAppSettings, this time stored in onChatLock.
        DataBlock chatLockProvider = new DataBlock(this, 18);
        SingleCheck chatLockCheck = new SingleCheck();
        chatLockCheck.instance = uninitialized;
        chatLockCheck.provider = chatLockProvider;
        onChatLock = chatLockCheck;
        onWipeChange = CameraId$$ExternalSyntheticOutline0.m(this, 19);
        onNotificationsChange = CameraId$$ExternalSyntheticOutline0.m(this, 15);
        onStayConnectedChange = CameraId$$ExternalSyntheticOutline0.m(this, 20);
        onDiscreetChange = CameraId$$ExternalSyntheticOutline0.m(this, 14);
        // Stored as a bare DataBlock with no SingleCheck, so it gets none of the single-result
        // caching given to onOpenAppSettings and onChatLock.
        onPushWakeupsChange = new DataBlock(this, 4);
        onDeliveredChange = CameraId$$ExternalSyntheticOutline0.m(this, 3);
        onReadChange = CameraId$$ExternalSyntheticOutline0.m(this, 2);
        onDiscoverableChange = CameraId$$ExternalSyntheticOutline0.m(this, 21);
        onUnblock = CameraId$$ExternalSyntheticOutline0.m(this, 22);
        onBackupOffPinChange = CameraId$$ExternalSyntheticOutline0.m(this, 23);
    }
}
