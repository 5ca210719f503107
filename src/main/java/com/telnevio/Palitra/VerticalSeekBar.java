/*
 * Makes a standard seek bar vertical. It lays the bar out and draws it with width and height
 * swapped and the canvas turned a quarter turn, and it maps touches to progress from the y
 * coordinate so that the top is the maximum. The superclass keeps working in its own horizontal
 * frame, so onMeasure, onSizeChanged and onDraw have to swap the same way.
 */
package com.telnevio.Palitra;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telnevio.coloring.AnalyticsTracker;
import com.telnevio.coloring.Logger;

public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Gives the superclass the swapped size so it lays its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The superclass measures with the specs swapped, and its result is swapped back so
            // the view comes out tall.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        try {
            // Rotating by -90 degrees about the origin moves the horizontal drawing above the
            // view; shifting by -height along the rotated x axis brings it back inside, with the
            // track's start at the bottom.
            c.rotate(-90);
            c.translate(-getHeight(), 0);

            super.onDraw(c);
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // A disabled bar returns false so the touch can go to other views; otherwise every
            // action is consumed.
            if (!isEnabled()) {
                return false;
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Progress counts from the bottom: with max 100 and height 400, y = 100 gives
                    // 100 - 25 = 75, and setProgress clamps values a drag outside the view
                    // produces. Calling onSizeChanged with the current size re-runs the superclass
                    // layout of track and thumb in the swapped frame.
                    setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
        return true;
    }
}
