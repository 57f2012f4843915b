/*
 * A touch-driven dial that keeps one progress value and redraws from it. The touch handler turns
 * the finger's angle into progress through setProgress, which clamps the value and asks for a
 * redraw. onDraw then sweeps the coloured arc over the grey ring. The optional listener is told
 * start, change and stop in the order the touch events arrive, and changes made from code are
 * never reported to it.
 */
package com.music.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round knob for the bass, virtualizer and loudness strengths: a circular track with an arc for
 * the progress, 0 to 1000, set by the angle of a touch around the centre, clockwise from the top.
 */
public class CircularSeekBar extends View {
    /**
     * The full circle equals MAX, and both the drawing and the touch mapping divide by it, so 250
     * is a quarter turn.
     */
    static final int MAX = 1000;

    /** Told when a touch starts, for each progress it sets, and when it ends. */
    public interface OnCircularSeekBarChangeListener {
        void onStopTrackingTouch(CircularSeekBar circularSeekBar);

        void onStartTrackingTouch(CircularSeekBar circularSeekBar);

        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * setProgress clamps this to 0..MAX; onDraw reads it on every redraw.
     */
    int progress;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Eight density-independent pixels become real pixels, for example 16 at density 2. Both
        // paints share this width so the arc exactly covers the ring.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.GRAY);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setCircleProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        // Values out of range are clamped, so 1200 gives 1000 and -5 gives 0. No listener is
        // called here.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by a stroke width so the thick stroke, drawn centred on the oval's
        // edge, stays inside the view. A 200x300 view with a 16 px stroke gives a 168 px square
        // offset by (16, 66).
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        arcBounds.set(0, 0, size, size);
        arcBounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.drawOval(arcBounds, trackPaint);
        // The arc starts at -90 degrees, which is twelve o'clock, and sweeps clockwise. Progress
        // 250 sweeps 90 degrees.
        canvas.drawArc(arcBounds, -90, 360f * progress / MAX, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so a disabled knob ignores the gesture and
        // its progress stays put.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through: the touch point itself sets the progress
            case MotionEvent.ACTION_MOVE:
                // The x offset comes first and y is inverted because screen y grows downward, so
                // the angle is measured clockwise from the top. A touch at the right edge gives
                // 90, and one at the left edge gives -90.
                double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
                // Adding 360 and taking the remainder maps -90 to 270, then the scale gives 750.
                // 90 degrees gives 250, and 359.9 rounds to 1000.
                setProgress((int) Math.round((angle + 360) % 360 * MAX / 360));
                // The listener gets the clamped value with fromUser true, even when the value did
                // not change.
                if (listener != null) listener.onProgressChanged(this, progress, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        // Consuming every event while enabled is what keeps the MOVE, UP and CANCEL events of the
        // gesture coming to this view.
        return true;
    }
}
