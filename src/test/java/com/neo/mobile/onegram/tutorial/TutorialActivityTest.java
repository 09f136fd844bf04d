/*
 * Drives the tutorial screen through AppDriver under Robolectric and checks its page count, its
 * indicator dots, when the start button and ripple show, and the two ways out of it. A fresh
 * driver is built before each test. The first-run path ends in FinderActivity with the
 * "canTutorialView" preference reading false. The path opened with the "helpClick" extra only
 * closes and leaves that preference not false.
 */
package com.neo.mobile.onegram.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.neo.mobile.onegram.AppDriver;
import com.neo.mobile.onegram.StandIns;
import com.neo.mobile.onegram.activity.FinderActivity;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.skyfishjy.library.RippleBackground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: the how-to slides, on the first run and from Settings. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private AppDriver driver;

    @Before
    public void setUp() {
        StandIns.setUp();
        driver = new AppDriver();
    }

    @Test
    public void sixPagesAndOnlyTheLastStartsTheFinder() {
        driver.start(new Intent(driver.app, TutorialActivity.class));
        ViewPager pager = (ViewPager) driver.view("tutorial_pager");
        View start = driver.top().findViewById(com.neo.mobile.onegram.R.id.tutorial_start);
        RippleBackground ripple = (RippleBackground) driver.view("content");
        // Six adapter pages match six indicator children, and the start button is hidden on the
        // first page.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, ((ViewGroup) driver.view("tutorial_indicator")).getChildCount());
        assertFalse(start.isShown());

        // Index 5 is the last of the six pages; the 400 passed to run gives the page change time
        // to show the button and start its animation and the ripple.
        pager.setCurrentItem(5);
        driver.run(400);
        assertTrue(start.isShown());
        assertNotNull(start.getAnimation());
        assertTrue(ripple.isRippleAnimationRunning());

        // Moving back to index 4 must hide the button and stop the ripple again, so only the last
        // page shows them.
        pager.setCurrentItem(4);
        driver.run(100);
        assertFalse(start.isShown());
        assertFalse(ripple.isRippleAnimationRunning());

        pager.setCurrentItem(5);
        driver.click("tutorial_start");
        // The preference reads false even though the default asked for is true, so it was written;
        // one stack entry topped by FinderActivity means the tutorial is gone.
        assertFalse(PreferenceValue.getBooleanType(driver.app, "canTutorialView", true));
        assertTrue(driver.top() instanceof FinderActivity);
        assertEquals(1, driver.stack.size());
    }

    @Test
    public void fromSettingsCloseJustCloses() {
        driver.start(new Intent(driver.app, TutorialActivity.class).putExtra("helpClick", true));
        driver.click("tutorial_close");
        assertNull(driver.top());
        // Reading true with a true default shows the close did not set the preference to false.
        assertTrue(PreferenceValue.getBooleanType(driver.app, "canTutorialView", true));
    }
}
