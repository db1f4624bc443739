/*
 * Immutable snapshot of one page's load milestones, built by LoadTimeline once everything is
 * shown. It is compared, hashed and printed by all four fields.
 */
package app.spirit.messenger.data;

/**
 * Load timings of one page in milliseconds since the load started; -1 where
 * the step was not reached.
 */
public final class LoadTimeline$Timing {

    public final String page;
    public final long firstRenderMs;
    public final long firstThumbMs;
    public final long allVisibleMs;

    /**
     * Values are relative to the load's start, and -1 marks a milestone that was never reached. A
     * consumer therefore has to tell -1 apart before doing arithmetic on the values.
     */
    public LoadTimeline$Timing(String page, long firstRenderMs, long firstThumbMs, long allVisibleMs) {
        this.page = page;
        this.firstRenderMs = firstRenderMs;
        this.firstThumbMs = firstThumbMs;
        this.allVisibleMs = allVisibleMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoadTimeline$Timing)) return false;
        LoadTimeline$Timing timing = (LoadTimeline$Timing) o;
        // Compares the three long fields before the page string.
        return firstRenderMs == timing.firstRenderMs && firstThumbMs == timing.firstThumbMs && allVisibleMs == timing.allVisibleMs && page.equals(timing.page);
    }

    @Override
    public int hashCode() {
        int result = page.hashCode();
        result = 31 * result + Long.hashCode(firstRenderMs);
        result = 31 * result + Long.hashCode(firstThumbMs);
        result = 31 * result + Long.hashCode(allVisibleMs);
        return result;
    }

    @Override
    public String toString() {
        // Prints one compact line, for example "home first=120ms thumb=-1ms all=450ms" when no
        // thumbnail arrived.
        return page + " first=" + firstRenderMs + "ms thumb=" + firstThumbMs + "ms all=" + allVisibleMs + "ms";
    }
}
