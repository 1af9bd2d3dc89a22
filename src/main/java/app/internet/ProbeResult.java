/*
 * Holds the outcome of one probe: elapsed milliseconds, a reachability flag, and an error text
 * that HostProbe leaves empty when no exception occurred. Duration is the only field with a
 * setter, because the probe fills it in after timing the work.
 */
package app.internet;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ProbeResult {

    private long durationMs;
    private boolean reachable;
    private String error;

    public final long getDurationMs() {
         return this.durationMs;
    }

    public final void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public final boolean isReachable() {
         return this.reachable;
    }

    public final String getError() {
         return this.error;
    }

    public ProbeResult(long durationMs, boolean reachable, String error) {
        this.durationMs = durationMs;
        this.reachable = reachable;
        this.error = error;
    }

    // the set bits of mask select the default values
    public ProbeResult(long durationMs, boolean reachable, String error, int mask, DefaultConstructorMarker dcMarker) {
        // For example, mask 1, as HostProbe passes, makes the duration -1 whatever was given,
        // while reachable and error come through unchanged because bits 2 and 4 are clear.
        this((mask & 1) != 0 ? -1L : durationMs, (mask & 2) != 0 ? false : reachable, (mask & 4) != 0 ? "" : error);
    }

}
