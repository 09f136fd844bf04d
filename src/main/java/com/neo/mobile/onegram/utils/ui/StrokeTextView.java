/*
 * Text view that can outline its text: with stroke on, onDraw paints the text once as a STROKE in
 * strokeColor and strokeWidth, then restores FILL and the saved colours and paints it again on
 * top.
 */
package com.neo.mobile.onegram.utils.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.neo.mobile.onegram.R;

public class StrokeTextView extends TextView {

    private int strokeColor;

    private float strokeWidth;
    private boolean stroke = false;

    /**
     * Without attributes, stroke stays false, so this view draws like a plain TextView.
     */
    public StrokeTextView(Context context) {
        super(context);
        strokeWidth = 0;
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 0;
        initView(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokeWidth = 0;
        initView(context, attrs);
    }


    private void initView(Context context, AttributeSet attrs) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        // Defaults are stroke on, width 2 and black.
        stroke = array.getBoolean(R.styleable.StrokeTextView_textStroke, true);
        strokeWidth = array.getFloat(R.styleable.StrokeTextView_textStrokeWidth, 2);
        strokeColor = array.getColor(R.styleable.StrokeTextView_textStrokeColor, Color.BLACK);
        array.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stroke) {
            // Saved before setTextColor(int) replaces the whole colour list, including any pressed
            // or disabled colours; restoring it keeps the fill pass in the normal colours.
            ColorStateList states = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            setTextColor(strokeColor);
            super.onDraw(canvas);

            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(states);
        }

        // This always runs, so with stroke off only this single normal draw happens.
        super.onDraw(canvas);
    }
}
