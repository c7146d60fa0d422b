/*
 * Holds one interval's ms bounds and index as Renderer builds them; only the end can be changed
 * afterwards.
 */
package ru.ps.calc;

/**
 * One 24-minute interval (tattva) from Renderer.houseIntervals. Renderer also hands in whether it
 * is counted from the later sunrise, which nothing reads.
 */
public class HouseInterval {

    private long start;
    private long end;
    private int index;

    public HouseInterval(long start, long end, int index, boolean dayPart) {
        this.start = start;
        this.end = end;
        this.index = index;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * setEnd is the only mutator, so start and index always stay as constructed.
     */
    public void setEnd(long end) {
        this.end = end;
    }

    public int getIndex() {
        return index;
    }
}
