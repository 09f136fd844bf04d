/*
 * Robolectric checks of shared helpers: CommonUtils' MIME lookup and relative-age text,
 * CustomRadioButton's look when it is checked from XML, and ProgressDialogUtils showing a loading
 * dialog on a new activity after the previous one was destroyed, then hiding it.
 */
package com.neo.mobile.onegram.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.utils.ui.CustomRadioButton;
import com.neo.mobile.onegram.utils.ui.ProgressDialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** The shared helpers whose callers have no test of their own for these inputs. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void mimeTypeOfANameWithoutDotAndTheAgeOfAMonth() {
        // A file name with no extension must give null rather than a guessed type.
        assertNull(CommonUtils.getMimeType("/sdcard/Music/README"));

        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        // The timestamp has no zone mark, so the expected one-month age holds only if
        // getCreateDateString reads it as UTC.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // In January a month back is last year.
        int unit = c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? R.string.str_month : R.string.str_year;
        // The expected text is the count, then the unit with no space before it, then a space and
        // the "ago" word.
        assertEquals("1" + ctx.getString(unit) + " " + ctx.getString(R.string.str_ago), CommonUtils.getCreateDateString(ctx, f.format(c.getTime())));
    }

    @Test
    public void radioButtonCheckedInTheLayoutShowsTheCheckedLook() {
        // The checked state comes only from the attribute set, as it would from a layout, and
        // setChecked is never called.
        CustomRadioButton b = new CustomRadioButton(ctx, Robolectric.buildAttributeSet().addAttribute(android.R.attr.checked, "true").build());
        // Index 0 is the left compound drawable, and Robolectric records which resource it was
        // made from.
        assertEquals(R.drawable.chk_on, shadowOf(b.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(ctx.getResources().getColor(R.color.f3483f), b.getCurrentTextColor());
    }

    @Test
    public void loadingShowsOverTheNextActivityAfterTheFirstClosed() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // The first dialog is left showing while its activity finishes and is destroyed, so the
        // helper must not reuse it on the next call.
        ProgressDialogUtils.showLoading(first.get());
        first.get().finish();
        first.pause().stop().destroy();

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialogUtils.showLoading(second);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The dialog's context wraps the activity it was built on, so its base context shows that
        // the new dialog belongs to the second activity.
        assertSame(second, ((ContextWrapper) loading.getContext()).getBaseContext());
        ProgressDialogUtils.hideLoading();
        assertFalse(loading.isShowing());
    }
}
