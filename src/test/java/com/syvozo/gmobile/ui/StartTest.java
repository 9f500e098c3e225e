/*
 * Checks the start path: on a first launch ProxyActivity opens the instruction slides, whose right
 * and left buttons move the pager and the page dots together, and the enter button opens login. A
 * second launch of ProxyActivity, with no reset in between, must go straight to login.
 */
package com.syvozo.gmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.ui.view.PageControlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        TestHost.reset();
    }

    @Test
    public void firstStartShowsSlidesThenLoginAndLaterStartsOpenLogin() {
        Activity slides = TestHost.followStartedActivity(TestHost.launch(ProxyActivity.class, null));
        assertTrue(slides instanceof InstructionActivity);
        ViewPager pager = slides.findViewById(R.id.pager);
        PageControlView dots = slides.findViewById(R.id.page_control_view);

        // Seven clicks from page 0 stop at page 6, the last one, where the right button is
        // disabled; the extra click must not move past it.
        for (int i = 0; i < 7; i++) {
            slides.findViewById(R.id.right_btn).performClick();
        }
        assertEquals(6, pager.getCurrentItem());
        // The dots keep their active page in a private field, so it is read by reflection.
        assertEquals(6, (int) ReflectionHelpers.getField(dots, "mActivePage"));
        assertFalse(slides.findViewById(R.id.right_btn).isEnabled());
        slides.findViewById(R.id.left_btn).performClick();
        assertEquals(5, pager.getCurrentItem());
        assertEquals(5, (int) ReflectionHelpers.getField(dots, "mActivePage"));

        Button enter = slides.findViewById(R.id.enter_btn);
        assertEquals(slides.getString(R.string.instruction_enter), enter.getText().toString());
        enter.performClick();
        assertTrue(TestHost.followStartedActivity(slides) instanceof LoginActivity);

        // The first run leaves state behind, so this launch skips the slides.
        assertTrue(TestHost.followStartedActivity(TestHost.launch(ProxyActivity.class, null)) instanceof LoginActivity);
    }
}
