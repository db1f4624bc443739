package app.spirit.messenger.data;

import android.media.MediaRecorder;

import kotlin.jvm.functions.Function0;

/**
 * Info listener that fires the caller's callback only for code 800, Android's
 * MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, so it runs when the five-minute cap ends a recording
 * and ignores other info.
 */
public final /* synthetic */ class VoiceRecorder$$ExternalSyntheticLambda3 implements MediaRecorder.OnInfoListener {
    public final /* synthetic */ Function0 f$0;

    public /* synthetic */ VoiceRecorder$$ExternalSyntheticLambda3(Function0 onMaxDuration) {
        this.f$0 = onMaxDuration;
    }

    public final void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if (what == 800) {
            this.f$0.invoke();
        }
    }
}
