/*
 * Builds one calendar appointment as a colored button holding the appointment's id, title, start
 * and end times, day column and class name. The constructor sets the text, adding a check mark
 * when signed, and picks background and text colors from the class name. Overlap number and index,
 * student, meeting place, lesson type and car are filled in afterwards through setters, as
 * CalendarAct does after sorting its blocks.
 */
package fuxx.programm2.cal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateUtils;
import android.widget.Button;

import fuxx.programm2.R;

import java.util.TimeZone;

public class BlockView extends Button {

	private final String mBlockId;
	private final String mTitle;
	private final long mStartTime;
	private final long mEndTime;
	private final int mColumn;
	private final String mClassName;
	private static final int TIME_STRING_FLAGS = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_ABBREV_WEEKDAY;
	private int studentID = 0;
	private String meetingPlace;
	private String lessonType;
	/**
	 * Size of the overlap group this block belongs to, itself included, and its 0-based position
	 * in it; CalendarAct treats an overlap number of 0 as not yet grouped.
	 */
	private int overlapNumber = 0;
	private int overlapIndex = 0;
	private int carID;

	private final boolean signed;
	private final String message;

	public BlockView(Context context) {
		// Every field is empty or zero, and onlyMinutes is set, so the button shows no text.
		this(context, "", "", 0, 0, 0, "", true, 0, "", false);
	}

	public BlockView(Context context, String blockId, String title, long startTime, long endTime, int column, String className, boolean onlyMinutes, int carID,
			String message, boolean signed) {
		super(context);
		mBlockId = blockId;
		mTitle = title;
		mStartTime = startTime;
		mEndTime = endTime;
		mColumn = column;
		mClassName = className;
		this.carID = carID;
		this.signed = signed;
		this.message = message;
		// onlyMinutes hides the title; a signed block with a hidden title still shows the check
		// mark and a space.
		if (!signed)
			setText(onlyMinutes ? "" : title);
		else
			setText("\u2713 " + (onlyMinutes ? "" : title));

		int bckgCol, txtCol;
		// Both colors start white, so a class name matched by no branch below gives white text on
		// white; className must not be null, since equals is called on it.
		bckgCol = txtCol = 0xFFFFFFFF;

		if (mClassName.equals("sonstige")) {
			bckgCol = Color.parseColor("#FF3300");
		} else if (mClassName.equals("fs")) {
			bckgCol = 0xFF00FF00;
			txtCol = 0xFF000000;
		} else if (mClassName.equals("fs_unconfirmed")) {
			bckgCol = 0xFFFFFF00;
			txtCol = 0xFF000000;
		} else if (mClassName.equals("fs_changed"))
			bckgCol = 0xFFFFA500;
		else if (mClassName.equals("privat"))
			bckgCol = 0xFF0000FF;

		// The drawable must be a layer list with at least two layers: layer 0 is tinted with the
		// chosen color through SRC_ATOP, and layer 1 is made fully transparent.
		LayerDrawable bg = (LayerDrawable) context.getResources().getDrawable(R.drawable.btn_block);
		bg.getDrawable(0).setColorFilter(bckgCol, PorterDuff.Mode.SRC_ATOP);
		bg.getDrawable(1).setAlpha(0);

		setTextColor(txtCol);

		setBackgroundDrawable(bg);
	}

	public String getBlockId() {
		return mBlockId;
	}

	public String getBlockTimeString() {
		// Sets the process-wide default time zone to Europe/Berlin before formatting, so the start
		// time is shown in that zone, and any later default-zone date code in the process uses it
		// too.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		return DateUtils.formatDateTime(getContext(), mStartTime, TIME_STRING_FLAGS);
	}

	public long getStartTime() {
		return mStartTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public int getColumn() {
		return mColumn;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getClassName() {
		return mClassName;
	}

	public int getStudentID() {
		return studentID;
	}

	public void setStudentID(int studentID) {
		this.studentID = studentID;
	}

	public String getMeetingPlace() {
		return meetingPlace;
	}

	public void setMeetingPlace(String meetingPlace) {
		this.meetingPlace = meetingPlace;
	}

	public String getLessonType() {
		return lessonType;
	}

	public void setLessonType(String lessonType) {
		this.lessonType = lessonType;
	}

	public int getOverlapNumber() {
		return overlapNumber;
	}

	public void setOverlapNumber(int overlapNumber) {
		this.overlapNumber = overlapNumber;
	}

	public int getOverlapIndex() {
		return overlapIndex;
	}

	public void setOverlapIndex(int overlapIndex) {
		this.overlapIndex = overlapIndex;
	}

	public int getCarID() {
		return carID;
	}

	public void setCarID(int carID) {
		this.carID = carID;
	}

	public String getMessage() {
		return message;
	}
}
