/*
 * Robolectric tests of the review list and the video player it opens. setUp writes three copies of
 * a bundled test video into VideoStorage.videoDir, each with a set modification time and a
 * duration registered with Robolectric's metadata retriever shadow. Some tests open the main
 * activity's review tab and read its rows. Others start VideoDetailActivity on one file and
 * prepare its VideoView by hand with a mocked MediaPlayer that reports 4000 ms. Together they
 * check day grouping and order, removal of files that have no duration, playback and seeking,
 * sharing, the jump to the cut screen, and deletion after a confirm.
 */
package com.solrorel.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrorel.recorder.R;
import com.solrorel.recorder.util.VideoStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /**
     * These are set fresh by setUp before each test. newer and newest share 15 December, and older
     * lies a day earlier.
     */
    private File older, newer, newest;

    /** A copy of the test video in videoDir, modified at the time given; the decoder reads its duration. */
    static File video(String name, int day, int hour, String duration) throws IOException {
        // VideoStorage.videoDir is a path string. Its folder is made first because Files.copy
        // fails when the target's parent does not exist.
        File file = new File(VideoStorage.videoDir, name);
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a name that is already present be overwritten instead of throwing
        // FileAlreadyExistsException.
        Files.copy(ReviewTest.class.getResourceAsStream("/video.mp4"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Calendar time = Calendar.getInstance();
        // Calendar.set does not clear the millisecond field, so the time keeps the current
        // milliseconds. The tests rely only on the day and on the order of the times.
        time.set(2026, Calendar.DECEMBER, day, hour, 0, 0);
        file.setLastModified(time.getTimeInMillis());
        // A null duration registers no metadata for the file; the broken.mp4 case uses this.
        // Durations are milliseconds as strings, so "61500" is shown as 01:01 and "4000" as 00:04.
        if (duration != null) {
            // The metadata is keyed by this data source, so the shadow returns the duration only
            // to a retriever given an equal source.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        }
        return file;
    }

    @Before
    public void setUp() throws IOException {
        older = video("older.mp4", 14, 10, "61500");
        newer = video("newer.mp4", 15, 10, "4000");
        newest = video("newest.mp4", 15, 12, "5000");
    }

    /**
     * setupActivity takes the activity through create, start and resume. The tab click then
     * switches the pager to the review page before any rows are read.
     */
    private static Activity openReview() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.rl_main_tag_review).performClick();
        return activity;
    }

    /** The texts of the list's rows: day headers, and each video's name and shown duration. */
    private static List<String> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler_videos);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView day = row.findViewById(R.id.tv_video_day);
            rows.add(day != null ? day.getText().toString()
                    : ((TextView) row.findViewById(R.id.tv_video_duration)).getText().toString());
        }
        return rows;
    }

    /**
     * The path goes in the "videoPath" extra, and the VideoView, the first child of
     * rl_video_wrapper, must have received it. Its prepared listener is then called by hand with a
     * mock that reports 4000 ms, so the player knows the length.
     */
    private ActivityHolder openPlayer(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("videoPath", file.getAbsolutePath());
        VideoDetailActivity activity = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        VideoView video = (VideoView) ((android.view.ViewGroup) activity.findViewById(R.id.rl_video_wrapper)).getChildAt(0);
        MediaPlayer player = mock(MediaPlayer.class);
        when(player.getDuration()).thenReturn(4000);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(file.getAbsolutePath(), shadow.getVideoPath());
        shadow.getOnPreparedListener().onPrepared(player);
        return new ActivityHolder(activity, shadow);
    }

    /**
     * Pairs the player activity with the shadow of its VideoView, whose recorded play state and
     * path the tests read.
     */
    private static class ActivityHolder {
        final VideoDetailActivity activity;
        final ShadowVideoView video;

        ActivityHolder(VideoDetailActivity activity, ShadowVideoView video) {
            this.activity = activity;
            this.video = video;
        }
    }

    @Test
    public void reviewListsDaysNewestFirstAndDropsUnplayableFiles() throws IOException {
        // broken.mp4 falls between newer and newest in time but has no duration. The expected rows
        // leave it out, and the file must be gone from disk afterwards.
        File broken = video("broken.mp4", 15, 11, null);
        Activity activity = openReview();
        // Trace: under the 2026/12/15 header come newest (12:00, 5000 ms, 00:05) and then newer
        // (10:00, 00:04). Under 2026/12/14 comes older (61500 ms, 01:01). Both the days and the
        // videos within a day run newest first.
        assertEquals("[2026/12/15, 00:05, 00:04, 2026/12/14, 01:01]", rows(activity).toString());
        assertFalse(broken.exists());

        RecyclerView recycler = activity.findViewById(R.id.recycler_videos);
        // Child 1 is the first video row under the first header, so the newest file must be the
        // one opened.
        recycler.getChildAt(1).findViewById(R.id.iv_video_cover).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), player.getStringExtra("videoPath"));
    }

    @Test
    public void thePlayerShowsProgressPlaysAndPauses() {
        ActivityHolder player = openPlayer(newer);
        TextView progress = player.activity.findViewById(R.id.tv_detail_progress);
        // The progress text reads position/duration, and the mocked 4000 ms shows as 00:04.
        assertEquals("00:00/00:04", progress.getText().toString());
        View play = player.activity.findViewById(R.id.iv_detail_play);
        play.performClick();
        assertEquals(ShadowVideoView.START, player.video.getCurrentVideoState());

        // a tap on the seek bar while playing seeks there and plays on
        SeekBar bar = player.activity.findViewById(R.id.seekbar_detail);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // The three callbacks come in the order a real touch gives them: start, a user change to
        // 2000 ms, then stop.
        seek.onStartTrackingTouch(bar);
        seek.onProgressChanged(bar, 2000, true);
        seek.onStopTrackingTouch(bar);
        VideoView video = (VideoView) ((android.view.ViewGroup) player.activity.findViewById(R.id.rl_video_wrapper)).getChildAt(0);
        // The seek must reach both the VideoView's position and the progress text, where 2000 ms
        // shows as 00:02; playback must continue.
        assertEquals(2000, video.getCurrentPosition());
        assertEquals("00:02/00:04", progress.getText().toString());
        assertEquals(ShadowVideoView.START, player.video.getCurrentVideoState());

        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, player.video.getCurrentVideoState());
    }

    @Test
    public void thePlayerSharesTheFileAndOpensTheCutScreen() {
        ActivityHolder player = openPlayer(newer);
        player.activity.findViewById(R.id.iv_detail_share).performClick();
        Intent chooser = shadowOf(player.activity).getNextStartedActivity();
        // Sharing must wrap an ACTION_SEND intent, carrying the file's Uri as EXTRA_STREAM, in a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));

        player.activity.findViewById(R.id.iv_detail_edit).performClick();
        Intent cut = shadowOf(player.activity).getNextStartedActivity();
        assertEquals(VideoCutActivity.class.getName(), cut.getComponent().getClassName());
        // The cut screen gets the path in the "videoCut" extra, which VideoCutActivityTest sets in
        // the same way.
        assertEquals(newer.getAbsolutePath(), cut.getStringExtra("videoCut"));
    }

    @Test
    public void deleteAfterTheConfirmDropsTheVideoFromReview() {
        Activity review = openReview();
        // The five rows are two day headers and three videos.
        assertEquals(5, rows(review).size());
        ActivityHolder player = openPlayer(newer);

        player.activity.findViewById(R.id.iv_detail_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must keep the file. The main looper is idled so that any posted work
        // has run before the check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(newer.exists());
        player.activity.findViewById(R.id.iv_detail_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button the file must be deleted and the player must finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newer.exists());
        assertTrue(player.activity.isFinishing());

        // A review opened afterwards reads the folder again, so newer's 00:04 row is gone while
        // its day header stays for newest.
        assertEquals("[2026/12/15, 00:05, 2026/12/14, 01:01]", rows(openReview()).toString());
    }
}
