/*
 * Groups every callback the avatar studio screen can trigger, from navigation and style choices
 * through generating, using and refining a result. The two constructors fill the same final fields
 * in different ways. One takes plain Kotlin function objects and stores each one as it is. The
 * other builds each handler from a shared PrivacySecurityActions: it wraps a SwitchingProvider in
 * DoubleCheck.provider, with its own index from 0 to 17, and takes the given CameraRequest as
 * onBack. Code that reads a field must therefore know which constructor filled it.
 */
package app.spirit.ui.screens.profile;

import androidx.camera.camera2.config.DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider;
import androidx.camera.core.imagecapture.CameraRequest;

import app.spirit.ui.screens.conversation.PrivacySecurityActions;

import dagger.internal.DoubleCheck;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.ConnectionPool;

/** Every interaction the Avatar studio needs. */
public final class AvatarStudioActions {
    /**
     * The fields are typed Object because one constructor stores function objects, while the other
     * stores DoubleCheck providers, ConnectionPool objects and a CameraRequest.
     */
    public final Object onBack;
    public final Object onNext;
    public final Object onGenerate;
    public final Object onUse;
    public final Object onUseConfirmed;
    public final Object onUseDismissed;
    public final Object onRefine;
    public final Object onRefineSend;
    public final Object onGenerateAgain;
    public final Object onTryAgain;
    public final Object onSource;
    public final Object onStyle;
    public final Object onLikeness;
    public final Object onDescription;
    public final Object onSuggestion;
    public final Object onConsent;
    public final Object onSelect;
    public final Object onRefineChip;
    public final Object onRefineHint;

    /**
     * Each of the 18 providers gets the same leading byte, a distinct index from 0 to 17 that is
     * never reused, the shared actions and this, so the indices tell the handlers apart.
     */
    public AvatarStudioActions(PrivacySecurityActions actions, CameraRequest onBack) {
        this.onBack = onBack;
        // this is handed over while the constructor is still running; DoubleCheck calls the
        // wrapped provider only on its first get and caches the result from then on.
        onNext = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2, 2,
                actions, this));
        onGenerate = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                1, actions, this));
        onUse = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2, 4,
                actions, this));
        // These three handlers start as ConnectionPool objects with no provider yet; each gets its
        // DoubleCheck provider through setDelegate further down, so the object must exist before
        // that call.
        onUseConfirmed = new ConnectionPool((byte) 22, false);
        onUseDismissed = new ConnectionPool((byte) 22, false);
        onRefine = new ConnectionPool((byte) 22, false);
        onRefineSend = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                9, actions, this));
        // setDelegate only attaches the provider to the object already stored, so the onRefine
        // field keeps the same reference; onUseDismissed and onUseConfirmed are wired the same
        // way.
        ConnectionPool.setDelegate((ConnectionPool) onRefine,
                DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2, 8,
                actions, this)));
        ConnectionPool.setDelegate((ConnectionPool) onUseDismissed,
                DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2, 7,
                actions, this)));
        onGenerateAgain = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                10, actions, this));
        onTryAgain = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                11, actions, this));
        onSource = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2, 6,
                actions, this));
        onStyle = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2, 5,
                actions, this));
        ConnectionPool.setDelegate((ConnectionPool) onUseConfirmed,
                DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2, 3,
                actions, this)));
        onLikeness = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                13, actions, this));
        onDescription = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                14, actions, this));
        onSuggestion = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                12, actions, this));
        onConsent = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                15, actions, this));
        onSelect = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2, 17,
                actions, this));
        onRefineChip = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                16, actions, this));
        onRefineHint = DoubleCheck.provider(new DaggerCameraAppComponent$CameraComponentImpl$SwitchingProvider((byte) 2,
                0, actions, this));
    }

    /**
     * Function0 parameters are handlers that take no value, and Function1 parameters take one.
     * Their order differs from the order the fields are declared in, so arguments must follow this
     * signature.
     */
    public AvatarStudioActions(
            Function0 onBack,
            Function1 onSource,
            Function1 onStyle,
            Function1 onLikeness,
            Function1 onDescription,
            Function1 onSuggestion,
            Function1 onConsent,
            Function0 onNext,
            Function0 onGenerate,
            Function1 onSelect,
            Function0 onUse,
            Function0 onUseConfirmed,
            Function0 onUseDismissed,
            Function0 onRefine,
            Function1 onRefineChip,
            Function1 onRefineHint,
            Function0 onRefineSend,
            Function0 onGenerateAgain,
            Function0 onTryAgain) {
        this.onBack = onBack;
        this.onSource = onSource;
        this.onStyle = onStyle;
        this.onLikeness = onLikeness;
        this.onDescription = onDescription;
        this.onSuggestion = onSuggestion;
        this.onConsent = onConsent;
        this.onNext = onNext;
        this.onGenerate = onGenerate;
        this.onSelect = onSelect;
        this.onUse = onUse;
        this.onUseConfirmed = onUseConfirmed;
        this.onUseDismissed = onUseDismissed;
        this.onRefine = onRefine;
        this.onRefineChip = onRefineChip;
        this.onRefineHint = onRefineHint;
        this.onRefineSend = onRefineSend;
        this.onGenerateAgain = onGenerateAgain;
        this.onTryAgain = onTryAgain;
    }
}
