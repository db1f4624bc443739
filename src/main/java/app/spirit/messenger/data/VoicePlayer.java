/*
 * Plays one in-memory clip at a time: play tears down the previous player before building a new
 * one, and both completion and error route through stop and then the caller's callback.
 */
package app.spirit.messenger.data;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function0;
import app.spirit.messenger.ui.MemorySource;

import java.io.IOException;

/** Plays a voice note from memory, one at a time. */
public final class VoicePlayer {
    public MediaPlayer player;

    /** Stops any current playback, then plays the given audio from memory. */
    public void play(byte[] audio, Function0 onDone) throws IOException {
        // Stopping first means a second play call cuts off the first clip.
        stop();
        MediaPlayer p = new MediaPlayer();
        p.setDataSource(new MemorySource(audio));
        p.setOnCompletionListener(
                new VoicePlayer$$ExternalSyntheticLambda0(this, onDone));    p.setOnErrorListener(
            new VoicePlayer$$ExternalSyntheticLambda1(this, onDone));
        try {
            p.prepare();
        } catch (IOException e) {
            p.release();
            throw e;
        }
        p.start();
        player = p;
    }

    public void stop() {
        MediaPlayer p = player;
        if (p != null) {
            // MediaPlayer.stop throws in some player states; catching it keeps release and the
            // null reset running.
            try {
                p.stop();
            } catch (Throwable ignored) {
            }
            p.release();
        }
        player = null;
    }
}
