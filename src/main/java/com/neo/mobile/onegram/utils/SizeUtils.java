package com.neo.mobile.onegram.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

/**
 * Display sizes, read once by initSizeUtils, and the scaling of the layout's design sizes, which
 * are given for a 1080 x 1920 px screen.
 */
public class SizeUtils {

    private static final float DESIGN_WIDTH = 1080f;
    private static final float DESIGN_HEIGHT = 1920f;

    private int displayWidth;
    private int displayHeight;

    private static class LazyHolder {
        private static final SizeUtils INSTANCE = new SizeUtils();
    }

    private SizeUtils() {
    }

    public static SizeUtils getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void initSizeUtils(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    /** The size for the activity's current orientation, without the system bars. */
    public int getDisplayWidthInRotate(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public int getDisplayHeightInRotate(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /** The whole screen, system bars included, in the current orientation. */
    public int getRealDisplayWidth(Activity act) {
        return getRealSize(act).x;
    }

    public int getRealDisplayHeight(Activity act) {
        return getRealSize(act).y;
    }

    private Point getRealSize(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    public int getChangeWidth(int designPx) {
        return Math.round(designPx * displayWidth / DESIGN_WIDTH);
    }

    public int getChangeHeight(int designPx) {
        return Math.round(designPx * displayHeight / DESIGN_HEIGHT);
    }

    /** Converts dp to px. */
    public int convertDpToPixels(int dp, Context ctx) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    /** The height that keeps the w:h ratio at the new width. */
    public int getRatioHeight(int w, int h, int newW) {
        return newW * h / w;
    }

    /** The width that keeps the w:h ratio at the new height. */
    public int getRatioWidth(int w, int h, int newH) {
        return newH * w / h;
    }
}
