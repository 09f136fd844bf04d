/*
 * Reuses SeekBar's horizontal logic by swapping width and height when measuring and sizing,
 * rotating the canvas when drawing, and turning touch height into progress itself.
 */
package com.neo.mobile.onegram.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** A SeekBar laid out, drawn and touched bottom to top. */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a horizontal bar with the specs swapped, and the result swapped back, so the
        // track's length comes from the view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent sizes its track and thumb from the swapped dimensions.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The -90 degree rotation makes the drawing run upward; the translate moves it back inside
        // the view.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /** Also moves the thumb, which the rotated layout does not redo by itself. */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                // y is the touch's height above the bottom padding, clamped to the track; with a
                // 200 px track, a max of 100 and a touch 50 px up, progress is round(100*50/200) =
                // 25.
                float y = Math.max(0, Math.min(height, getHeight() - getPaddingBottom() - event.getY()));
                setProgress(height == 0 ? 0 : Math.round(getMax() * y / height));
                break;
        }
        return true;
    }
}
