package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the swipe-to-reveal row layout of the "swipe" library, which no registry reachable
 * here serves. It does not swipe: it lays its children out side by side, so a row's hidden
 * action (such as a delete button) stays in view and reachable by a tap.
 */
public class SwipeLayout extends LinearLayout {

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
