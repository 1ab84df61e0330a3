package com.google.android.maps;

/*
 * Stand-in for the Maps v1 library (a map renderer), which can't be had here: a plain view that
 * draws its overlays over an empty background. No tiles are fetched.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}
