/*
 * Turns AppCompatSeekBar into a vertical bar: measuring and size changes are done with width and
 * height swapped, the canvas is rotated 90 degrees before drawing, and touches are mapped to
 * progress from the vertical position. The change listener is kept here, not passed to the
 * superclass, so its callbacks come only from onTouchEvent and setProgressAndThumb.
 */
package com.garretia.wms_webcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar{

    private SeekBar.OnSeekBarChangeListener onChangeListener;
    private int i_lastProgress = 0;

    public VerticalSeekBar(Context context) {
        super(context);
    }
    public VerticalSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }
    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the sizes swapped so the superclass lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs swapped, then swaps the result, so the bar's
        // length becomes the view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating by 90 degrees and shifting by the width draws the horizontal bar top to bottom
        // inside the view, with progress growing downwards.
        canvas.rotate(90);
        canvas.translate(0, -getWidth());
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.onChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isEnabled()) {
            return false;
        }

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onChangeListener.onStartTrackingTouch(this);
                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(event);

                // Maps the touch height to progress. Example: max 100, height 400, touch at y 100
                // gives 25; touches above the top or below the bottom are clamped to 0 or max.
                int i_progress = (int)(getMax() * event.getY() / getHeight());

                if(i_progress < 0) {
                    i_progress = 0;
                }

                if(i_progress > getMax()) {
                    i_progress = getMax();
                }

                setProgress(i_progress);
                // The listener is called only when the value differs from the last one reported,
                // so moves within the same step send nothing.
                if(i_progress != i_lastProgress) {
                    i_lastProgress = i_progress;
                    onChangeListener.onProgressChanged(this, i_progress, true);
                }
                // Re-running the swapped size update repositions the thumb for the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);

                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_UP:
                onChangeListener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                onChangeListener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                break;
        }
        return true;
    }

    /**
     * Sets progress from code, repositions the thumb and reports the value to the listener only
     * when it differs from the last one reported, with fromUser passed as true.
     */
    synchronized public void setProgressAndThumb(int i_progress) {
        setProgress(i_progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (i_progress != i_lastProgress) {
            i_lastProgress = i_progress;
            onChangeListener.onProgressChanged(this, i_progress, true);
        }
    }
}
