package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Maps v1 library (a map renderer), which can't be had here: a plain view that
 * draws its overlays over an empty background. No tiles are fetched.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds that centre the drawable on its point. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through size() and createItem(). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			Drawable marker = markerOf(item);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/** A tap hits the topmost item whose marker covers the tapped point. */
	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(tapped, null);
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			Rect bounds = new Rect(markerOf(items.get(i)).getBounds());
			bounds.offset(p.x, p.y);
			if (bounds.contains(tap.x, tap.y))
				return onTap(i);
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
