/*
 * Map marker item that adds two values to the position, title and snippet it inherits. The skill
 * level is what SkillOverlay maps to a pin colour, and the drawable resource ID is shown as the
 * dialog icon on a tap.
 */
package fuxx.programm2;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class SkillOverlayItem extends OverlayItem {
	private SkillOverlay.SkillLevel skillLevel;
	private int drawableID;
	
	public SkillOverlayItem(GeoPoint point, String title, String snippet, SkillOverlay.SkillLevel skill, int drawableID) {
		super(point, title, snippet);
		skillLevel = skill;
		this.drawableID = drawableID;
	}
	
	public SkillOverlay.SkillLevel getSkillLevel() {
		return skillLevel;
	}
	
	public int getDrawableID() {
		return drawableID;
	}
}
