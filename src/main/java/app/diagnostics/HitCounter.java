/*
 * Counts hits from zero; compareTo orders counters ascending by the difference of their counts.
 */
package app.diagnostics;

public class HitCounter implements Comparable {
    private int count = 0;

    public int compareCount(HitCounter hitCounter) {
        return getCount() - hitCounter.getCount();
    }

    @Override
    public int compareTo(Object other) {
        // Casts its argument, so anything but a HitCounter throws ClassCastException.
        return this.compareCount((HitCounter) other);
    }

    public int getCount() {
        return this.count;
    }

    public void increment() {
        this.count++;
    }
}
