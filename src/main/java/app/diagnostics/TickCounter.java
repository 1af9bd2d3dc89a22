/*
 * Counts calls to tick as a double starting at 0, and keeps the latest tick's time as an
 * epoch-millisecond decimal string, empty before any tick.
 */
package app.diagnostics;

import java.util.Calendar;

public final class TickCounter {

    private double count;

    private String lastTimestamp = "";

    public final double getCount() {
        return this.count;
    }

    public final String getLastTimestamp() {
        return this.lastTimestamp;
    }

    public final void tick() {
        this.lastTimestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        this.count += 1;
    }
}
