package com.syvozo.gmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsSlidesThenLogin() {
        Activity proxy = Robolectric.buildActivity(ProxyActivity.class).setup().get();
        Activity slides = TestHost.followStartedActivity(proxy);
        assertTrue(slides instanceof InstructionActivity);
        Button enter = slides.findViewById(R.id.enter_btn);
        assertEquals(slides.getString(R.string.instruction_enter), enter.getText().toString());
        enter.performClick();
        assertTrue(TestHost.followStartedActivity(slides) instanceof LoginActivity);

        Activity secondStart = Robolectric.buildActivity(ProxyActivity.class).setup().get();
        assertTrue(TestHost.followStartedActivity(secondStart) instanceof LoginActivity);
    }
}
