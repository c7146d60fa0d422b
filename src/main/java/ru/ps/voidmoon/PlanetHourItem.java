/*
 * Carries one planetary hour for display: its planet number, its hour number, whether it falls in
 * the day, a long time value and a colour, all fixed at construction and read through getters.
 * Sorting a list of them goes through compareTo, which casts and hands off to compareById.
 */
package ru.ps.voidmoon;

/**
 * Ordered by id only, so two items with the same id compare equal whatever their time or state.
 * Comparing with a non-PlanetHourItem throws ClassCastException.
 */
public class PlanetHourItem implements Comparable
{
    @Override
    public int compareTo(Object o) {
        return this.compareById((PlanetHourItem) o);
    }

    private int id;

    /**
     * The int id is widened to long here, and compareById compares the widened values.
     */
    public long getId() {
        return id;
    }

    private String name;

    public String getName() {
        return name;
    }

    private int planet;

    public int getPlanet() {
        return planet;
    }

    private int hourNumber;

    public int getHourNumber() {
        return hourNumber;
    }

    private boolean day;

    public boolean isDay() { return day; }

    private long time;

    public long getTime() {
        return time;
    }

    private int color;

    public int getColor() { return color; }

    public PlanetHourItem(int id, String name, int planet, int hourNumber, boolean day, long time, int color)
    {
        this.id = id;
        this.name = name;
        this.planet = planet;
        this.hourNumber = hourNumber;
        this.day = day;
        this.time = time;
        this.color = color;
    }

    /**
     * Gives exactly 1, -1 or 0 from explicit comparisons of the ids; ids 2 and 5 give -1.
     */
    public int compareById(PlanetHourItem entry)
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
