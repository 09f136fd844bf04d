/*
 * Subclasses ViewPager without changing its behaviour; the two constructors cover creating it in
 * code and inflating it from XML layouts.
 */
package com.neo.mobile.onegram.utils.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The app's ViewPager, used from layouts. */
public class CustomPager extends ViewPager {

    public CustomPager(Context context) {
        super(context);
    }

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
