/*
 * Value holder for an id, name, level and index, set once in the constructor and ordered by
 * ascending id.
 */
package ru.ps.voidmoon;

public class Item implements Comparable
{
    /**
     * Raw Comparable: a non-Item argument throws ClassCastException and null throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Object o) {
        return this.compareById((Item) o);
    }

    private int id;

    public long getId() {
        return id;
    }

    private String name;

    public String getName() {
        return name;
    }

    private int level;

    public int getLevel() {
        return level;
    }

    private int index;

    public int getIndex() {
        return index;
    }

    public Item(int id, String name, int level, int index)
    {
        this.id = id;
        this.name = name;
        this.level = level;
        this.index = index;
    }

    /**
     * Compares rather than subtracts ids, so ids 3 and 7 give -1, 7 and 3 give 1, and equal ids
     * give 0.
     */
    public int compareById(Item entry)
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
