/*
 * Text view that, only while clickable, turns its text #f3483f on a press and white when the press
 * is released, cancelled or dragged outside the view; the event then goes on to TextView, which
 * still handles the click itself.
 */
package com.neo.mobile.onegram.utils.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 메뉴 아이템에 따라서 눌릴 떄 바꾸는 뷰
 *
 */
public class EtcMenuTextView extends TextView {
	private boolean isTouch = false;

	float[] matrix = new float[] { 0.1f, 0.38f, 0.05f, 0f, 0f, 0.1f, 0.38f,
																								0.05f, 0f, 0f, 0.1f, 0.38f, 0.05f, 0f, 0f, 0f, 0f, 0f, 1f, 0f };

	float[] disablematrix = new float[] { 0.4f, 0.38f, 0.45f, 0f, 0f, 0.4f, 0.38f,
																											 0.45f, 0f, 0f, 0.4f, 0.38f, 0.45f, 0f, 0f, 0f, 0f, 0f, 1f, 0f };

	public EtcMenuTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public EtcMenuTextView(Context context) {
		super(context);
	}



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For ACTION_DOWN, ACTION_UP and ACTION_MOVE the index bits are zero, so the move check
		// reads the first pointer.
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (this.isClickable()) {
					isTouch = true;
					setTextColor(Color.parseColor("#f3483f"));
				}
				break;
			case MotionEvent.ACTION_UP:
				if (this.isClickable()) {
					isTouch = false;
					setTextColor(Color.WHITE);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (this.isClickable()) {
					float x = event.getX(pointerIndex);
					float y = event.getY(pointerIndex);
					// On a 200 by 80 view, a move to x 210 is outside and turns the text white;
					// isTouch makes this run once per press.
					if ((x < 0 || this.getWidth() < x || y < 0 || this.getHeight() < y) && isTouch) {
						isTouch = false;
						setTextColor(Color.WHITE);
					}
				}
				break;
			// Cancel, and multi-touch actions such as a second finger going down, land here and
			// end the press.
			default:
				if (this.isClickable()) {
					isTouch = false;
					setTextColor(Color.WHITE);
				}
				break;
		}
		invalidate();
		return super.onTouchEvent(event);
	}
}
