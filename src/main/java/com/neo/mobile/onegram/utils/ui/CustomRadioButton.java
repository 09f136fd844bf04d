/*
 * Radio button that draws chk_on or chk_off at its left and switches its text between an on colour
 * and an off colour as its checked state changes. The constructors that take attributes read both
 * colours from CustomChkBox attributes, while the plain constructor uses the fixed resource
 * colours. Either path installs an OnCheckedChangeListener that reapplies the image and the colour
 * on each change. A listener set later from outside replaces it, and then the image and colour no
 * longer follow the state.
 */
package com.neo.mobile.onegram.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.utils.SizeUtils;

public class CustomRadioButton extends RadioButton {
    /**
     * These styleable indices are passed to TypedArray.getColor in init; they are public and not
     * final, so reassigning them changes which attribute later views read.
     */
    public static int TEXT_ON_COLOR = R.styleable.CustomChkBox_textOnColor;
    public static int TEXT_OFF_COLOR = R.styleable.CustomChkBox_textOffColor;

    /**
     * Only the plain constructor uses this, so the image starts as chk_off whatever the state, and
     * the two colours are always R.color.f3483f and R.color.black333.
     */
    private void init(final Context ctx) {
        setCheckImage(ctx, false);
        setTextColor(isSelected());

        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTextColor(isChecked);
                setCheckImage(ctx, isChecked);
            }
        });
    }

    private void init(final Context ctx,final AttributeSet attrs){

        // The two colours are read once and the array is recycled; the listener keeps the colours.
        // The first image and colour follow the checked state the layout gave before the listener.
        // Unset attributes fall back to the resource colours.
        TypedArray array = ctx.obtainStyledAttributes(attrs, R.styleable.CustomChkBox);
        final int onColor = array.getColor(TEXT_ON_COLOR, getResources().getColor(R.color.f3483f));
        final int offColor = array.getColor(TEXT_OFF_COLOR, getResources().getColor(R.color.black333));
        array.recycle();
        setCheckImage(ctx, isChecked());
        setTextColor(onColor, offColor, isChecked());

        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTextColor(onColor, offColor, isChecked);
                setCheckImage(ctx, isChecked);
            }
        });
    }

    private void setTextColor(int onColor, int offColor, boolean checked) {
        if (checked) {
            setTextColor(onColor);
        } else {
            setTextColor(offColor);
        }
    }
    private void setTextColor(boolean checked) {
        setTextColor(getResources().getColor(R.color.f3483f), getResources().getColor(R.color.black333), checked);
    }

    /**
     * ctx is used only for the 10 dp conversion; the drawable goes in the left slot and the other
     * three slots are cleared.
     */
    private void setCheckImage(Context ctx, boolean isCheck) {
        if (isCheck) {
            setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.chk_on),
                    null, null, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.chk_off),
                    null, null, null);
        }
        setCompoundDrawablePadding(SizeUtils.getInstance().convertDpToPixels(10, ctx));
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public CustomRadioButton(Context context) {
        super(context);
        init(context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }
}
