/*
 * Records a finger signature as one Path drawn in black over a fixed background colour. It tells a
 * listener when the field switches between empty and drawn. Touch-down starts a new subpath, moves
 * and the final lift extend it with straight segments, and clearField resets both the path and the
 * flag. getBitmap renders the view, background included, into a new ARGB bitmap of the view's
 * size.
 */
package fuxx.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

	private final Paint paint = new Paint();
	private final Path path = new Path();
	/**
	 * Static, so a change applies to every instance and to later bitmaps.
	 */
	public static int bgColor = 0xffc0e0ff;
	OnDrawnStateChangeListener listener;
	boolean drawn;
	
	public interface OnDrawnStateChangeListener {
		void onDrawnStateChanged(boolean drawn);
	}
	
	public SignatureView(Context context, AttributeSet attr) {
	    super(context, attr);

	    paint.setAntiAlias(true);
	    paint.setColor(Color.BLACK);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeJoin(Paint.Join.ROUND);
	    paint.setStrokeWidth(3f);
    }
	
	public void setOnDrawnStateChangedListener(
			OnDrawnStateChangeListener listener) {
		this.listener = listener;
	}
	
	public void clearField() {
		path.reset();
		invalidate();
		// The listener is told only on a real state change, and must be set beforehand because it
		// is called without a null check.
		if (drawn) {
			drawn = false;
			listener.onDrawnStateChanged(false);
		}
	}
	
	public Bitmap getBitmap() {
		// createBitmap throws for a zero width or height, so the view must already be laid out.
		Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(bgColor);
		this.draw(canvas);
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    canvas.drawColor(bgColor);
	    canvas.drawPath(path, paint);
	}

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();
	
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(eventX, eventY);
			if (!drawn) {
				drawn = true;
				listener.onDrawnStateChanged(true);				
			}
			// Returning true on down is what makes the view receive the following move and up
			// events.
			return true;
	
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			path.lineTo(eventX, eventY);
			break;
	
		// Other actions, such as cancel, leave the path unchanged and are not consumed.
		default:
			return false;
		}

		invalidate();
		return true;
	}

	public boolean isDrawn() {
		return drawn;
	}
}
