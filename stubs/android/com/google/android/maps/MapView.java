package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Maps v1 library (a map renderer), which can't be had here: a plain view that
 * draws its overlays over an empty background. No tiles are fetched.
 */
public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;

	/** Web-Mercator-like flat projection: 256 pixels span the world at zoom 0. */
	private final Projection projection = new Projection() {
		private double pixelsPerDegree() {
			return 256.0 * (1 << zoom) / 360.0;
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double scale = pixelsPerDegree() / 1e6;
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) * scale);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) * scale);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double scale = pixelsPerDegree() / 1e6;
			return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / scale),
					(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / scale));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	void setCenter(GeoPoint point) {
		if (point != null)
			center = point;
		invalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		invalidate();
		return zoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(238, 234, 224));
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, true);
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}

	/** A tap goes to the overlays from the top down until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			List<Overlay> copy = new ArrayList<Overlay>(overlays);
			for (int i = copy.size() - 1; i >= 0; i--)
				if (copy.get(i).onTap(p, this))
					return true;
		}
		return true;
	}
}
