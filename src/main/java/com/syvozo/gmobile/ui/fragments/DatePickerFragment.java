/*
 * Shows a dialog with a date picker and a time picker, and returns one instant in epoch
 * milliseconds to a listener. Callers pass the start value and optional bounds as arguments.
 * onCreateDialog applies them to the pickers. The Select button's onClick joins the chosen date
 * and time, clamps the result to the bounds and calls the listener.
 */
package com.syvozo.gmobile.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.syvozo.gmobile.R;

import java.util.Calendar;

public class DatePickerFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Filled from the arguments in onCreateDialog, where -1 marks a value the caller did not give.
     */
    long currentDate;
    long maxDate;
    long minDate;
    private OnDateTimeSelectedListener listener;

    public static final String DATE_MAX = "date_max";
    public static final String DATE_CURRENT = "date_current";
    public static final String DATE_MIN = "date_min";

    public interface OnDateTimeSelectedListener{
        void onDateTimeSelected(long time);
    }

    /**
     * Must be set before Select is pressed; with no listener the choice is dropped.
     */
    public void setListener(OnDateTimeSelectedListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.date_time_picker ,null);
        DatePicker datePicker = (DatePicker) v.findViewById(R.id.date_picker);
        TimePicker timePicker = (TimePicker) v.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        Bundle args = getArguments();

        if(args != null){
            currentDate = args.getLong(DATE_CURRENT, -1);
            maxDate = args.getLong(DATE_MAX, -1);
            minDate = args.getLong(DATE_MIN, -1);
            Calendar c = Calendar.getInstance();

            // The minimum is set before the date moves and the maximum after it.
            if (minDate != -1) {
                datePicker.setMinDate(minDate);
            }
            if( currentDate != -1){
                c.setTimeInMillis(currentDate);
                datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
            if (maxDate != -1) {
                datePicker.setMaxDate(maxDate);
            }
            // c holds currentDate when given and the present otherwise, so the time picker opens
            // on that hour and minute. setHour and setMinute exist from API 23, and older versions
            // use the older setters.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(c.get(Calendar.MINUTE));
            }else{
                timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
            }
        }

        builder.setView(v)
        // Add action buttons
        .setPositiveButton("Select", this)
               .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Calendar c = Calendar.getInstance();
        DatePicker datePicker = (DatePicker) getDialog().findViewById(R.id.date_picker);
        TimePicker timePicker = (TimePicker) getDialog().findViewById(R.id.time_picker);
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();
        int hour, minute;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        }else{
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }
        // Seconds and milliseconds stay as Calendar.getInstance set them, so the result is not a
        // whole minute.
        c.set(year, month, day, hour, minute);
        long res = c.getTimeInMillis();
        // Because of the else-if, at most one bound is applied. With minDate at 10:00 the same
        // day, a pick of 09:30 returns 10:00.
        if (minDate != -1 && res < minDate)
            res = minDate;
        else if (maxDate != -1 && res > maxDate)
            res = maxDate;
        if(listener!= null)
            listener.onDateTimeSelected(res);
    }

}
