/*
 * Reports each scroll position change to one optional listener, which reads the new position from
 * the view it is given.
 */
package fuxx.programm2.cal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener when it has scrolled.
 */
public class ObservableScrollView extends ScrollView {
	private OnScrollListener mOnScrollListener;

	public interface OnScrollListener {
		void onScrollChanged(ObservableScrollView view);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, scrolling behaves just as in a plain ScrollView.
		if (mOnScrollListener != null)
			mOnScrollListener.onScrollChanged(this);
	}
}
