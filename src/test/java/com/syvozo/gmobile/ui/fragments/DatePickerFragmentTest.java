/*
 * Checks that DatePickerFragment keeps a chosen date and time within the minimum and maximum
 * passed in its arguments. The select helper shows the picker with a current, minimum and maximum
 * time. It then sets the date and time pickers, taps the positive button and returns the value the
 * listener receives.
 */
package com.syvozo.gmobile.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DatePickerFragmentTest {

    /**
     * Both bounds carry seconds, so a clamped result equals the bound exactly rather than any
     * value a minute-based picker could produce.
     */
    private static final long MIN = at(10, 8, 15, 30), MAX = at(12, 12, 30, 45);

    @Test
    public void choiceIsClampedToTheBounds() {
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 10 March at 06:00 is before MIN (08:15:30 that day), so MIN comes back unchanged.
        assertEquals(MIN, select(host, 10, 6, 0));
        // 12 March at 18:00 is after MAX (12:30:45), so MAX comes back.
        assertEquals(MAX, select(host, 12, 18, 0));
        // 11 March at 10:05 lies inside the bounds; the result is compared after truncating it to
        // the whole minute.
        assertEquals(at(11, 10, 5, 0), select(host, 11, 10, 5) / 60000 * 60000);
    }

    /** Shows the picker bounded by MIN and MAX, sets the day of March 2026 and the time, taps Select. */
    private static long select(LoginActivity host, int day, int hour, int minute) {
        DatePickerFragment picker = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong(DatePickerFragment.DATE_CURRENT, at(11, 9, 0, 0));
        args.putLong(DatePickerFragment.DATE_MIN, MIN);
        args.putLong(DatePickerFragment.DATE_MAX, MAX);
        picker.setArguments(args);
        long[] chosen = new long[1];
        // The lambda cannot assign a local variable, so it writes into a one-element array.
        picker.setListener(time -> chosen[0] = time);
        picker.show(host.getSupportFragmentManager(), "DateTimeSelect");
        // Running the main looper commits the show transaction, so the dialog exists before
        // getLatestDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2026, Calendar.MARCH, day);
        TimePicker time = dialog.findViewById(R.id.time_picker);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click, so the listener has fired before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        return chosen[0];
    }

    private static long at(int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes milliseconds and every other field, so at always gives the same instant
        // for the same arguments.
        c.clear();
        c.set(2026, Calendar.MARCH, day, hour, minute, second);
        return c.getTimeInMillis();
    }
}
