/*
 * Carries one place between activities as a Parcelable. The five values are written and read back
 * in one fixed order: name, details, latitude, longitude, time zone id.
 */
package ru.ps.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One place found by the locations app: its name, a line of details, its coordinates in degrees
 * and its time zone id. The list of matches arrives as "fulldata" of the "ru.ps.showplace"
 * broadcast, and the picked one goes back to the caller of ACityList under the same extra.
 */
public class CityItem implements Parcelable {

	/**
	 * The empty constructor keeps these empty-string defaults, while the full constructor stores
	 * whatever it is given, null included.
	 */
	private String name = "";
	private String details = "";
	private double latitude;
	private double longitude;
	private String timeZoneId = "";

	public CityItem() {
	}

	public CityItem(String name, String details, double latitude, double longitude, String timeZoneId) {
		this.name = name;
		this.details = details;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZoneId = timeZoneId;
	}

	public String getName() {
		return name;
	}

	public String getDetails() {
		return details;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order must match the read order in createFromParcel, or the fields come back
		// shifted.
		out.writeString(name);
		out.writeString(details);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeString(timeZoneId);
	}

	public static final Creator<CityItem> CREATOR = new Creator<CityItem>() {
		@Override
		public CityItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the reads follow the write order
			// above.
			return new CityItem(in.readString(), in.readString(), in.readDouble(), in.readDouble(), in.readString());
		}

		@Override
		public CityItem[] newArray(int size) {
			return new CityItem[size];
		}
	};
}
