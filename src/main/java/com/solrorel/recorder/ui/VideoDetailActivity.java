/*
 * Shows one recorded video from the file named by the "videoPath" extra, with play/pause, seeking,
 * sharing, cutting and deleting. onCreate checks that the file exists, builds the views and then
 * wires the VideoView listeners; the seek bar is only set up inside onPrepared, once the duration
 * is known. A Handler runs two messages: MSG_UPDATE_PROGRESS polls the position every 100 ms while
 * playing, and MSG_HIDE_CONTROLS hides the overlays 2500 ms after play if playback is still
 * running. currentPosition and durationText are shared by the seek bar, the completion listener
 * and the handler to build the progress label. onPause stops polling and pauses.
 */
package com.solrorel.recorder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.solrorel.recorder.R;
import com.solrorel.recorder.util.AppConfig;
import com.solrorel.recorder.util.DeviceUtils;
import com.solrorel.recorder.util.Logger;
import com.solrorel.recorder.util.VideoStorage;

import java.io.File;

public class VideoDetailActivity extends Activity {

	private VideoView videoView;
	private LinearLayout headerLayout;
	private RelativeLayout bottomLayout;
	private SeekBar seekBar;

	private View startControl;
	private ImageView backButton;
	private ImageView playButton;
	private ImageView shareButton;
	private ImageView editButton;
	private ImageView deleteButton;
	private TextView progressText;

	/**
	 * Length in milliseconds from MediaPlayer.getDuration; it is also the seek bar maximum, so
	 * seek bar progress values are positions in milliseconds.
	 */
	private int duration;

	private static final int MSG_UPDATE_PROGRESS = 1;
	private static final int MSG_HIDE_CONTROLS = 2;

	private String videoPath = null;
	/**
	 * Suffix "/mm:ss" built once in onPrepared and appended to every progress label.
	 */
	private String durationText;
	/**
	 * Last known position in milliseconds, written by seek drags, completion and progress polling.
	 */
	private int currentPosition = 0;
	private String TAG = VideoDetailActivity.class.getSimpleName();

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The path travels under the "videoCut" key; the result comes back to onActivityResult, which
	 * only passes it to super.
	 */
	private void startVideoCut(String videoPath) {

		Intent intent = new Intent(getApplicationContext(), VideoCutActivity.class);
		intent.putExtra("videoCut", videoPath);
		startActivityForResult(intent, 102);
	}

