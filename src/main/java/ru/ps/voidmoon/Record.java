/*
 * Value holder for an id, name, count and rank fixed at construction, plus a title that setTitle
 * can change later; records sort by ascending id.
 */
package ru.ps.voidmoon;

public class Record implements Comparable
{
    /**
     * The raw Comparable cast means comparing with a non-Record throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return this.compareById((Record) o);
    }

    private int id;

    /**
     * The int id widens to long, so the comparisons below never overflow.
     */
    public long getId() {
        return id;
    }

    private String name;

    public String getName() {
        return name;
    }

    private String title;

    public String getTitle() {
        return title;
    }

    private int count;

    public int getCount() { return count; }

    private int rank;

    public int getRank() { return rank; }

    public Record(int id, String name, String title, int count, int rank)
    {
        this.id = id;
        this.name = name;
        this.setTitle(title);
        this.count = count;
        this.rank = rank;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int compareById(Record entry)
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
