/*
 * Parcelable record of a home's id, longitude, latitude and radius, so it can be written to and
 * rebuilt from an Android Parcel.
 */
package com.valvivo.geolocation.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HomeData implements Parcelable {
	@SuppressWarnings("unused")
	private static final String TAG = "HomeData";

	// Home data
	private String id;
	private double longitude;
	private double latitude;
	private float radius;

	public HomeData(String id, double longitude, double latitude, float radius) {
		this.id = id;
		setGeoData(longitude, latitude, radius);
	}

	/**
	 * Reads fields in the same order writeToParcel writes them (id, longitude, latitude, radius);
	 * changing one order without the other mixes up the values.
	 */
	public HomeData(Parcel in) {
		this.id = in.readString();
		this.longitude = in.readDouble();
		this.latitude = in.readDouble();
		this.radius = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeFloat(radius);
	}

	public float getRadius() {
		return radius;
	}

	public String getId() {
		return id;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Only the geometry can change; the id stays fixed after construction.
	 */
	public void setGeoData(double longitude, double latitude, float radius) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = radius;
	}

	// Parcelable implementation
	public static final Parcelable.Creator<HomeData> CREATOR = new Parcelable.Creator<HomeData>() {
		@Override
		public HomeData createFromParcel(Parcel in) {
			return new HomeData(in);
		}

		@Override
		public HomeData[] newArray(int size) {
			return new HomeData[size];
		}
	};
}
