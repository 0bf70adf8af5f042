/*
 * Public holder for a circle's center and radius, zeroed on construction, with a validity flag
 * that starts true.
 */
package com.valvivo.geolocation.app.model;

public class GeoData {
	public boolean valid;
	public float radius;
	public double longitude;
	public double latitude;
	
	public GeoData() {
		this.radius = 0;
		this.longitude = 0;
		this.latitude = 0;
		this.valid = true;
	}
}
