/*
 * Places block views on a grid that is always 24 hours tall, giving each block its column's width
 * shared evenly among the blocks it overlaps. A block's top and bottom come from its start and end
 * time of day in the default time zone. Children that are not block views are left unplaced.
 */
package fuxx.programm2.cal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

/**
 * Lays out BlockViews on a day grid: x from the block's column and its place among the blocks it
 * overlaps, y from its start and end time of day.
 */
public class BlocksLayout extends ViewGroup {
	private static final int HOUR_HEIGHT_DP = 60;
	private int mColumns = 1;

	public BlocksLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColumns(int columns) {
		mColumns = columns;
		requestLayout();
	}

	public void addBlock(BlockView blockView) {
		addView(blockView);
	}

	public void removeAllBlocks() {
		removeAllViews();
	}

	private int hourHeight() {
		return (int) (HOUR_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	private static float hourOfDay(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Seconds are dropped, so 9:30:59 counts as 9.5.
		return cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 24 * hourHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int columnWidth = (r - l) / mColumns;
		int hourHeight = hourHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child instanceof BlockView))
				continue;
			BlockView block = (BlockView) child;
			// At least one part, so a block with an overlap count of zero takes the whole column.
			int parts = Math.max(1, block.getOverlapNumber());
			int partWidth = columnWidth / parts;
			int left = block.getColumn() * columnWidth + block.getOverlapIndex() * partWidth;
			int top = (int) (hourOfDay(block.getStartTime()) * hourHeight);
			float endHour = hourOfDay(block.getEndTime());
			// An end at or before the start, such as midnight, runs to the bottom of the grid;
			// e.g. 9:30 to 11:00 at 120 px per hour spans 1140 to 1320.
			int bottom = (int) ((endHour <= hourOfDay(block.getStartTime()) ? 24 : endHour) * hourHeight);
			child.measure(MeasureSpec.makeMeasureSpec(partWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			child.layout(left, top, left + partWidth, bottom);
		}
	}
}
