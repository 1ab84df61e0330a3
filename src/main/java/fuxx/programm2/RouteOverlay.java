/*
 * Draws one straight red line, four pixels wide, between two fixed geographic points on a map
 * view.
 */
package fuxx.programm2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * One leg of a route: a line between two points.
 */
public class RouteOverlay extends Overlay {
	private final GeoPoint from;
	private final GeoPoint to;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteOverlay(GeoPoint from, GeoPoint to) {
		this.from = from;
		this.to = to;
		paint.setColor(Color.RED);
		paint.setStrokeWidth(4);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The map calls draw twice, once for the shadow pass; returning here draws the line only
		// once.
		if (shadow)
			return;
		// The points are projected again on every draw, so the line follows panning and zooming.
		Point a = mapView.getProjection().toPixels(from, null);
		Point b = mapView.getProjection().toPixels(to, null);
		canvas.drawLine(a.x, a.y, b.x, b.y, paint);
	}
}
