package ru.ps.voidmoon;

/**
 * Ordered by id only. Comparing with a non-Reminder throws ClassCastException. name can change
 * after construction; the other fields cannot.
 */
public class Reminder implements Comparable
{
    @Override
    public int compareTo(Object o) {
        return this.compareById((Reminder) o);
    }

    private int id;

    public long getId() {
        return id;
    }

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private int first;

    public int getFirst() {
        return first;
    }

    private int second;

    public int getSecond() { return second; }

    private int count;

    public int getCount() { return count; }

    public Reminder(int id, String name, int first, int second, int count)
    {
        this.id = id;
        this.name = name;
        this.first = first;
        this.second = second;
        this.count = count;
    }

    public int compareById(Reminder entry)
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
