/*
 * Scales the text size of the touched TextView with a two-finger pinch. mode counts the pointers
 * down, and once two or more are down, each move compares the finger spacing with the last spacing
 * and zooms by their ratio. textSize is read from the view on the first touch and then tracked
 * here.
 */
package draradex.EnglishLearn;

import android.util.FloatMath;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ZoomListenter implements View.OnTouchListener {

	/**
	 * 0 with no finger down, 1 after the first, plus one per extra pointer; ACTION_UP resets it to
	 * 0.
	 */
	private int mode = 0;
	float oldDist;
	float textSize = 0;
	TextView textView = null;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		float newDist;
		textView = (TextView) v;
		if (textSize == 0)
			textSize = textView.getTextSize();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = 1;
			break;
		case MotionEvent.ACTION_UP:
			mode = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			mode += 1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode >= 2) {
				newDist = spacing(event);
				// A change of more than 1 px scales the text; for example, 100 to 120 px
				// multiplies 26 px by 1.2, giving 31.2 px.
				if (newDist > (oldDist + 1)) {
					zoom(newDist / oldDist);
					oldDist = newDist;
				}
				if (newDist < (oldDist - 1)) {
					zoom(newDist / oldDist);
					oldDist = newDist;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode -= 1;
			break;
		}
		// Consuming every event keeps the rest of the gesture coming to this listener.
		return true;
	}

	private void zoom(float f) {
		textSize = textSize * f;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * The distance between the first two pointers; it is reached only when mode shows a second
	 * pointer.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
}
