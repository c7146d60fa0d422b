/*
 * Describes one tattva entry (id, name, index, timestamp, colour and an int state) and splits the
 * span between its start and end bounds into five fixed-length windows through buildIntervals.
 * Both constructors set the state first through setState. The eight-argument constructor chains to
 * the six-argument one and then overwrites the default bounds, so the values it is given win.
 * Sorting uses compareTo, which casts and hands off to compareById.
 */
package ru.ps.voidmoon;

public class TattvaItem implements Comparable
{
    @Override
    public int compareTo(Object o) {
        return this.compareById((TattvaItem) o);
    }

    private int id;

    public long getId() {
        return id;
    }

    private String name;

    public String getName() {
        return name;
    }

    private int index;

    public int getIndex() {
        return index;
    }

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    private int color;

    public int getColor() {
        return color;
    }

    /**
     * Both bounds default to the creation time, so the six-argument constructor yields near-empty
     * intervals.
     */
    private long startTime = System.currentTimeMillis();

    private long endTime = System.currentTimeMillis();

    /**
     * The bounds keep their initializer values here, since this constructor never touches
     * startTime or endTime.
     */
    public TattvaItem(int state, int id, String name, int index, long timestamp, int color)
    {
        // Field initializers, including state = 0 and both time bounds, run before this body, so
        // the given state replaces 0 rather than being replaced by it.
        this.setState(state);
        this.id = id;
        this.name = name;
        this.index = index;
        this.timestamp = timestamp;
        this.color = color;


    }

    public TattvaItem(int state, int id, String name, int index, long timestamp, int color, long startTime, long endTime)
    {
        // Chaining first means the defaults are in place before the given bounds replace them; if
        // endTime is before startTime, every window in buildIntervals collapses to [endTime,
        // endTime].
        this(state, id, name, index, timestamp, color);

        this.setStartTime(startTime);
        this.setEndTime(endTime);
    }

    /**
     * Returns exactly 1, -1 or 0 from explicit comparisons; equal ids give 0 whatever the state or
     * bounds.
     */
    public int compareById(TattvaItem entry)
    {
        if(this.getId() > entry.getId())
        {
            return 1;
        }
        else if(this.getId() < entry.getId())
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    /**
     * Five back-to-back windows of 288000 ms each, starting at startTime, with every edge clamped
     * to endTime. With start 0 and end 600000 this gives [0,288000], [288000,576000],
     * [576000,600000] and then two [600000,600000].
     */
    public long[][] buildIntervals()
    {
        final long timeUnit = 288000L;

        // The shape is always five rows of [start, end], whatever the bounds, so callers can index
        // 0 to 4 without checks.
        long[][] result = new long[5][2];

        for(int m = 0; m < 5; m++)
        {
            // m * timeUnit is computed in long, so it cannot overflow int.
            result[m][0] = Math.min(endTime, startTime + m * timeUnit);
            // Window m's unclamped end equals window m + 1's unclamped start, so the windows tile
            // the span with no gaps or overlaps.
            result[m][1] = Math.min(endTime, startTime + (m + 1) * timeUnit);
        }

        return result;
    }

    private int state = 0;

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }
}
