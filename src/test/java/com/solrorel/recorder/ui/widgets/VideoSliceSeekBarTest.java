/*
 * Tests of the two-thumb range bar used to pick a cut. The bar is laid out with a 1000 px track
 * and a maximum value of 1000, and touch events go straight to onTouchEvent. Each change reported
 * to the listener is recorded together with the static selectedThumb. The tests check which thumb
 * a touch takes, that values are clamped to the track, and that the left value never passes the
 * right.
 */
package com.solrorel.recorder.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoSliceSeekBarTest {

    private VideoSliceSeekBar bar;
    /** Left and right value of each change, and the thumb that was selected then. */
    private final List<String> changes = new ArrayList<>();
    private float thumbWidth;

    @Before
    public void setUp() {
        bar = new VideoSliceSeekBar(RuntimeEnvironment.getApplication(), null);
        // thumbWidth is 12 dp in pixels. touch() adds half of it, so a value v lands at x =
        // thumbWidth/2 + v on the track.
        thumbWidth = 12 * bar.getResources().getDisplayMetrics().density;
        // the track is 1000 px long, so a value of 1000 is a pixel
        bar.measure(View.MeasureSpec.makeMeasureSpec((int) (1000 + thumbWidth), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, bar.getMeasuredWidth(), 40);
        bar.setMaxValue(1000);
        // selectedThumb is static, so it is read at the moment of each change. Entries look like
        // "300-1000@1", where 1 is the left thumb and 2 the right.
        bar.setSeekBarChangeListener((left, right) -> changes.add(left + "-" + right + "@" + VideoSliceSeekBar.selectedThumb));
    }

    private boolean touch(int action, float value) {
        long now = SystemClock.uptimeMillis();
        return bar.onTouchEvent(MotionEvent.obtain(now, now, action, thumbWidth / 2 + value, 20, 0));
    }

    private void drag(float from, float to) {
        touch(MotionEvent.ACTION_DOWN, from);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    @Test
    public void theNearerThumbMovesAndStaysInsideTheTrack() {
        drag(5, 300);
        drag(990, 700);
        drag(300, -50);
        drag(700, 1200);
        // Trace: 5 is near the left thumb at 0, which moves to 300. 990 is near the right thumb at
        // 1000, which moves to 700. -50 clamps to 0 and 1200 to 1000. After the last up, no thumb
        // stays selected.
        assertEquals("[300-1000@1, 300-700@2, 0-700@1, 0-1000@2]", changes.toString());
        assertEquals(VideoSliceSeekBar.THUMB_NONE, VideoSliceSeekBar.selectedThumb);
    }

    @Test
    public void theLeftThumbNeverPassesTheRightOne() {
        // Trace: the right thumb moves from 1000 to 400. The left thumb, dragged to 600, stops at
        // 400.
        drag(1000, 400);
        drag(0, 600);
        // where both stand together, the side touched picks the thumb
        drag(399, 100);
        drag(100, 400);
        drag(401, 800);
        // 399 lies just left of both thumbs at 400, so the left thumb moves. 401 lies just right
        // of them, so the right thumb moves to 800.
        assertEquals("[0-400@2, 400-400@1, 100-400@1, 400-400@1, 400-800@2]", changes.toString());
    }

    @Test
    public void aTouchAwayFromTheThumbsMovesNothing() {
        // A down far from both thumbs (0 and 1000) makes onTouchEvent return false, and the move
        // that follows reports no change.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 500));
        touch(MotionEvent.ACTION_MOVE, 600);
        assertEquals("[]", changes.toString());
    }
}
