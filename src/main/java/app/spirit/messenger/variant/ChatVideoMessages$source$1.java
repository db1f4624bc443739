/*
 * Serves preview frames from a video Uri as Compose image bitmaps and can delete a recorded file.
 * frameAt turns every failure into null instead of throwing.
 */
package app.spirit.messenger.variant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.compose.ui.graphics.AndroidImageBitmap;

import app.spirit.messenger.data.VideoPrep;

import java.io.File;

import kotlin.Result;

public final class ChatVideoMessages$source$1 {
    public final /* synthetic */ Context context;
    public final long durationMs;
    public final /* synthetic */ File recorded;
    public final /* synthetic */ Uri uri;
    public final /* synthetic */ File workDir;

    public ChatVideoMessages$source$1(Long durationMs, Context context, Uri uri, File workDir, File recorded) {
        this.context = context;
        this.uri = uri;
        this.workDir = workDir;
        this.recorded = recorded;
        // Unboxed here, so a null durationMs throws NullPointerException.
        this.durationMs = durationMs.longValue();
    }

    public final AndroidImageBitmap frameAt(long timeUs) {
        byte[] bytes = VideoPrep.frameAt(this.context, this.uri, timeUs);
        // If VideoPrep returns no frame bytes, no bitmap is attempted.
        if (bytes == null) {
            return null;
        }
        Object result;
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray returns null for bytes it cannot decode, which also yields null.
            result = bitmap != null ? new AndroidImageBitmap(bitmap) : null;
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        // A caught failure and a null result both end as null, so callers must check for null.
        return (AndroidImageBitmap) (result instanceof Result.Failure ? null : result);
    }

    public final void discard() {
        File file = this.recorded;
        // Does nothing when no recorded file was given.
        if (file != null) {
            file.delete();
        }
    }
}
