/*
 * Draws one filled circle per page in a horizontal row, using the active paint for the circle at
 * mActivePage. Colours, radius, gap, page count and starting page come from XML attributes; only
 * the active page can be changed afterwards. onMeasure asks for just enough room for the row, and
 * onDraw centres the row when the view is wider.
 */
package com.syvozo.gmobile.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syvozo.gmobile.R;

/**
 * Custom view that represents page control.
 * It shows active page and number of pages, with optional distance between pages.
 */
public class PageControlView extends View {

    private int mNumberOfPages;
    private int mActivePage;
    private float mRadius;
    private float mDistance;
    private Paint mPaint;
    private Paint mActivePaint;

    public PageControlView(Context context) {
        super(context);
        init(null, 0);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PageControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * The index is not checked; a value outside 0 to page count minus one leaves every dot in the
     * normal paint.
     */
    public void setActivePage(int activePage) {
        mActivePage = activePage;
        invalidate();
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PageControlView);
        int color = a.getColor(R.styleable.PageControlView_pagerControlColor, Color.BLACK);
        int activeColor = a.getColor(R.styleable.PageControlView_pagerControlActiveColor,
                Color.BLACK);
        mRadius = a.getDimension(R.styleable.PageControlView_pagerControlRadius, 1);
        mDistance = a.getDimension(R.styleable.PageControlView_pagerControlDistance, 4);
        mNumberOfPages = a.getInteger(R.styleable.PageControlView_pagerControlPages, 0);
        mActivePage = a.getInteger(R.styleable.PageControlView_pagerControlActivePage, 0);

        // Set up paints from attributes
        mActivePaint = new Paint();
        mActivePaint.setColor(activeColor);
        mActivePaint.setStyle(Paint.Style.FILL);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float circleX = mRadius;
        // Extra width beyond the row's own width is split evenly on both sides; when the view is
        // narrower the row starts at the left edge.
        int diff = getWidth() - getDesiredWidth();
        if (diff > 0) {
            circleX += (float) (diff / 2);
        }

        for (int i = 0; i < mNumberOfPages; i++) {
            Paint paint = i == mActivePage ? mActivePaint : mPaint;
            // The centre y is the radius, so dots are aligned to the top whatever the view's
            // height.
            canvas.drawCircle(circleX, mRadius, mRadius, paint);
            circleX += mRadius * 2 + mDistance;
        }
    }

    int getDesiredHeight() {
        return (int) (mRadius * 2);
    }

    int getDesiredWidth() {
        // Page count circles plus one gap between each pair. Example: radius 5, distance 4, 3
        // pages gives 10 * 3 + 4 * 2 = 38.
        return (int) (mRadius * 2 * mNumberOfPages + mDistance * (mNumberOfPages - 1));
    }

    /**
     * The desired size is the dots' own size; EXACTLY uses the parent's size, AT_MOST caps the
     * desired size, and any other mode uses the desired size unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getDesiredWidth();
        int desiredHeight = getDesiredHeight();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            // Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }
}
