/*
 * Measures one page load against a clock function read at construction and stores each milestone
 * as an offset from that start. allShown finishes the timeline. It fills unreached milestones with
 * -1, records the result in a shared per-page map and hands it to the optional static sink.
 */
package app.spirit.messenger.data;

import app.spirit.messenger.ui.PinChooser$$ExternalSyntheticLambda0;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;

/**
 * Times a page load from construction: first render, first thumbnail and all
 * visible, in milliseconds. Once all is shown the timing is published.
 */
public final class LoadTimeline {

    /** Receives each published timing, if set. */
    public static volatile PinChooser$$ExternalSyntheticLambda0 sink;

    // The most recent completed timing per page.
    public static final ConcurrentHashMap<String, LoadTimeline$Timing> last =
        new ConcurrentHashMap<>();

    /**
     * Stays null until allShown runs. Its being set is what makes allShown take effect only once.
     */
    public Long allVisible;
    public Long firstRender;
    public Long firstThumb;
    public final String page;
    public final Function0 clock;
    public final long start;

    public LoadTimeline(String page, Function0 clock)
    {
        this.page = page;
        this.clock = clock;
        // The clock must return a Number, and every later reading is subtracted from this one.
        this.start = ((Number) clock.invoke()).longValue();
    }

    /** Records the all-visible time once, then publishes the timing. */
    public void allShown() {
        if (allVisible != null) return;
        allVisible = ((Number) clock.invoke()).longValue() - start;
        LoadTimeline$Timing timing = new LoadTimeline$Timing(
            page,
            firstRender != null ? firstRender.longValue() : -1,
            firstThumb != null ? firstThumb.longValue() : -1,
            allVisible.longValue());
        // Replaces any earlier timing stored for the same page.
        last.put(page, timing);
        // Read once into a local, so a sink cleared between the check and the call cannot be
        // invoked as null.
        PinChooser$$ExternalSyntheticLambda0 out = sink;
        if (out != null) out.invoke(timing);
    }
}
