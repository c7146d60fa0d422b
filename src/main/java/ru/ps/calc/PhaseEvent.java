/*
 * Holds one Moon quarter, its eclipse marker and its moment in ms, as public fields the
 * constructor sets.
 */
package ru.ps.calc;

/**
 * A quarter of the Moon: value is the quarter (0 new moon to 3), extra is the eclipse that lies
 * within a day of it (0 none, 1 lunar, 2 solar, as VoidMoonApplication.eclipseNames).
 */
public class PhaseEvent {

    public long time;
    public int value;
    public int extra;

    public PhaseEvent(int value, int extra, long time) {
        this.value = value;
        this.extra = extra;
        this.time = time;
    }
}
