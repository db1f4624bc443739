/*
 * Error listener for VoicePlayer that tears the player down through stop and notifies the
 * callback.
 */
package app.spirit.messenger.data;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class VoicePlayer$$ExternalSyntheticLambda1 implements MediaPlayer.OnErrorListener {
    public final /* synthetic */ VoicePlayer f$0;
    public final /* synthetic */ Function0 f$1;

    public /* synthetic */ VoicePlayer$$ExternalSyntheticLambda1(VoicePlayer voicePlayer, Function0 onDone) {
        this.f$0 = voicePlayer;
        this.f$1 = onDone;
    }

    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.f$0.stop();
        this.f$1.invoke();
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener and the callback fires once.
        return true;
    }
}
