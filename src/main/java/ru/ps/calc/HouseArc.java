/*
 * Stores one planetary hour's bounds, planet, day or night flag and hour number as Renderer builds
 * them. There are no setters, so an instance is only read through its getters after construction.
 */
package ru.ps.calc;

/**
 * One planetary hour from Renderer.houseArcs: planet 0 Sun, 1 Venus, 2 Mercury, 3 Moon, 4 Saturn,
 * 5 Jupiter, 6 Mars; hour 0-11 of the day or the night. Renderer also hands in a second day/night
 * flag, the weekday and the day's sunrise and sunset, which nothing reads.
 */
public class HouseArc {

    private long start;
    private long end;
    private int planet;
    private boolean day;
    private int hour;

    /**
     * The empty constructor leaves start, end, planet and hour at 0 and day false.
     */
    public HouseArc() {
    }

    public HouseArc(long start, long end, int planet, boolean hemisphere, boolean day, int hour, int weekday, long rise, long set) {
        this.start = start;
        this.end = end;
        this.planet = planet;
        this.day = day;
        this.hour = hour;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isDay() {
        return day;
    }

    public int getPlanet() {
        return planet;
    }

    public int getHourNumber() {
        return hour;
    }
}
