/*
 * Holds a Julian day with a flag and sorts by the Julian day through Double.compare, so two values
 * with equal days compare equal whatever their flags.
 */
package ru.ps.calc;

/**
 * A Julian day with a 0/1 flag, sorted by the Julian day.
 */
public class TimedValue implements Comparable<TimedValue> {

    private double jd;
    private int flag;

    public TimedValue(double jd, int flag) {
        this.jd = jd;
        this.flag = flag;
    }

    public double getJd() {
        return jd;
    }

    public int getFlag() {
        return flag;
    }

    @Override
    public int compareTo(TimedValue other) {
        return Double.compare(jd, other.jd);
    }
}
