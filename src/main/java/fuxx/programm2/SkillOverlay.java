/*
 * Map overlay that shows SkillOverlayItem markers, with each pin's colour chosen by the item's
 * skill level, and opens an info dialog when a marker is tapped. Items are kept in a list that the
 * Maps ItemizedOverlay reads through size and createItem.
 */
package fuxx.programm2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

public class SkillOverlay extends ItemizedOverlay<SkillOverlayItem> {

	public enum SkillLevel {
		GREEN, YELLOW, RED
	}
	
	private final List<SkillOverlayItem> overlays = new ArrayList<SkillOverlayItem>();
	private Context mContext;
	
	/**
	 * Leaves mContext null, so addOverlay and onTap need an overlay built with the two-argument
	 * constructor.
	 */
	public SkillOverlay(Drawable defaultMarker) {
		super(boundCenter(defaultMarker));
	}
	
	public SkillOverlay(Drawable defaultMarker, Context context) {
		super(boundCenter(defaultMarker));
		mContext = context;
	}
	
	public void addOverlay(SkillOverlayItem overlay) {
		int drawableID;
		// GREEN and any other level fall through to the green pin.
		switch (overlay.getSkillLevel()) {
		case YELLOW : drawableID = R.drawable.pin_yellow; break;
		case RED : drawableID = R.drawable.pin_red; break;
		default : drawableID = R.drawable.pin_green; break;
		}
		Drawable icon = mContext.getResources().getDrawable(drawableID);
		// These bounds put the icon's bottom-left corner on the map point, rather than centring
		// the icon on it.
		icon.setBounds(0, -icon.getIntrinsicHeight(), icon.getIntrinsicWidth(), 0);
		overlay.setMarker(icon);
		overlays.add(overlay);
		// populate must follow each change to the list so the overlay re-reads its items through
		// size and createItem.
		populate();
	}
	
	@Override
	protected SkillOverlayItem createItem(int i) {
		return overlays.get(i);
	}
	
	@Override
	public int size() {
		return overlays.size();
	}
	
	@Override
	protected boolean onTap(int index) {
		SkillOverlayItem item = overlays.get(index);
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(item.getTitle());
		dialog.setMessage(item.getSnippet());
		// The dialog icon comes from the item's own drawableID, not from the pin chosen in
		// addOverlay.
		dialog.setIcon(item.getDrawableID());
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
		// Returning true marks the tap as handled.
		return true;
	}
}
