package com.google.android.maps;

/*
 * Stand-in for the Maps v1 library (a map renderer), which can't be had here: a plain view that
 * draws its overlays over an empty background. No tiles are fetched.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
