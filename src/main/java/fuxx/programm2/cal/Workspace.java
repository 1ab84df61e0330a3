package fuxx.programm2.cal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A horizontal row of pages, each as wide as the workspace, one of them shown at a time.
 */
public class Workspace extends ViewGroup {
	private int mCurrentScreen;
	private OnScrollListener mOnScrollListener;

	public interface OnScrollListener {
		/**
		 * screenFraction is the shown position in pages, e.g. 1 for the second page.
		 */
		void onScroll(float screenFraction);
	}

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener, boolean notifyImmediately) {
		mOnScrollListener = listener;
		if (notifyImmediately)
			notifyScroll();
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/** Appends a page after the last one. */
	public void addViewToBack(View view) {
		addView(view);
	}

	/** Removes the first page; the shown page stays the same. */
	public void removeViewFromFront() {
		if (getChildCount() == 0)
			return;
		removeViewAt(0);
		setCurrentScreenNow(mCurrentScreen - 1, false);
	}

	/** Removes the last page. */
	public void removeViewFromBack() {
		if (getChildCount() == 0)
			return;
		removeViewAt(getChildCount() - 1);
		setCurrentScreenNow(mCurrentScreen, false);
	}

	public void scrollLeft() {
		setCurrentScreenNow(mCurrentScreen - 1, true);
	}

	public void scrollRight() {
		setCurrentScreenNow(mCurrentScreen + 1, true);
	}

	/** Shows the page at once; positions outside the row are clamped to it. */
	public void setCurrentScreenNow(int screen, boolean notify) {
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(mCurrentScreen * getWidth(), 0);
		if (notify)
			notifyScroll();
	}

	private void notifyScroll() {
		if (mOnScrollListener != null)
			mOnScrollListener.onScroll(mCurrentScreen);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		scrollTo(mCurrentScreen * width, 0);
	}
}
