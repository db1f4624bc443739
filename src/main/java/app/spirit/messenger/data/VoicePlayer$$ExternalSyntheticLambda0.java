/*
 * Completion listener for VoicePlayer: when a clip ends it first releases the player through stop,
 * clearing the shared player field, and only then notifies the caller's callback.
 */
package app.spirit.messenger.data;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class VoicePlayer$$ExternalSyntheticLambda0 implements MediaPlayer.OnCompletionListener {
    public final /* synthetic */ VoicePlayer f$0;
    public final /* synthetic */ Function0 f$1;

    public /* synthetic */ VoicePlayer$$ExternalSyntheticLambda0(VoicePlayer voicePlayer, Function0 onDone) {
        this.f$0 = voicePlayer;
        this.f$1 = onDone;
    }

    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.f$0.stop();
        this.f$1.invoke();
    }
}
