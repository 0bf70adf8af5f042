/*
 * Wraps a HomeData record with two presence flags and a Play services geofence built from the
 * record's id, center and radius. The geofence is rebuilt in the constructor and whenever
 * setGeoData changes the location, so getGeofence reflects the current coordinates. The two flags
 * are stored as given and only compared with each other in hasConflict.
 */
package com.valvivo.geolocation.app.model;

import com.google.android.gms.location.Geofence;
import com.valvivo.geolocation.app.lib.SysLog;

public class Home {
	private static final String TAG = "Home"; 
	/**
	 * Loitering delay in milliseconds passed to the geofence builder.
	 */
	private static final int DELAY = 5000;

	private boolean presence;
	private boolean geofencePresence;
	private HomeData data;
	private Geofence geofence;

	public Home(String id, double longitude, double latitude, float radius,
			boolean presence, boolean geofencePresence) {
		this(new HomeData(id, longitude, latitude, radius), presence,
				geofencePresence);
	}

	public Home(HomeData data, boolean presence, boolean geofencePresence) {
		this.data = data;
		// Must run after data is assigned, since building the geofence reads the id and
		// coordinates from it.
		updateGeofence();
		this.presence = presence;
		this.geofencePresence = geofencePresence;
	}

	public String getId() {
		return data.getId();
	}

	public double getLongitude() {
		return data.getLongitude();
	}

	public double getLatitude() {
		return data.getLatitude();
	}

	public float getRadius() {
		return data.getRadius();
	}

	public void setPresence(boolean presence) {
		this.presence = presence;
	}

	public boolean getPresence() {
		return this.presence;
	}

	public void setGeofencePresence(boolean geofencePresence) {
		this.geofencePresence = geofencePresence;
	}

	public boolean getGeofencePresence() {
		return this.geofencePresence;
	}

	public boolean hasConflict() {
		// A conflict means the stored presence and the geofence-reported presence disagree, for
		// example presence true and geofencePresence false.
		return presence != geofencePresence;
	}

	public boolean sameLocationInfoAs(Home newHome) {
		boolean same = true;
		// Coordinates and radius are compared exactly, so any difference at all counts as a
		// change; the id is not compared.
		if (data.getLongitude() != newHome.getLongitude())
			same = false;
		else if (data.getLatitude() != newHome.getLatitude())
			same = false;
		else if (data.getRadius() != newHome.getRadius())
			same = false;

		return same;
	}

	public void setGeoData(double longitude, double latitude, float radius) {
		data.setGeoData(longitude, latitude, radius);
		updateGeofence();
	}

	public Geofence getGeofence() {
		return geofence;
	}

	public void updateGeofence() {
		SysLog.show(TAG, "UPDATING_GEOFENCE");
		// The builder takes latitude before longitude, the reverse of this class's parameter
		// order; the fence never expires and reports both entering and leaving.
		geofence = new Geofence.Builder()
				.setRequestId(data.getId())
				.setCircularRegion(data.getLatitude(), data.getLongitude(),
						data.getRadius())
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.setLoiteringDelay(DELAY)
				.setTransitionTypes(
						Geofence.GEOFENCE_TRANSITION_ENTER
								| Geofence.GEOFENCE_TRANSITION_EXIT).build();
	}
}
