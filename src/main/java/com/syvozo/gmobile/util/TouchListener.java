/*
 * Passes every touch event to a GestureDetector whose listener calls clicked() on a single tap up,
 * and reports the detector's answer as whether the touch was consumed.
 */
package com.syvozo.gmobile.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a single tap on its view into a call to clicked().
 */
public abstract class TouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public TouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector consume it, so the view keeps getting
                // the rest of the gesture and the tap-up can be seen.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                clicked();
                return true;
            }
        });
    }

    public abstract void clicked();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
