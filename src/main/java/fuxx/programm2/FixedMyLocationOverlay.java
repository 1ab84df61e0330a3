/*
 * Shows the device's location on a map with the app's own marker. The marker's bounds are set once
 * around its centre, and each draw moves the canvas to the fix's pixel point, draws the marker
 * there and restores the canvas.
 */
package fuxx.programm2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The own position on the map, drawn with the app's own marker instead of the library's.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay {
	private final Drawable marker;

	public FixedMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		marker = context.getResources().getDrawable(R.drawable.mylocation);
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		// Centres the marker on the origin; w - w / 2 keeps odd sizes whole, e.g. a width of 15
		// gives -7 to 8.
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		canvas.save();
		canvas.translate(p.x, p.y);
		marker.draw(canvas);
		canvas.restore();
	}
}
