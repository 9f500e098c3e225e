/*
 * Draws a row of filled circles along the longer side of the view, centred on the shorter side,
 * with colour, radius and gap from XML attributes. When width equals height the dots run
 * vertically.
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
 * Class that represents view for drawing dots.
 */
public class DotsView extends View {

    private float mRadius;
    private Paint mPaint;
    private float mDistance;

    public DotsView(Context context) {
        super(context);
        init(null, 0);
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DotsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DotsView);
        int color = a.getColor(R.styleable.DotsView_dotsColor, Color.BLACK);
        mRadius = a.getDimension(R.styleable.DotsView_dotsRadius, 1);
        mDistance = a.getDimension(R.styleable.DotsView_dotsGap, 4);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Radius and gap are cut to whole pixels before the layout is computed.
        float r = (int) mRadius;
        float d = (int) mDistance;

        boolean horizontal = width > height;

        float size = Math.max(width, height);
        float diameter = r * 2 + d;
        // n dots need n * diameter - d pixels, hence size + d. Example: size 100, r 2, d 4 gives
        // diameter 8 and n = 104 / 8 = 13, filling exactly 100.
        int n = (int) ((size + d) / diameter);

        float remain = size - (n * diameter - d);
        // The first centre sits half the leftover space plus one radius from the start, which
        // centres the run; in the example remain is 0 and p is 2.
        float p = (float) (Math.floor(remain / 2f) + r);

        for (int i = 0; i < n; i++) {
            if (horizontal) {
                canvas.drawCircle(p, height / 2, r, mPaint);
            } else {
                canvas.drawCircle(width / 2, p, r, mPaint);
            }

            p += diameter;
        }
    }
}
