/*
 * Robolectric tests of the cut screen. cut() opens VideoCutActivity on a copy of the test video
 * and prepares its VideoView with a mocked 4000 ms player. It then drags one thumb of the
 * VideoSliceSeekBar with dispatched touch events, clicks the cut button and waits until a toast
 * reports the result. The saved cut is found in VideoStorage.videoDir by its cut- prefix and
 * measured with VideoTrimmerTest.seconds.
 */
package com.solrorel.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrorel.recorder.R;
import com.solrorel.recorder.ui.widgets.VideoSliceSeekBar;
import com.solrorel.recorder.util.VideoStorage;
import com.solrorel.recorder.util.VideoTrimmerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoCutActivityTest {

    /** Opens the cut screen on the 4 s test video, drags a thumb between two shares of the track and cuts. */
    private VideoCutActivity cut(float from, float to) throws Exception {
        // source.mp4 is written into the recordings folder, the same folder in which cuts() later
        // looks for the output.
        File source = ReviewTest.video("source.mp4", 15, 10, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCutActivity.class)
                .putExtra("videoCut", source.getAbsolutePath());
        VideoCutActivity activity = Robolectric.buildActivity(VideoCutActivity.class, intent).setup().get();
        VideoView video = (VideoView) ((ViewGroup) activity.findViewById(R.id.rl_video_cut)).getChildAt(0);
        MediaPlayer player = mock(MediaPlayer.class);
        when(player.getDuration()).thenReturn(4000);
        shadowOf(video).getOnPreparedListener().onPrepared(player);

        VideoSliceSeekBar bar = activity.findViewById(R.id.seekbar_cut);
        // The thumb width is 12 dp in pixels, the same value VideoSliceSeekBarTest uses. The track
        // runs from thumb/2 to width - thumb/2, so a share s lies at thumb/2 + (width - thumb) *
        // s. For example, share 0.5 is half the track length past its start.
        float thumb = 12 * bar.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        // The down lands on the thumb standing at the share from. That thumb is then moved to the
        // share to and released there, all at y = 10.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                thumb / 2 + (bar.getWidth() - thumb) * from, 10, 0));
        float x = thumb / 2 + (bar.getWidth() - thumb) * to;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));

        activity.findViewById(R.id.tv_cut).performClick();
        // The loop waits for the result toast, idling the main looper every 20 ms so posted work
        // runs. It gives up after 500 rounds, about 10 s, after which the toast assertions decide
        // the test.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static File[] cuts() {
        // Only files named cut-*.mp4 count, so the source copy and any recordings in the same
        // folder are ignored.
        return new File(VideoStorage.videoDir).listFiles((dir, name) -> name.startsWith("cut-") && name.endsWith(".mp4"));
    }

    @Test
    public void theCutBetweenTheThumbsIsSavedBesideTheRecordings() throws Exception {
        // Dragging the left thumb from 0 to half the track of a 4 s video keeps 2 s to 4 s. The
        // pointers then read 00:02 and 00:04, and the saved file holds 20 frames, 2.0 s at 10
        // frames a second.
        VideoCutActivity activity = cut(0f, 0.5f);
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.tv_left_pointer)).getText().toString());
        assertEquals("00:04", ((TextView) activity.findViewById(R.id.tv_right_pointer)).getText().toString());
        assertEquals(activity.getString(R.string.file_cut_success_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(1, cuts().length);
        assertEquals(2.0, VideoTrimmerTest.seconds(cuts()[0], 20), 0.01);
        // without external storage the recordings lie beneath the app's files dir
        assertEquals("files", new File(VideoStorage.videoDir).getParentFile().getName());
    }

    @Test
    public void aFailedCutShowsTheTip() throws Exception {
        // the right thumb dragged onto the left one leaves nothing to cut
        VideoCutActivity activity = cut(1f, 0f);
        assertEquals(activity.getString(R.string.file_cut_failed_tip), ShadowToast.getTextOfLatestToast());
    }
}