	private void initViews() {
		RelativeLayout videoWrapper = (RelativeLayout) findViewById(R.id.rl_video_wrapper);
		// The VideoView is created in code and inserted at child index 0, so the wrapper's other
		// children are drawn over it.
		videoView = new VideoView(getApplicationContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoWrapper.addView(videoView, 0, lp);
		headerLayout = (LinearLayout) findViewById(R.id.ll_detail_header);
		bottomLayout = (RelativeLayout) findViewById(R.id.rl_detail_bottom);
	    seekBar = (SeekBar) findViewById(R.id.seekbar_detail);

		backButton = (ImageView) findViewById(R.id.iv_detail_back);
		playButton = (ImageView) findViewById(R.id.iv_detail_play);
		shareButton = (ImageView) findViewById(R.id.iv_detail_share);
		editButton = (ImageView) findViewById(R.id.iv_detail_edit);
		deleteButton = (ImageView) findViewById(R.id.iv_detail_delete);
		progressText = (TextView) findViewById(R.id.tv_detail_progress);
		startControl = findViewById(R.id.view_start_control);

		backButton.setOnClickListener(clickListener);
		startControl.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
	}

	private void initVideoPlayer() {
		// The prepared and completion listeners are registered before setVideoPath, and the error
		// listener after it.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Logger.debug(TAG,"onPrepared  1");
				duration = mp.getDuration();
				Logger.debug(TAG,"onPrepared  2");
				// A zero or negative duration, such as an unknown length, closes the screen
				// instead of building the seek bar.
				if (duration <= 0) {
					Toast.makeText(getApplicationContext(), "video duration is 0", Toast.LENGTH_SHORT).show();
					VideoDetailActivity.this.finish();
				} else {
					// For example, 125000 ms gives minute 2 and second 5, so durationText becomes
					// "/02:05".
					int minute = duration / 1000 / 60;
					int second = duration / 1000 % 60;
					durationText = "/" + String.format("%02d:%02d", minute, second);
					Logger.debug(TAG,"onPrepared  3");
					// Playback does not start here; it waits at position 0 until play() is called.
					videoView.seekTo(0);
					Logger.debug(TAG,"onPrepared  4");
					progressText.setText(DeviceUtils.formatDuration(currentPosition) + durationText);
					seekBar.setMax(duration);
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							Logger.debug(TAG,"onProgressChanged  1");
							// A drag that starts during playback pauses on its first event; every
							// event seeks, and tracking stop resumes playback.
							if (fromUser) {
								if (videoView.isPlaying()) {
									videoView.pause();
								}
								currentPosition = progress;
								videoView.seekTo(progress);
								progressText.setText(DeviceUtils.formatDuration(currentPosition) + durationText);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							if (!videoView.isPlaying()) {
								play();
							}
						}
					});
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger.debug(TAG,"onCompletion  1");
				// On completion the player rewinds and all overlays return with the replay icon.
				// Progress polling stops by itself because isPlaying() is now false.
				mp.seekTo(0);
				currentPosition = 0;
				progressText.setText(DeviceUtils.formatDuration(currentPosition) + durationText);
				seekBar.setProgress(0);
				playButton.setImageResource(R.drawable.videodetail_replay_button);
				playButton.setVisibility(View.VISIBLE);
				headerLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
			}
		});
		// If setVideoPath throws, the screen closes, and the return skips registering the error
		// listener.
		try {
			Logger.debug(TAG, "BEAFORE  setVideoPath  "  );
			videoView.setVideoPath(videoPath);
			Logger.debug(TAG, "AFTER  setVideoPath  "  );
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "video error!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.debug(TAG, "onError  "+ what  );
				Toast.makeText(getApplicationContext(), "MediaPlayer error for invalid format!", Toast.LENGTH_SHORT).show();
				// Any playback error deletes the file and marks the video list changed, not just a
				// bad format.
				new File(videoPath).delete();
				VideoStorage.setVideoListChanged(true);
				finish();
				return true;
			}
		});
	}

	/**
	 * A single listener serves all six clickable views and dispatches on the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_detail_back:
				finish();
				break;
				
			case R.id.view_start_control:
				// The bottom bar's visibility stands for all overlays, because showControls and
				// hideControls change them together.
				if(bottomLayout.getVisibility() == View.VISIBLE){
					hideControls();
				} else {
					showControls();
				}
				break;
				
			case R.id.iv_detail_play:
				if (videoView.isPlaying()) {
					pause();
				} else {
					play();
				}
				break;
				
			case R.id.iv_detail_share:
				DeviceUtils.trackEvent("视频详情页", "点击分享视频按钮",null);
				
				//点击分享视频按钮
				shareVideo();
				break;
				
			case R.id.iv_detail_edit:
				DeviceUtils.trackEvent("视频详情页", "点击剪切按钮",null);
				
				//点击剪切按钮
				startVideoCut(videoPath);
				break;
				
			case R.id.iv_detail_delete:
				DeviceUtils.trackEvent("视频详情页", "点击删除视频按钮",null);
				
				//点击删除视频按钮
				confirmDelete();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Starts polling at once and schedules the auto-hide. Each call queues another hide message,
	 * and the hide step rechecks isPlaying, so a stale message does nothing once playback is
	 * paused.
	 */
	private void play(){
		playButton.setImageResource(R.drawable.videodetail_pause_button);
		videoView.start();
		handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
		handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 2500);
	}
	
	private void pause(){
		playButton.setImageResource(R.drawable.videodetail_replay_button);
		videoView.pause();

		// Only polling is cancelled. A pending hide message still arrives but is ignored while the
		// video is not playing.
		handler.removeMessages(MSG_UPDATE_PROGRESS);
	}
	
	/**
	 * 显示UI
	 */
	private void showControls(){
		playButton.setVisibility(View.VISIBLE);
		headerLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏UI
	 */
	private void hideControls(){
		playButton.setVisibility(View.GONE);
		headerLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so the
	 * messages run on the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				currentPosition = videoView.getCurrentPosition();
				seekBar.setProgress(currentPosition);
				progressText.setText(DeviceUtils.formatDuration(currentPosition) + durationText);
				// The message is only rescheduled while playing, so the 100 ms loop ends by itself
				// after a pause or at completion.
				if (videoView.isPlaying()) {
					handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 100);
				}
				break;
				
			case MSG_HIDE_CONTROLS:
				// The message can arrive after finish() or after the user paused, so it hides the
				// overlays only while the activity is alive and playing.
				if(!isFinishing() && videoView != null && videoView.isPlaying()){
					hideControls();
				}
				break;
			}
		}
	};
	
	private void shareVideo(){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		File file = new File(videoPath);
		Uri uri = Uri.fromFile(file);
		Log.e("ShareVideo", "URI = " + uri);
		//设置分享内容的类型
		shareIntent.setType("video/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		//创建分享的Dialog
		shareIntent = Intent.createChooser(shareIntent, "Share Video");
		startActivity(shareIntent);
	}
	
	/**
	 * 弹出删除视频框
	 */
	private void confirmDelete(){
		// Confirming deletes the file, sets the shared video-list-changed flag and closes the
		// screen. Cancel only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_video_message);
		builder.setPositiveButton(R.string.delete_video_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new File(videoPath).delete();
				VideoStorage.setVideoListChanged(true);
				VideoDetailActivity.this.finish();
			}
		});
		builder.setNegativeButton(R.string.delete_video_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void hideSystemUi(){
		//全屏显示，隐藏状态栏
        getWindow().getDecorView().setSystemUiVisibility(
        		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_detail);
		
		// A missing extra or a nonexistent file shows a toast and finishes before any view or
		// player is set up.
		videoPath = getIntent().getStringExtra("videoPath");
		if(videoPath != null && new File(videoPath).exists()){
			initViews();
			Logger.debug(TAG, "onCreate  before  initVideoPlay  " );
			initVideoPlayer();
			Logger.debug(TAG, "onCreate  after  initVideoPlay  " );
			DeviceUtils.trackScreen(AppConfig.SCREEN_VIDEO_DETAIL);
			hideSystemUi();
		} else {
			Toast.makeText(getApplicationContext(), "video error !", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	public void stopPlayback(){
		// Both pending messages are cleared before pausing, so no poll or hide runs after the
		// activity leaves the foreground.
		handler.removeMessages(MSG_UPDATE_PROGRESS);
		handler.removeMessages(MSG_HIDE_CONTROLS);
		pause();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopPlayback();
	}
}
