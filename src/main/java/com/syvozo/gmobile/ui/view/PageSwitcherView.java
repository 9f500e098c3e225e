/*
 * A two-tab switch: a horizontal LinearLayout that inflates a left and a right TextView and paints
 * two tab shapes behind them, joined in the middle by an S-shaped curve. selectedPage decides
 * which shape and text get the active colours. A touch that starts and ends on the other tab's
 * text flips the page through setSelectedPage, which redraws and notifies the listener. The
 * attribute constructor also reads both labels and the starting page from XML.
 */
package com.syvozo.gmobile.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvozo.gmobile.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PageSwitcherView extends LinearLayout {

    public static final int PAGE_LEFT = 0;
    public static final int PAGE_RIGHT = 1;

    Paint inactiveTabPaint;
    Paint activeTabPaint;
    /**
     * Starts on the left page unless the XML attribute says otherwise.
     */
    int selectedPage = PAGE_LEFT;
    TextView leftTextView;
    TextView rightTextView;
    OnPageChangeListener onPageChangeListener;

    /**
     * This constructor reads no attributes, so labels and page must be set through the setters.
     */
    public PageSwitcherView(Context context) {
        super(context);
        init(context);
    }

    public PageSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run first because it creates the text views used below.
        init(context);

        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attrs,
                R.styleable.PageSwitcherView,
                0, 0);
        String leftText = a.getString(R.styleable.PageSwitcherView_pageSwitcherLeftText);
        String rightText = a.getString(R.styleable.PageSwitcherView_pageSwitcherRightText);
        // The value is not checked against PAGE_LEFT and PAGE_RIGHT; onDraw treats anything other
        // than PAGE_LEFT as the right page.
        int startWith = a.getInt(R.styleable.PageSwitcherView_pageSwitcherStartPage, PAGE_LEFT);

        //Initialize text views from attributes
        leftTextView.setText(leftText);
        rightTextView.setText(rightText);

        // Assigned directly rather than through setSelectedPage, so no listener is told about the
        // starting page.
        selectedPage = startWith;

        //Do this call at the end of all initialization
        a.recycle();
    }

    public
    @Page
    int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(@Page int selectedPage) {
        // Selecting the page already shown does nothing, so the listener only hears real changes.
        if (selectedPage == this.selectedPage) return;
        this.selectedPage = selectedPage;
        invalidate();

        // The listener receives every change, whether it came from a touch or from code.
        OnPageChangeListener listener = onPageChangeListener;
        if (listener != null) {
            listener.onPageChange(selectedPage);
        }
    }

    public void setLeftPageText(String text) {
        leftTextView.setText(text);
    }

    public void setRightPageText(String text) {
        rightTextView.setText(text);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    /**
     * Source retention means lint checks the values, but nothing enforces them at runtime.
     */
    @IntDef({PAGE_LEFT, PAGE_RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Page {
    }

    void init(Context context) {
        //Do not exclude view from drawing
        setWillNotDraw(false);

        setOrientation(LinearLayout.HORIZONTAL);

        activeTabPaint = new Paint();
        activeTabPaint.setColor(ContextCompat.getColor(context, R.color.pageSwitcherActivePage));
        activeTabPaint.setStyle(Paint.Style.FILL);
        activeTabPaint.setAntiAlias(true);

        inactiveTabPaint = new Paint();
        inactiveTabPaint.setColor(ContextCompat.getColor(context, R.color.pageSwitcherInactivePage));
        inactiveTabPaint.setStyle(Paint.Style.FILL);
        inactiveTabPaint.setAntiAlias(true);

        // Adds the layout's children to this view, so the two lookups below must come after it.
        inflate(context, R.layout.page_switcher_view_content, this);

        leftTextView = (TextView) findViewById(R.id.page_left);
        rightTextView = (TextView) findViewById(R.id.page_right);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Do not call super method because our view is entirely drawn by this method

        int width = getWidth();
        // widthOffset is how far the middle curve reaches either side of the centre. Example:
        // width 200, offset 20: the left tab's top edge ends at x 80 and the curve reaches x 120
        // at the bottom.
        int widthOffset = getResources().getDimensionPixelSize(R.dimen.pager_width);
        int height = getHeight();

        int curveControlOffset = width / 2;

        //Build left tab contour
        Path leftTab = new Path();
        leftTab.moveTo(0, 0);
        leftTab.lineTo(curveControlOffset - widthOffset, 0);
        leftTab.cubicTo(curveControlOffset, 0, curveControlOffset, height, curveControlOffset + widthOffset, height);
        leftTab.lineTo(0, height);
        leftTab.close();

        // Scaling x by -1 and moving by width maps x to width - x, giving the mirror-image right
        // tab. In the example it runs from x 120 at the top to x 80 at the bottom, so the two
        // shapes overlap in the middle.
        Path rightTab = new Path(leftTab);

        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        matrix.postTranslate(width, 0);
        rightTab.transform(matrix);

        // The active tab is drawn second so it covers the overlap between the shapes.
        if (selectedPage == PAGE_LEFT) {
            canvas.drawPath(rightTab, inactiveTabPaint);
            canvas.drawPath(leftTab, activeTabPaint);

            leftTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.pageSwitcherActivePageText));
            rightTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.pageSwitcherInactivePageText));
        } else {
            canvas.drawPath(leftTab, inactiveTabPaint);
            canvas.drawPath(rightTab, activeTabPaint);

            rightTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.pageSwitcherActivePageText));
            leftTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.pageSwitcherInactivePageText));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch consumes no touches.
        if (!isEnabled()) {
            return false;
        }

        switch (MotionEventCompat.getActionMasked(event)) {
            // The press is claimed only when it lands on the other page's label; returning false
            // drops the rest of the gesture, so ACTION_UP only arrives for presses that began
            // there.
            case MotionEvent.ACTION_DOWN: {
                Rect otherPageArea = new Rect();
                if (selectedPage == PAGE_LEFT) {
                    rightTextView.getHitRect(otherPageArea);
                } else {
                    leftTextView.getHitRect(otherPageArea);
                }
                return otherPageArea.contains((int) event.getX(), (int) event.getY());
            }

            case MotionEvent.ACTION_UP: {
                Rect otherPageArea = new Rect();
                if (selectedPage == PAGE_LEFT) {
                    rightTextView.getHitRect(otherPageArea);
                } else {
                    leftTextView.getHitRect(otherPageArea);
                }
                // Lifting inside the other label switches pages; a finger that slid off it
                // switches nothing.
                if (otherPageArea.contains((int) event.getX(), (int) event.getY())) {
                    if (selectedPage == PAGE_LEFT) {
                        setSelectedPage(PAGE_RIGHT);
                    } else {
                        setSelectedPage(PAGE_LEFT);
                    }

                    invalidate();
                    return true;
                }

                return false;
            }

            default:
                // Moves, cancels and other actions get the LinearLayout's default handling.
                return super.onTouchEvent(event);
        }
    }

    public interface OnPageChangeListener {
        void onPageChange(@Page int page);
    }
}
