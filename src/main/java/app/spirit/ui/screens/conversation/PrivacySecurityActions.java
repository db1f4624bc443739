/*
 * Bundles a screen's callbacks into one immutable object of twenty-seven fields. The flagged
 * constructor takes each callback as a Function0 or Function1. It swaps in a do-nothing default or
 * null for every parameter whose flag bit is set, null-checks the rest, and then stores them in
 * parameter order.
 */
package app.spirit.ui.screens.conversation;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Holder for the actions of the privacy and security screen. In the first constructor, a set bit n of
 * {@code flags} makes parameter n (counted from 0) take its default.
 */
public final class PrivacySecurityActions {

	public final Function0<Unit> onBack;
	public final Function0<Unit> onChangePin;
	public final Function1<Object, Unit> onWipeChange;
	public final Function0<Unit> onBackupAction;
	/**
	 * May be null: the flagged constructor can default it to null and never null-checks it, and
	 * the same holds for onTurnOffBackup and onChatLock.
	 */
	public final Function0<Unit> onChangeBackupPassword;
	public final Function0<Unit> onTurnOffBackup;
	public final Function1<Object, Unit> onNotificationsChange;
	public final Function1<Object, Unit> onStayConnectedChange;
	public final Function1<Object, Unit> onDiscreetChange;
	public final Function0<Unit> onTestNotification;
	public final Function0<Unit> onOpenAppSettings;
	public final Function1<Object, Unit> onPushWakeupsChange;
	public final Function1<Object, Unit> onDeliveredChange;
	public final Function1<Object, Unit> onReadChange;
	public final Function1<Object, Unit> onDiscoverableChange;
	public final Function1<Object, Unit> onUnblock;
	public final Function0<Unit> onNewAddressRequested;
	public final Function0<Unit> onNewAddressConfirmed;
	public final Function0<Unit> onNewAddressDismissed;
	public final Function0<Unit> onToggleAdvanced;
	public final Function0<Unit> onTurnOffBackupConfirmed;
	public final Function0<Unit> onTurnOffBackupDismissed;
	public final Function1<Object, Unit> onBackupOffPinChange;
	public final Function0<Unit> onBackupOffPinConfirm;
	public final Function0<Unit> onBackupOffPinDismiss;
	public final Function0<Unit> onStartNewBackup;
	public final Function0<Unit> onChatLock;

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
            onChangePin = () -> Unit.INSTANCE;
        }
        if ((flags & 4) != 0) {
            onWipeChange = value -> Unit.INSTANCE;
        }
        if ((flags & 8) != 0) {
            onBackupAction = () -> Unit.INSTANCE;
        }
        if ((flags & 4096) != 0) {
            onDeliveredChange = value -> Unit.INSTANCE;
        }
        if ((flags & 8192) != 0) {
            onReadChange = value -> Unit.INSTANCE;
        }
        if ((flags & 16384) != 0) {
            onDiscoverableChange = value -> Unit.INSTANCE;
        }
        if ((32768 & flags) != 0) {
            onUnblock = value -> Unit.INSTANCE;
        }
        if ((65536 & flags) != 0) {
            onNewAddressRequested = () -> Unit.INSTANCE;
        }
        if ((131072 & flags) != 0) {
            onNewAddressConfirmed = () -> Unit.INSTANCE;
        }
        if ((262144 & flags) != 0) {
            onNewAddressDismissed = () -> Unit.INSTANCE;
        }
        if ((524288 & flags) != 0) {
            onToggleAdvanced = () -> Unit.INSTANCE;
        }
        if ((1048576 & flags) != 0) {
            onTurnOffBackupConfirmed = () -> Unit.INSTANCE;
        }
        if ((2097152 & flags) != 0) {
            onTurnOffBackupDismissed = () -> Unit.INSTANCE;
        }
        if ((4194304 & flags) != 0) {
            onBackupOffPinChange = value -> Unit.INSTANCE;
        }
        if ((8388608 & flags) != 0) {
            onBackupOffPinConfirm = () -> Unit.INSTANCE;
        }
        if ((16777216 & flags) != 0) {
            onBackupOffPinDismiss = () -> Unit.INSTANCE;
        }
        if ((33554432 & flags) != 0) {
            onStartNewBackup = () -> Unit.INSTANCE;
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
}
