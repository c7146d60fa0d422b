/*
 * Holds one span found by Renderer. Its index and ms bounds are fixed at construction, and the
 * next change and its kind are filled in afterwards through the setters.
 */
package ru.ps.calc;

import java.util.ArrayList;

/**
 * A span found by Renderer: its index (lunar day, nakshatra...), start and end in ms. The lunar
 * day also carries the next change of sortedEvents: setNextChange gets its moment, setKind
 * its 0/1 flag (1 when the change ends the lunar day).
 */
public class CalcResult {

    /**
     * The moments of the whole series the span was picked from (Renderer's shared list).
     */
    public ArrayList<Long> times;

    private int index;
    private long start;
    private long end;
    /**
     * nextChange and kind stay 0 until setNextChange and setKind are called, so a reader cannot
     * tell an unset value from a real 0.
     */
    private long nextChange;
    private long kind;

    public CalcResult(int index, long start, long end) {
        this.index = index;
        this.start = start;
        this.end = end;
    }

    /**
     * The doubles are the place (latitude, longitude, altitude) the series was computed for.
     */
    public CalcResult(int index, long start, long end, ArrayList<Long> times, double latitude, double longitude, double altitude) {
        // Of the extra arguments only times is kept; the latitude, longitude and altitude go into
        // no field.
        this(index, start, end);
        this.times = times;
    }

    public int getIndex() {
        return index;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public void setNextChange(long nextChange) {
        this.nextChange = nextChange;
    }

    public void setKind(long kind) {
        this.kind = kind;
    }

    public long getNextChange() {
        return nextChange;
    }

    public long getKind() {
        return kind;
    }
}
