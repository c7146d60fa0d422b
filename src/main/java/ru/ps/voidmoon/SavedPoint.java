package ru.ps.voidmoon;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedPoint implements Parcelable {

    private long time;
    private int nakshatra;

    public SavedPoint(long time, int nakshatra) {

        this.time = time;
        this.nakshatra = nakshatra;

    }

    public long getTime() {
        return this.time;
    }

    public int getNakshatra() {
        return this.nakshatra;
    }

    public static final Parcelable.Creator<SavedPoint> CREATOR = new Parcelable.Creator() {

        public SavedPoint createFromParcel(Parcel in) {
            return new SavedPoint(in);
        }

        public SavedPoint[] newArray(int size) {
            return new SavedPoint[size];
        }

    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {

        // Must match the read order in the Parcel constructor: long time first, then int nakshatra.
        out.writeLong(this.time);
        out.writeInt(this.nakshatra);

    }

    private SavedPoint(Parcel read) {

        this.time = read.readLong();
        this.nakshatra = read.readInt();

    }

    @Override
    public String toString() {
        // Prints nakshatra first, then time, the reverse of the field order.
        return this.nakshatra + "," + this.time;
    }

}
