/*
 * Draws a two-thumb range picker for a clip and turns touches into thumb values. A down touch
 * picks the nearer thumb. Each move maps x to a value, clamps it against the other thumb and the
 * track ends, tells the listener and redraws. Up or cancel ends the drag. xOf and valueAt map
 * between values and pixels, with half a thumb of inset at each end.
 */
package com.solrorel.recorder.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A track from 0 to the max value with two thumbs that mark the part to cut, and a mark for the
 * play position. The left thumb never passes the right one.
 */
public class VideoSliceSeekBar extends View {

    public static final int THUMB_NONE = 0;
    public static final int THUMB_LEFT = 1;
    public static final int THUMB_RIGHT = 2;

    /** The thumb being dragged: THUMB_LEFT, THUMB_RIGHT, or THUMB_NONE between drags. */
    public static int selectedThumb = THUMB_NONE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private int maxValue = 100;
    private int leftValue = 0;
    private int rightValue = 100;
    /** The play position, or -1 while nothing plays. */
    private int playProgress = -1;
    private SeekBarChangeListener listener;

    public interface SeekBarChangeListener {
        void onSeekBarValueChanged(int leftValue, int rightValue);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 density-independent pixels in screen pixels, for example 24 px on a density-2 screen.
        thumbWidth = 12 * getResources().getDisplayMetrics().density;
    }

    /** Sets the track's end and puts the thumbs at both ends. */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        leftValue = 0;
        rightValue = maxValue;
        invalidate();
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void updatePlayProgress(int progress) {
        playProgress = progress;
        invalidate();
    }

    public void stopPlayProgress() {
        playProgress = -1;
        invalidate();
    }

    /**
     * Thumb centres run from half a thumb to width minus half a thumb. The floor of 1 keeps
     * valueAt from dividing by zero before the view is laid out.
     */
    private float trackLength() {
        return Math.max(1, getWidth() - thumbWidth);
    }

    /**
     * Example: a width of 212 px and a 12 px thumb give a track of 200, so value 50 of 100 sits at
     * 6 + 200 * 50 / 100 = 106.
     */
    private float xOf(int value) {
        return thumbWidth / 2 + trackLength() * value / maxValue;
    }

    private int valueAt(float x) {
        // Inverse of xOf, rounded: x = 106 on that bar gives (106 - 6) * 100 / 200 = 50. A touch
        // past either end gives a value below 0 or above maxValue, which ACTION_MOVE clamps.
        return Math.round((x - thumbWidth / 2) * maxValue / trackLength());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            float left = Math.abs(x - xOf(leftValue));
            float right = Math.abs(x - xOf(rightValue));
            // The nearer thumb within reach is taken; where both stand together, the side touched.
            if (Math.min(left, right) > thumbWidth * 2) {
                selectedThumb = THUMB_NONE;
                // Returning false on ACTION_DOWN means the view gets no further events of this
                // gesture, so a missed touch never reaches the move branch.
                return false;
            }
            // With both thumbs at 40 the distances are equal. A touch left of them drags the left
            // thumb toward 0 and any other touch drags the right one toward the end, so stacked
            // thumbs can still be pulled apart.
            if (left < right || (left == right && x < xOf(leftValue))) {
                selectedThumb = THUMB_LEFT;
            } else {
                selectedThumb = THUMB_RIGHT;
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            int value = valueAt(x);
            if (selectedThumb == THUMB_LEFT) {
                // Clamped to 0..rightValue, so the left thumb can meet the right one but never
                // pass it.
                leftValue = Math.max(0, Math.min(value, rightValue));
            } else if (selectedThumb == THUMB_RIGHT) {
                rightValue = Math.min(maxValue, Math.max(value, leftValue));
            } else {
                return false;
            }
            if (listener != null) {
                listener.onSeekBarValueChanged(leftValue, rightValue);
            }
            invalidate();
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Clearing the shared thumb sends any later move that comes without a fresh down into
            // the return false branch.
            selectedThumb = THUMB_NONE;
            return true;
        default:
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        float leftX = xOf(leftValue);
        float rightX = xOf(rightValue);
        paint.setColor(Color.GRAY);
        canvas.drawRect(thumbWidth / 2, middle - 2, getWidth() - thumbWidth / 2, middle + 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(leftX, middle - 4, rightX, middle + 4, paint);
        paint.setColor(0xFFE53935);
        canvas.drawRect(leftX - thumbWidth / 2, 0, leftX + thumbWidth / 2, getHeight(), paint);
        canvas.drawRect(rightX - thumbWidth / 2, 0, rightX + thumbWidth / 2, getHeight(), paint);
        if (playProgress >= 0) {
            float playX = xOf(playProgress);
            paint.setColor(0xFF43A047);
            canvas.drawRect(playX - 2, 0, playX + 2, getHeight(), paint);
        }
    }
}
