package ru.ps.voidmoon;

/**
 * Ordered by id only, so two alarms with the same id compare equal whatever their time or state.
 * Comparing with a non-Alarm throws ClassCastException.
 */
public class Alarm implements Comparable
{
    @Override
    public int compareTo(Object o) {
        return this.compareById((Alarm) o);
    }

    private int id;

    public long getId() {
        return id;
    }

    private String name;

    public String getName() {
        return name;
    }

    private int hour;

    public int getHour() {
        return hour;
    }

    private int minute;

    public int getMinute() {
        return minute;
    }

    private boolean enabled;

    public boolean isEnabled() { return enabled; }

    private long time;

    public long getTime() {
        return time;
    }

    private int repeat;

    public int getRepeat() { return repeat; }

    public Alarm(int id, String name, int hour, int minute, boolean enabled, long time, int repeat)
    {
        this.id = id;
        this.name = name;
        this.hour = hour;
        this.minute = minute;
        this.enabled = enabled;
        this.time = time;
        this.repeat = repeat;
    }

    public int compareById(Alarm entry)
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
}
