/*
 * Immutable span of a Moon-in-sign or void-of-course period, made Parcelable so rows can be passed
 * between components.
 */
package ru.ps.voidmoon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the Moon-in-sign table: start and end in ms and the type, the sign 0-11 or 12 for a
 * void-of-course Moon.
 */
public class DateSpan implements Parcelable {

    private long start;
    private long end;
    private int type;

    public DateSpan(long start, long end, int type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }

    public long getStart() {
        return this.start;
    }

    public long getEnd() {
        return this.end;
    }

    public int getType() {
        // AstroTables.eventSymbol maps 0..11 to sign glyphs and 12 to the void glyph.
        return this.type;
    }

    public static final Parcelable.Creator<DateSpan> CREATOR = new Parcelable.Creator<DateSpan>() {

        public DateSpan createFromParcel(Parcel in) {
            return new DateSpan(in);
        }

        public DateSpan[] newArray(int size) {
            return new DateSpan[size];
        }

    };

    public int describeContents() {
        return 0;
    }

    /**
     * The order here (two longs, start then end, then the int type) must match the reads in the
     * Parcel constructor below.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.start);
        out.writeLong(this.end);
        out.writeInt(this.type);
    }

    private DateSpan(Parcel read) {
        this.start = read.readLong();
        this.end = read.readLong();
        this.type = read.readInt();
    }

}
