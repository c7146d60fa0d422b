/*
 * Immutable row holding a phase moment, its value, an eclipse mark and a lunar day, made
 * Parcelable so rows can travel in intents or bundles.
 */
package ru.ps.voidmoon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the Moon-phase table: the moment in ms; the value, a quarter (below 10) or
 * 1e6 * phase fraction + 10; the eclipse mark (extra); and the lunar day.
 */
public class DatePhase implements Parcelable {

    private long time;
    private int value;
    private int extra;
    private int lunarDay;

    public DatePhase(long time, int value, int extra, int lunarDay) {
        this.time = time;
        this.value = value;
        this.extra = extra;
        this.lunarDay = lunarDay;
    }

    public long getTime() {
        return this.time;
    }

    /**
     * Example: a phase fraction of 0.5 is stored as 500010, while values 0..9 are quarters.
     */
    public int getValue() {
        return this.value;
    }

    public int getExtra() {
        return this.extra;
    }

    public int getLunarDay() {
        return this.lunarDay;
    }

    public static final Parcelable.Creator<DatePhase> CREATOR = new Parcelable.Creator<DatePhase>() {

        public DatePhase createFromParcel(Parcel in) {
            return new DatePhase(in);
        }

        public DatePhase[] newArray(int size) {
            return new DatePhase[size];
        }

    };

    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed order (time, value, extra, lunarDay); the private Parcel
     * constructor must read them in exactly that order, or values land in the wrong fields.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.time);
        out.writeInt(this.value);
        out.writeInt(this.extra);
        out.writeInt(this.lunarDay);
    }

    private DatePhase(Parcel read) {
        this.time = read.readLong();
        this.value = read.readInt();
        this.extra = read.readInt();
        this.lunarDay = read.readInt();
    }

}
