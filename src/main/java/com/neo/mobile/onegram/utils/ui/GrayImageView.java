/*
 * Image view that, only while clickable, darkens its image through a grey colour matrix during a
 * press and clears the filter on release, on cancel or on a drag outside its bounds. setDisable
 * applies a lighter grey that lasts until a clickable press ends.
 */
package com.neo.mobile.onegram.utils.ui;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 이미지를 GRAY 처리를 해주는 뷰
 */
public class GrayImageView extends ImageView {
	private boolean isTouch = false;

	/**
	 * A 4 by 5 ColorMatrix in which each of red, green and blue becomes 0.1R + 0.38G + 0.05B and
	 * alpha is kept, so white at 255 turns to a grey of about 135.
	 */
	float[] matrix = new float[] { 0.1f, 0.38f, 0.05f, 0f, 0f, 0.1f, 0.38f,
																								0.05f, 0f, 0f, 0.1f, 0.38f, 0.05f, 0f, 0f, 0f, 0f, 0f, 1f, 0f };

	/**
	 * These weights sum to 1.23, so a mid grey of 100 becomes 123 and white clamps at 255, a
	 * lighter grey than the press matrix gives.
	 */
	float[] disablematrix = new float[] { 0.4f, 0.38f, 0.45f, 0f, 0f, 0.4f, 0.38f,
																											 0.45f, 0f, 0f, 0.4f, 0.38f, 0.45f, 0f, 0f, 0f, 0f, 0f, 1f, 0f };

	public GrayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GrayImageView(Context context) {
		super(context);
	}

	/**
	 * 이미지 가리기. 버튼으로도 사용이 되기 때문에 onClick설정은 독립적으로 필요함
	 */
	public void setDisable() {
		// Uses the disable matrix, lighter than a press; on a clickable view the next release or
		// cancel still clears it.
		setColorFilter(new ColorMatrixColorFilter(disablematrix));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (this.isClickable()) {
					isTouch = true;
					setColorFilter(new ColorMatrixColorFilter(matrix));
				}
				break;
			case MotionEvent.ACTION_UP:
				if (this.isClickable()) {
					isTouch = false;
					clearColorFilter();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (this.isClickable()) {
					float x = event.getX(pointerIndex);
					float y = event.getY(pointerIndex);
					if ((x < 0 || this.getWidth() < x || y < 0 || this.getHeight() < y) && isTouch) {
						isTouch = false;
						clearColorFilter();
					}
				}
				break;
			default:
				if (this.isClickable()) {
					isTouch = false;
					clearColorFilter();
				}
				break;
		}
		invalidate();
		return super.onTouchEvent(event);
	}
}
