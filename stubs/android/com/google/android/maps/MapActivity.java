package com.google.android.maps;

import android.app.Activity;

/*
 * Stand-in for the Maps v1 library (a map renderer), which can't be had here: a plain view that
 * draws its overlays over an empty background. No tiles are fetched.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
