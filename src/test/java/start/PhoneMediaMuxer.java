/*
 * The phone's media muxer, one of the phone's devices in Phone.kt: it writes an MP4 as a phone's
 * does, its boxes (length and picture size, as Mp4 writes them) before the samples it was given,
 * where Robolectric's muxer writes the bare samples.
 */
package start;

import android.media.MediaMuxer;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

@Implements(MediaMuxer.class)
public class PhoneMediaMuxer extends ShadowMediaMuxer {
    /** Each muxer's picture size, last sample time and samples, until it stops. */
    private static final Map<Long, long[]> clips = new ConcurrentHashMap<>();
    private static final Map<Long, ByteArrayOutputStream> samples = new ConcurrentHashMap<>();

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        long[] clip = clips.computeIfAbsent(handle, h -> new long[3]);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals("width") && clip[0] == 0) clip[0] = (Integer) values[i];
            if (keys[i].equals("height") && clip[1] == 0) clip[1] = (Integer) values[i];
        }
        return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        byte[] bytes = new byte[size];
        buffer.duplicate().position(offset).get(bytes);
        samples.computeIfAbsent(handle, h -> new ByteArrayOutputStream()).write(bytes, 0, size);
        long[] clip = clips.computeIfAbsent(handle, h -> new long[3]);
        clip[2] = Math.max(clip[2], timeUs);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        long[] clip = clips.remove(handle);
        ByteArrayOutputStream media = samples.remove(handle);
        if (clip != null && media != null) {
            byte[] file = Mp4.Companion.write(clip[2] / 1000, (int) clip[0], (int) clip[1], media.toByteArray());
            ShadowMediaMuxer.nativeWriteSampleData(handle, 0, ByteBuffer.wrap(file), 0, file.length, 0, 0);
        }
        ShadowMediaMuxer.nativeStop(handle);
    }
}
