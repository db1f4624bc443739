/*
 * The tap-to-content timer: the activity marks each finger lift, and each screen's content marker
 * reports, once per tap, how long after it its content appeared.
 */
package app.spirit.messenger.perf;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;

public abstract class PerfMarks {

    public static final int $r8$clinit;
    /** Content names already reported since the last tap. */
    private static final HashSet<String> reported;
    /** Uptime in ms of the last finger lift, 0 before the first. */
    private static long lastTapUp;

    static {
        $r8$clinit = 0;
        reported = new HashSet<>();
    }

    /** A finger lifted at {@code eventTime} (uptime ms): content is timed from it and reported anew. */
    public static synchronized void markTapUp(long eventTime) {
        lastTapUp = eventTime;
        reported.clear();
    }

    /** Content {@code name} is on screen: logged once per tap with the time since that tap. */
    public static synchronized void markContent(String name) {
        if (!reported.add(name)) return;
        long since = lastTapUp == 0 ? -1 : SystemClock.uptimeMillis() - lastTapUp;
        Log.i("PerfMarks", name + (since < 0 ? " shown" : " shown " + since + " ms after tap"));
    }
}
