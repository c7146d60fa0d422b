/*
 * Holds one phase entry's display data (a name, an int value, an eclipse code and a colour) and
 * sorts lists of such entries by id, with compareTo casting and handing off to compareById.
 */
package ru.ps.voidmoon;

/**
 * Ordered by id only. Comparing with a non-PhaseItem throws ClassCastException. name can change
 * after construction; the other fields cannot.
 */
public class PhaseItem implements Comparable
{
    @Override
    public int compareTo(Object o) {
        return this.compareById((PhaseItem) o);
    }

    private int id;

    /**
     * Widens the int id to long; compareById compares these widened values.
     */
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

    private int value;

    public int getValue() {
        return value;
    }

    private int eclipse;

    public int getEclipse() { return eclipse; }

    private int color;

    public int getColor() { return color; }

    public PhaseItem(int id, String name, int value, int eclipse, int color)
    {
        this.id = id;
        this.name = name;
        this.value = value;
        this.eclipse = eclipse;
        this.color = color;
    }

    /**
     * Returns exactly 1, -1 or 0 from explicit comparisons: ids 7 and 3 give 1, and equal ids give
     * 0 whatever the name, value or colour.
     */
    public int compareById(PhaseItem entry)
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
