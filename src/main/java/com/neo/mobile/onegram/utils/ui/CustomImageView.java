package com.neo.mobile.onegram.utils.ui;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 메뉴 아이템에 따라서 눌릴 떄 바꾸는 뷰
 *
 */
public class CustomImageView extends ImageView {
	private boolean isTouch = false;

	float[] matrix = new float[] { 0.1f, 0.38f, 0.05f, 0f, 0f, 0.1f, 0.38f,
	 	 																						0.05f, 0f, 0f, 0.1f, 0.38f, 0.05f, 0f, 0f, 0f, 0f, 0f, 1f, 0f };

	float[] disablematrix = new float[] { 0.4f, 0.38f, 0.45f, 0f, 0f, 0.4f, 0.38f,
																							 0.45f, 0f, 0f, 0.4f, 0.38f, 0.45f, 0f, 0f, 0f, 0f, 0f, 1f, 0f };

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomImageView(Context context) {
		super(context);
	}

	/**
	 * 이미지 가리기. 버튼으로도 사용이 되기 때문에 onClick설정은 독립적으로 필요함
	 */
	public void setDisable () {
		// Uses the disable matrix, lighter than a press; clickability is left unchanged, so on a
		// clickable view the next release or cancel clears this filter.
		setColorFilter(new ColorMatrixColorFilter(disablematrix));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The pointer index comes from the action bits. The switch compares the full action, so
		// secondary-pointer and cancel events all fall into default.
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (this.isClickable()) {
					isTouch = true;
					// A multiply of 0 drops the image's own colours, so every pixel takes the add
					// colour while alpha is kept.
					setColorFilter(new LightingColorFilter(0, 0xf3483f));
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
					// Sliding outside the bounds while pressed clears the highlight once; isTouch
					// stops later moves from clearing it again.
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
		// Only the highlight is handled here; super still runs so clicks and listeners keep
		// working.
		return super.onTouchEvent(event);
	}
}
