package ru.ps.voidmoon;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedPoint implements Parcelable {

    private long time;
    private int lat;

    public SavedPoint(long time, int lat) {

        this.time = time;
        this.lat = lat;

    }

    public long getTime() {
        return this.time;
    }

    public int getLat() {
        return this.lat;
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

        // Must match the read order in the Parcel constructor: long time first, then int lat.
        out.writeLong(this.time);
        out.writeInt(this.lat);

    }

    private SavedPoint(Parcel read) {

        this.time = read.readLong();
        this.lat = read.readInt();

    }

    @Override
    public String toString() {
        // Prints lat first, then time, the reverse of the field order.
        return this.lat + "," + this.time;
    }

}
