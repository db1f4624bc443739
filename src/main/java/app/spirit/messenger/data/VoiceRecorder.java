/*
 * Captures microphone audio as mono AAC into memory: start wires a MediaRecorder to the write end
 * of a pipe and hands the read end to a thread named voice-note; stop tears the recorder down,
 * waits for that thread and turns the buffer into a voice attachment; cancel does the same
 * teardown but discards the bytes. A non-null recorder field marks a capture in progress, so stop
 * and cancel do nothing once either has run.
 */
package app.spirit.messenger.data;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.jvm.functions.Function0;

import java.io.ByteArrayOutputStream;


/** Records AAC to memory through a pipe, so the recording never touches a file. */
public final class VoiceRecorder {
    /**
     * Clips shorter than this are dropped by stop, so a 650 ms tap returns null.
     */
    private static final long MIN_MS = 700;
    /**
     * Five minutes, 300000 ms: the recorder's own cap and the ceiling on the reported length.
     */
    private static final long MAX_MS = 5 * 60 * 1000L;
    private static final int BIT_RATE = 32_000;

    public final Context context;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public MediaRecorder recorder;
    public Thread reader;
    public long startedAt;
    /**
     * When set, stop discards the capture even if bytes arrived; volatile makes writes from other
     * threads visible here.
     */
    public volatile boolean failed;

    public VoiceRecorder(Context context) {
        this.context = context;
    }

    /** Starts; `onMaxDuration` fires if the five-minute cap stopped it. */
    public void start(Function0 onMaxDuration) {
        failed = false;
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor read = pipe[0];
            ParcelFileDescriptor write = pipe[1];

            // The Context constructor exists from API 31; older releases use the no-argument one.
            MediaRecorder mr = Build.VERSION.SDK_INT >= 31
                    ? new MediaRecorder(context)
                    : new MediaRecorder();
            try {
                mr.setAudioSource(MediaRecorder.AudioSource.MIC);
                // ADTS frames carry their own headers, so the stream needs no seeking back and can be
                // written into a pipe.
                mr.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mr.setAudioChannels(1);
                mr.setAudioSamplingRate(44_100);
                mr.setAudioEncodingBitRate(BIT_RATE);
                mr.setMaxDuration((int) MAX_MS);
                mr.setOnInfoListener(
                        new VoiceRecorder$$ExternalSyntheticLambda3(
                                onMaxDuration));
                mr.setOutputFile(write.getFileDescriptor());
            } catch (Throwable e) {
                mr.release();
                read.close();
                write.close();
                throw e;
            }

            // The reader thread starts before recording so the pipe, which has limited capacity,
            // is drained while the recorder writes.
            // The reader copies the pipe into the buffer until the recorder closes its end; a read
            // error marks the capture failed.
            Thread readThread = new Thread(() -> {
                try (java.io.InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(read)) {
                    byte[] chunk = new byte[8192];
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        synchronized (buffer) {
                            buffer.write(chunk, 0, n);
                        }
                    }
                } catch (java.io.IOException e) {
                    failed = true;
                }
            });
            readThread.setName("voice-note");
            readThread.start();
            reader = readThread;

            try {
                mr.prepare();
                mr.start();
            } catch (Exception e) {
                mr.release();
                write.close();
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Couldn't start recording.", e);
                return;
            }
            // The recorder holds its own duplicate of the write end once it is set.
            write.close();

            recorder = mr;
            startedAt = SystemClock.elapsedRealtime();
        } catch (Throwable thrown) {
            // Checked exceptions, such as a failing createPipe, leave start unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** Ends, and returns the clip — or null when it was too short, silent, or never
     * started, all of which mean "send nothing" rather than a broken attachment. */
    public AttachmentDraft stop() {
        try {
            final MediaRecorder mr = recorder;
            if (mr == null) return null;
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            // If the cap ended capture, the length is pinned at it: 320000 ms elapsed is reported
            // as 300000.
            if (elapsed > MAX_MS) elapsed = MAX_MS;
            recorder = null;
            try {
                mr.stop();
            } catch (Throwable ignored) {
                // stop() throws when the capture produced nothing; the length check
                // below rejects it the same way.
            }
            mr.release();
            final Thread t = reader;
            // After release, the reader gets up to two seconds to drain what remains before the
            // buffer is read.
            if (t != null) t.join(2_000);
            final byte[] bytes;
            // Copy and reset under the buffer's lock so the next recording starts empty.
            synchronized (buffer) {
                bytes = buffer.toByteArray();
                buffer.reset();
            }
            // Any of these gives null rather than an attachment; otherwise the byte count, clamped
            // length and bytes go into the draft.
            if (failed || elapsed < MIN_MS || bytes.length == 0) return null;
            return new AttachmentDraft(
                    AttachmentType.Voice,
                    "audio/aac",
                    null,
                    bytes.length,
                    0,
                    0,
                    elapsed,
                    null,
                    (Function0) () -> bytes,
                    176);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Throws the capture away. */
    public void cancel() {
        try {
            final MediaRecorder mr = recorder;
            if (mr == null) return;
            recorder = null;
            try {
                mr.stop();
            } catch (Throwable ignored) {
            }
            mr.release();
            final Thread t = reader;
            if (t != null) t.join(2_000);
            synchronized (buffer) {
                buffer.reset();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable escapes unchanged; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
