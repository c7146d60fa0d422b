/*
 * Pairs an event code with its moment in ms and orders events by time alone, so the code plays no
 * part in sorting.
 */
package ru.ps.calc;

/**
 * A moment found by Renderer and its code: the sign (0-11) or nakshatra (0-27) entered, the
 * quarter (0-3), the eclipse (0 solar, 1 lunar) or an aspect ((planet + 1) * 100 + (aspect + 1)
 * * 10000). Sorted by time.
 */
public class NakEvent implements Comparable<NakEvent> {

    public int code;
    public long time;

    public NakEvent(int code, long time) {
        this.code = code;
        this.time = time;
    }

    /**
     * The test is inclusive: times 1000 and 1500 with range 500 count as near.
     */
    public boolean isNear(NakEvent other, long range) {
        return Math.abs(time - other.time) <= range;
    }

    @Override
    public int compareTo(NakEvent other) {
        return Long.compare(time, other.time);
    }
}
