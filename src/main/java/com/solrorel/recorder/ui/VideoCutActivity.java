/*
 * Lets the user choose a start and end point on a video with a two-thumb slider, preview that
 * span, and write it to a new file. The path comes from the "videoCut" extra; once the player is
 * prepared, the full duration becomes the initial range, and slider moves update startPosition and
 * endPosition and seek the preview. Tapping the video toggles playback, and a Handler ticks every
 * 50 ms to move the progress bar and stop at the end point. The cut button runs the trim on a
 * background thread, which posts success or failure back to the same Handler to close the loading
 * popup and show a toast.
 */
package com.solrorel.recorder.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.solrorel.recorder.R;
import com.solrorel.recorder.util.AppConfig;
import com.solrorel.recorder.util.Logger;
import com.solrorel.recorder.util.VideoTrimmer;
import com.solrorel.recorder.util.VideoStorage;
import com.solrorel.recorder.util.DeviceUtils;
import com.solrorel.recorder.ui.widgets.VideoSliceSeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoCutActivity extends Activity {

	private VideoSliceSeekBar seekBar;
	private ImageView backButton, playButton;
	private TextView startTimeView, endTimeView, cutButton;
	private VideoView videoView;
	private String videoPath;
	private PopupWindow loadingPopup;

	private final int stateStart = 1;
	private final int statePlaying = 2;
	private final int statePaused = 3;
	/**
	 * All positions are in milliseconds; the -1 values hold until onPrepared sets the range to the
	 * whole video.
	 */
	private int videoDuration = -1, currentPosition = 0, startPosition = -1,
			endPosition = -1;

	private static final String TAG = VideoCutActivity.class.getSimpleName();

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.tv_cut:
				Log.d(TAG, "Left mVideoStartTime " + startPosition
						+ " mVideoEndTime " + endPosition);
				showLoading();
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The trim runs off the main thread, so trimVideo must not touch views and
						// reports only through progressHandler messages.
						trimVideo(new File(videoPath), startPosition,
								endPosition);
					}
				}).start();
				DeviceUtils.trackEvent("视频剪切页", "点击剪切确认按钮", null);
				break;
			case R.id.iv_cut_back:
				onBackPressed();
				break;
			}
		}
	};

	String cutFileName;

	private void trimVideo(File file, int startMs, int endMs) {
		File parentFile = new File(VideoStorage.videoDir);
		SimpleDateFormat fileFormat = new SimpleDateFormat(
				"'cut-'yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);

		cutFileName = new File(videoPath).getName();
		// Drops the last four characters, for example "clip.mp4" becomes "clip".
		cutFileName = cutFileName.substring(0, cutFileName.length() - 4);

		Log.e("log", cutFileName);

		try {
			// Named from the current time to the second, so a second cut within the same second
			// reuses the name and the earlier file is deleted first.
			File outputFile = new File(parentFile,
					fileFormat.format(new Date()));
			if (outputFile.exists()) {
				outputFile.delete();
			}
			Log.d(TAG, "startTrim: src: " + file.getAbsolutePath());
			Log.d(TAG, "startTrim: dest: " + outputFile.getAbsolutePath());
			Log.d(TAG, "startTrim: startMs: " + startMs);
			Log.d(TAG, "startTrim: endMs: " + endMs);
			// Integer division truncates to whole seconds, so a range of 2500 to 9999 ms is passed
			// as 2 to 9.
			VideoTrimmer.trim(file, outputFile, startMs / 1000,
					endMs / 1000);
			progressHandler.sendEmptyMessage(2);

		} catch (final Exception e) {
			e.printStackTrace();
			progressHandler.sendEmptyMessage(3);
		}
	}

	// 1: playback progress tick, 2: cut succeeded, 3: cut failed
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				currentPosition = videoView.getCurrentPosition();
				// Reaching the end point pauses and rewinds to the start point, so the next play
				// begins at the start of the range.
				if (currentPosition >= endPosition) {
					pausePlayback();
					currentPosition = startPosition;
					videoView.seekTo(startPosition);
				}

				seekBar.updatePlayProgress(currentPosition);

				if (videoView.isPlaying()) {
					// The tick reschedules itself only while the video plays, so pausing ends the
					// loop after at most one more tick.
					progressHandler.sendEmptyMessageDelayed(1, 50);
				}
				break;
			case 2:
				VideoStorage.setVideoListChanged(true);
				dismissLoading();
				Toast.makeText(getApplicationContext(),
						R.string.file_cut_success_tip, Toast.LENGTH_LONG)
						.show();
				break;
			case 3:
				dismissLoading();
				Toast.makeText(getApplicationContext(),
						R.string.file_cut_failed_tip, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Returning true consumes every touch, and only ACTION_UP toggles playback, so one tap
			// gives one toggle.
			switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				if (videoView.isPlaying()) {
					pausePlayback();
				} else {
					startPlayback();
				}
				break;
			default:
				break;
			}
			return true;
		}
	};

	private void setupPlayer() {
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				videoDuration = mediaPlayer.getDuration();
				Logger.debug(TAG, "mVideoDuration  " + videoDuration + "   "
						+ videoPath);
				// A duration of zero or less leaves no range to select, so the screen closes.
				if (videoDuration <= 0) {
					Toast.makeText(getApplicationContext(),
							"Can't trim this video !", Toast.LENGTH_SHORT)
							.show();
					finish();
					return;
				} else {
					endPosition = videoDuration;
					startPosition = 0;
					startTimeView.setText(DeviceUtils
							.formatDuration(startPosition));
					endTimeView.setText(DeviceUtils
							.formatDuration(videoDuration));

					// The slider's maximum is the duration in ms, so the thumb values passed to
					// the listener are positions in ms.
					seekBar.setMaxValue(videoDuration);
					seekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
						@Override
						public void onSeekBarValueChanged(int indexL, int indexR) {
							if (videoView.isPlaying()) {
								pausePlayback();
							}
							// The static selectedThumb tells which thumb moved; only that end of
							// the range and its label change.
							if (VideoSliceSeekBar.selectedThumb == VideoSliceSeekBar.THUMB_LEFT) {
								currentPosition = indexL;
								videoView.seekTo(currentPosition);
								startTimeView.setText(DeviceUtils
										.formatDuration(indexL));
								startPosition = indexL;
							} else {
								currentPosition = indexR;
								videoView.seekTo(currentPosition);
								endTimeView.setText(DeviceUtils
										.formatDuration(indexR));
								endPosition = indexR;
							}
						}
					});
					// Attached only after preparation, so taps before the video is ready do
					// nothing.
					videoView.setOnTouchListener(touchListener);
				}
			}
		});
		videoView.setVideoPath(videoPath);
	}

	private void startPlayback() {
		currentPosition = videoView.getCurrentPosition();
		// Playback resumes where it is unless it lies more than 400 ms before the start or at or
		// past the end; with start 5000, 4700 plays from 4700 but 4500 seeks to 5000.
		if (currentPosition < (startPosition - 400)
				|| currentPosition >= endPosition) {
			currentPosition = startPosition;
			videoView.seekTo(currentPosition);
		}
		playButton.setVisibility(View.INVISIBLE);
		videoView.start();
		// Starts the 50 ms progress tick loop in progressHandler.
		progressHandler.sendEmptyMessage(1);
	}

	private void pausePlayback() {
		playButton.setVisibility(View.VISIBLE);
		videoView.pause();
		seekBar.stopPlayProgress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		videoPath = getIntent().getStringExtra("videoCut");
		// Without a readable path the screen closes before any layout is set, and the return keeps
		// the view setup from running.
		if (videoPath == null || !new File(videoPath).exists()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_video_cut);

		backButton = (ImageView) findViewById(R.id.iv_cut_back);
		playButton = (ImageView) findViewById(R.id.iv_cut_play);
		startTimeView = (TextView) findViewById(R.id.tv_left_pointer);
		endTimeView = (TextView) findViewById(R.id.tv_right_pointer);
		seekBar = (VideoSliceSeekBar) findViewById(R.id.seekbar_cut);
		cutButton = (TextView) findViewById(R.id.tv_cut);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_video_cut);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView = new VideoView(getApplicationContext());
		// Inserted at index 0 so the video sits beneath the other children of the layout.
		layout.addView(videoView, 0, lp);

		cutButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		setupPlayer();
		DeviceUtils.trackScreen(AppConfig.PAGE_VIDEO_CUT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The popup is closed when the screen is no longer visible; a trim still running then
		// posts its result, and dismissLoading does nothing if nothing is showing.
		dismissLoading();
	}

	private void showLoading() {
		if (!isFinishing()) {
			// The popup is built once and reused for later cuts.
			if (loadingPopup == null) {
				View view = View.inflate(this,
						R.layout.layout_popupwindow_recorddj_loading, null);
				loadingPopup = new PopupWindow(view,
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
			}
			if (!loadingPopup.isShowing()) {
				Logger.debug(TAG, "showAtLocation");
				// backButton serves only as the anchor that gives the popup a window to show in.
				loadingPopup.showAtLocation(backButton, Gravity.CENTER, 0, 0);
			}
		}
	}

	private void dismissLoading() {

		if (loadingPopup != null && loadingPopup.isShowing()) {
			Logger.debug(TAG, "dismiss");
			loadingPopup.dismiss();
		}

	}
}
