/*
 * Runs a background service that records the screen through the application's shared
 * MediaProjection into timestamped MP4 files. While it runs, it keeps a draggable floating
 * controller, a countdown overlay, an occasional guide tip and an ongoing notification on screen.
 * onCreate reads the screen size and settings, builds the overlays, starts shake detection and
 * listens for screen-off. Recording starts from the record button or the PREPARE_START_RECORD
 * command: beginStartRecord runs an optional countdown, then prepareRecorder, createVirtualDisplay
 * and mediaRecorder.start run in that order. It stops from the button, STOP_RECORD, a shake or the
 * screen turning off, and the static recording flag makes repeated stop requests harmless.
 */
package com.solrorel.recorder.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.solrorel.recorder.R;
import com.solrorel.recorder.RecorderApplication;
import com.solrorel.recorder.util.AppSettings;
import com.solrorel.recorder.util.AppConfig;
import com.solrorel.recorder.util.Logger;
import com.solrorel.recorder.util.ConfigLoader;
import com.solrorel.recorder.util.ShakeDetector;
import com.solrorel.recorder.util.VideoStorage;
import com.solrorel.recorder.util.DeviceUtils;
import com.solrorel.recorder.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements ShakeListener so the ShakeDetector built in initSensor can call onShake, which stops
 * a running recording.
 */
public class RecordService extends Service implements ShakeDetector.ShakeListener {
    /**
     * Set true only in beginRecording, once the virtual display exists, and set false only in
     * stopRecording; because it is static, isRecording can read it without a service instance.
     */
    public static boolean recording = false;
    /**
     * Maps a Surface rotation constant to the degrees passed to setOrientationHint; the 90 and 270
     * entries are swapped relative to the rotation's own angle, while 0 and 180 map to themselves.
     */
    private static final SparseIntArray orientationDegrees = new SparseIntArray();

    static {
        orientationDegrees.append(Surface.ROTATION_0, 0);
        orientationDegrees.append(Surface.ROTATION_90, 270);
        orientationDegrees.append(Surface.ROTATION_180, 180);
        orientationDegrees.append(Surface.ROTATION_270, 90);
    }

    private String logTag = RecordService.class.getSimpleName();
    /*以下为 录屏相关*/
    private WindowManager windowManager;
    private MediaRecorder mediaRecorder;
    private View controllerView;
    private VirtualDisplay virtualDisplay;
    private Notification notification;
    private File outputDir;
    private String outputPath;
    private AppSettings recordConfig;
    SensorManager sensorManager;
    ShakeDetector shakeDetector;
    ImageButton homeButton;
    ImageButton recordButton;
    ImageButton exitButton;
    private NotificationManager notificationManager;
    TextView timeText;
    private View tipView = null;
    /**
     * Wall-clock time at which updateRecordingUi entered the recording state; timerHandler
     * subtracts it from the current time to get the elapsed time it shows.
     */
    private long recordStartTime = 0;
    private View.OnTouchListener touchListener;
    /**
     * Set by the long-press runnable after a 200 ms hold and cleared by the next click on any
     * controller button, which then does nothing; this keeps a drag from also counting as a tap.
     */
    private boolean suppressClick = false;
    Handler pressHandler = new Handler();
    /**
     * Shared between initControllerView, which creates it, and the drag handler, which rewrites x
     * and y and re-applies it to the window.
     */
    WindowManager.LayoutParams controllerParams;
    // for recorder settings
    private int displayWidth = 720;
    private int displayHeight = 1280;
    /**
     * Filled by initDisplayMetrics; they must be set before loadConfig, because the output size is
     * a percentage of them and the density is passed to the virtual display.
     */
    private int screenDensity;
    private int screenWidth;
    private int screenHeight;
    @SuppressWarnings("unused")
    private int scaleFactor = 1;
    private int frameRate = 30;
    private int bitRate = 1500000;
    private int orientationMode = 90;
    /**
     * Zero or less skips the countdown entirely and starts recording at once.
     */
    private int countdownSeconds = 3;
    /**
     * True from the start of a countdown until startRecording has returned in onFinish; while it
     * is set, the record button ignores clicks.
     */
    private boolean countingDown = false;
    /**
     * This is set when beginRecording begins and when stopRecording stops, not when the button is
     * clicked, so the one-second window counts from the actual recorder start or stop.
     */
    private long lastOperationTime = 0;// 上次开始/停止录屏的时间，防误触
    private LocalBroadcastManager localBroadcastManager;
    public RecordService() {
    }
    /**
     * Every screen-off calls stopRecording, but stopRecording returns at once when nothing is
     * recording, so the event is tracked only in the recording case.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (recording) {
                    DeviceUtils.trackEvent("结束录制", "通过锁屏", null);
                }
                stopRecording();
            }
        }
    };

    /**
     * Registered once in onCreate and unregistered in onDestroy; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so the two calls must stay
     * paired.
     */
    private void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
    }

    /**
     * Uses a counter in the "guideShowTime" preferences. The tip shows while the stored count is 5
     * or less, so counts 0 through 5 each show it and store 1 through 6, and from the seventh
     * service creation on it no longer appears.
     */
    private void showGuideTip() {
        SharedPreferences sharedPreferences = getSharedPreferences("guideShowTime", Context.MODE_PRIVATE);
        int time = sharedPreferences.getInt("showTime", 0);
        if (time <= 5) {
            ++time;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // 存入数据
            editor.putInt("showTime", time);
            // 提交
            editor.commit();
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            tipView = inflater.inflate(R.layout.start_record_tip, null);
            tipView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideGuideTip();
                }
            });
            // A TYPE_TOAST overlay that is not focusable, so key input keeps going to whatever app
            // is underneath.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            p.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // With RIGHT gravity, x is measured inward from the right edge, and a negative y lifts
            // the tip 49 dp above the vertical center, next to the controller, which sits at
            // offset 0,0 with the same gravity.
            p.x = DeviceUtils.dpToPx(6);
            p.y = -DeviceUtils.dpToPx(49);
            windowManager.addView(tipView, p);
        }
    }


    /**
     * The null check makes this safe to call repeatedly; every button click, every touch-down and
     * onDestroy call it.
     */
    private void hideGuideTip() {
        if (tipView != null) {
            windowManager.removeView(tipView);
            tipView = null;
        }
    }
    /**
     * Each setting ID is a 1-based numeric string, so subtracting 1 gives the index into the
     * AppConfig tables. A non-numeric ID throws NumberFormatException, and an ID outside the table
     * throws ArrayIndexOutOfBoundsException.
     */
    private void updateProjectorConfig(AppSettings recordConfig) {
        int sizeIndex = Integer.parseInt(recordConfig.getSizeId()) - 1;
        int frameRateIndex = Integer.parseInt(recordConfig.getFrameRateId()) - 1;
        int bitRateIndex = Integer.parseInt(recordConfig.getBitRateId()) - 1;
        int orientationIndex = Integer.parseInt(recordConfig.getOrientationId()) - 1;
        int countdownIndex = Integer.parseInt(recordConfig.getCountdownId()) - 1;
        // Integer arithmetic truncates; for example, with screenWidth 1080 and a rate of 50 at
        // that index, displayWidth would be 1080 * 50 / 100 = 540.
        displayWidth = screenWidth * AppConfig.WIDTH_RATES[sizeIndex] / 100;
        displayHeight = screenHeight * AppConfig.HEIGHT_RATES[sizeIndex] / 100;
        Logger.debug(logTag, "updateProjectorConfig  " + displayWidth + "  " + displayHeight + "  " + screenWidth);
        frameRate = AppConfig.FRAME_RATES[frameRateIndex];
        // Index 0 means the bit rate is derived from the output size just computed; any other
        // index takes a fixed value from the table.
        if (bitRateIndex != 0) {
            bitRate = AppConfig.BIT_RATES[bitRateIndex];
        } else {
            bitRate = AppConfig.calculateBitRate(displayWidth, displayHeight);
        }
        Log.e("orientationID ", "Orientation ID = " + orientationIndex);
        orientationMode = AppConfig.ORIENTATIONS[orientationIndex];
        countdownSeconds = AppConfig.COUNTDOWNS[countdownIndex];
        StringBuilder s = new StringBuilder();
        s.append("DISPLAY_WIDTH  ").append(displayWidth).append("  DISPLAY_HEIGHT  ").append(displayHeight).append("  FRAME_RATE  ").append(frameRate).append("  BIT_RATE  ").append(bitRate).append("  ORIENTATION  ").append(orientationMode);
        Logger.debug(logTag, "updateProjectorConfig  " + s);
    }

    public static boolean isRecording() {
        return recording;
    }
    /**
     * Treats the file as valid when MediaPlayer can open it and reports a non-negative duration.
     * If create returns null, an exception is thrown or the duration is negative, the file is
     * deleted and false is returned.
     */
    private boolean checkVideo(String videoPath) {
        try {
            MediaPlayer mp = MediaPlayer.create(RecorderApplication.getInstance(), Uri.fromFile(new File(videoPath)));
            if (mp != null && mp.getDuration() >= 0) {
                Logger.debug(logTag, "checkVideo mp.getDuration()>=0 ");
                mp.release();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new File(videoPath).delete();
        return false;
    }
    private TextView countDownText;
    private View countDownView;

    /**
     * Adds the countdown overlay once, centered, not touchable and not focusable, so touches pass
     * through it. It stays invisible until beginStartRecord shows it.
     */
    private void initCountDownView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        countDownView = inflater.inflate(R.layout.count_down, null, false);
        countDownText = (TextView) countDownView.findViewById(R.id.tv_countdown);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        windowManager.addView(countDownView, params);
        countDownText.setVisibility(View.INVISIBLE);
    }



    /**
     * getRealSize gives the full physical display size, including system bars, which is the area
     * the projection captures; densityDpi comes from the ordinary metrics.
     */
    private void initDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Point realSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realSize);
        this.screenDensity = metrics.densityDpi;
        this.screenWidth = realSize.x;
        this.screenHeight = realSize.y;
        Logger.debug(logTag, "initProjector    " + realSize.y + "   " + realSize.x);
    }

    /**
     * Places the controller at the right-center edge with offset 0,0; because gravity is RIGHT, a
     * larger x moves it left, which the drag math relies on.
     */
    private void initControllerView() {
        Logger.debug(logTag, "SERVICE  initView ");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        controllerView = inflater.inflate(R.layout.pop_controller, null, false);
        homeButton = (ImageButton) controllerView.findViewById(R.id.imgbtn_home);
        recordButton = (ImageButton) controllerView.findViewById(R.id.imgbtn_record);
        exitButton = (ImageButton) controllerView.findViewById(R.id.imgbtn_exit);
        timeText = (TextView) controllerView.findViewById(R.id.tv_time);
        controllerParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        controllerParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        controllerParams.x = 0;
        controllerParams.y = 0;
        // touchListener holds whatever the field contains at this point; bindControllerListeners
        // sets the three touch listeners again once it has created the listener.
        homeButton.setOnTouchListener(touchListener);
        recordButton.setOnTouchListener(touchListener);
        exitButton.setOnTouchListener(touchListener);
        windowManager.addView(controllerView, controllerParams);
    }

    /**
     * Besides shake events, the detector supplies the current rotation that configureOrientation
     * reads, so it must exist before any recording is prepared.
     */
    private void initSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        shakeDetector = new ShakeDetector(this);
        startShakeListener();
    }

    private void startShakeListener() {
        shakeDetector.start(sensorManager);
    }

    private void stopShakeListener() {
        shakeDetector.stop();
    }

    private void beginStartRecord() {
        if (countdownSeconds > 0) {
            // For example, 3 seconds gives 3050 ms; the extra 50 ms keeps each tick's remaining
            // time a little above a whole second, so the integer division in onTick shows 3, 2, 1
            // rather than dropping a digit early.
            final int millisInFuture = countdownSeconds * 1000 + 50;
            countDownText.setVisibility(View.VISIBLE);
            countDownText.setText(countdownSeconds + "");
            countingDown = true;
            new CountDownTimer(millisInFuture, 1000) {
                @Override
                public void onFinish() {
                    countDownText.setVisibility(View.INVISIBLE);
                    startRecording();
                    // Cleared only after startRecording returns, so a click that arrives while the
                    // recorder is being prepared is still ignored.
                    countingDown = false;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.debug(logTag, "onTick  millisUntilFinished  " + millisUntilFinished + "  " + countdownSeconds);
                    // Whole seconds left, truncated; 2050 ms remaining shows as 2.
                    countDownText.setText(millisUntilFinished / 1000 + "");
                }
            }.start();
        } else {
            startRecording();
        }
    }

    private void bindControllerListeners() {
        recordButton.setOnClickListener(new View.OnClickListener() {// 录制键，打开/关闭录屏
            @Override
            public void onClick(View view) {
                // A press that lasted past the long-press delay is taken as a drag: the click is
                // swallowed, and the flag is reset for the next press.
                if (suppressClick) {
                    suppressClick = false;
                    return;
                }
                hideGuideTip();
                // Outside a countdown, the click is also ignored within one second of the last
                // real start or stop; otherwise it toggles recording based on the static flag.
                if (!countingDown) {// 倒计时中不允许点击
                    if ((System.currentTimeMillis() - lastOperationTime) < 1000) {// 防误触
                        Logger.debug(logTag, "System.currentTimeMillis()-mLastOperationTime<1000");
                        return;
                    }
                    if (!recording) {
                        DeviceUtils.trackEvent("开始录制", "通过悬浮窗", null);
                        beginStartRecord();
                    } else {
                        DeviceUtils.trackEvent("结束录制", "通过悬浮窗", null);
                        stopRecording();
                    }
                }
            }
        });
        // home opens the app; exit does what the EXIT_RECORDER command does. A drag skips the click.
        View.OnClickListener homeExitListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (suppressClick) {
                    suppressClick = false;
                    return;
                }
                hideGuideTip();
                // Only two buttons share this listener, so any view other than the home button is
                // the exit button.
                if (view == homeButton) {
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context, not from an activity.
                    startActivity(new Intent(RecordService.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    // Removing the notification first and then calling stopSelf leads to
                    // onDestroy, which removes the overlays and stops the projection.
                    cancelNotification();
                    stopSelf();
                }
            }
        };
        homeButton.setOnClickListener(homeExitListener);
        exitButton.setOnClickListener(homeExitListener);
        // drag to move the controller; a long press suppresses the next click
        touchListener = new View.OnTouchListener() {
            // Window offset and raw finger position captured on ACTION_DOWN; each move is computed
            // from these, not from the previous move, so rounding errors do not accumulate.
            private int startParamsX;
            private int startParamsY;
            private float touchStartX;
            private float touchStartY;
            // Posted 200 ms after touch-down and removed on ACTION_UP, so only a press held longer
            // than that sets suppressClick.
            final Runnable longPressed = new Runnable() {
                @Override
                public void run() {
                    suppressClick = true;
                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        hideGuideTip();
                        startParamsX = controllerParams.x;
                        startParamsY = controllerParams.y;
                        touchStartX = motionEvent.getRawX();
                        touchStartY = motionEvent.getRawY();
                        pressHandler.postDelayed(longPressed, 200);
                        break;

                    case MotionEvent.ACTION_UP:
                        pressHandler.removeCallbacks(longPressed);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The x difference is reversed because x counts from the right edge: a
                        // finger moving 30 px right gives touchStartX - rawX = -30, so x drops by
                        // 30 and the view moves right. y uses the normal direction, since a
                        // positive y moves down.
                        controllerParams.x = startParamsX + (int) (touchStartX - motionEvent.getRawX());
                        controllerParams.y = startParamsY + (int) (motionEvent.getRawY() - touchStartY);
                        // update
                        windowManager.updateViewLayout(controllerView, controllerParams);
                        break;
                }
                // Returning false leaves the event to the button, so its click listener still runs
                // after ACTION_UP and suppressClick decides whether the click acts.
                return false;
            }
        };

        // This is where the buttons first receive a non-null drag listener, since touchListener
        // has just been assigned above.
        homeButton.setOnTouchListener(touchListener);

        recordButton.setOnTouchListener(touchListener);

        exitButton.setOnTouchListener(touchListener);
    }

    /**
     * Nulling the field after release lets releaseRecorder and later recordings call this again
     * without releasing the same display twice.
     */
    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    /**
     * Stops the projection held by the application object; it is called only from onDestroy.
     */
    private void stopMediaProjection() {
        MediaProjection mediaProjection = RecorderApplication.getInstance().getMediaProjection();
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        Log.e(logTag, "MediaProjection Stopped");
    }

    /**
     * The mkdirs result is only logged; prepareRecorder checks the directory again before each
     * recording and reports a failure there.
     */
    private void ensureOutputDir() {

        outputDir = new File(VideoStorage.videoDir);
        if (!outputDir.exists()) {
            if (outputDir.mkdirs()) {
                Log.e("MK", "TRUE");
            } else {
                Log.e("MK", "FALSE  " + VideoStorage.videoDir);
            }
        }
    }

    /**
     * Set true by a successful prepare and false when prepare throws; beginRecording goes on only
     * when it is true.
     */
    private boolean recorderPrepared = false;
    /**
     * The quoted '.mp4' is literal text, so a name is the local year, month, day, hour, minute and
     * second joined by dashes, plus .mp4; Locale.US keeps the digits ASCII.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);

    /**
     * MediaRecorder requires this order: sources, then output format, then frame rate, encoders
     * and bit rates, then output file and size, with prepare last. Moving a setter across these
     * steps throws IllegalStateException.
     */
    @SuppressLint("NewApi")
    private void prepareRecorder() {
        try {
            Log.e("InitRecorder", "Init Recorder");
            Log.e("Media Recoder", "WIDTH-HEIGHT-FRAMERATE-BIT-ORIENTATION-->" + displayWidth + "-" + displayHeight + "--" + frameRate + "-" + bitRate + "-" + orientationMode);
            // If the directory is missing and cannot be created, a toast is shown and no recorder
            // is built for this attempt.
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                Toast.makeText(getApplicationContext(), "Unable to create output directory.\nCannot record screen.", Toast.LENGTH_SHORT).show();
            } else {
                String outputFile = timeFormat.format(new Date());
                outputPath = new File(outputDir, outputFile).getAbsolutePath();
                mediaRecorder = new MediaRecorder();
                if (recordConfig.isRecordAudioEnabled()) {
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setVideoFrameRate(frameRate);
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    // Audio is AAC, stereo, 44.1 kHz, at 98304 bits per second; the video-only
                    // branch sets no audio source, so no microphone input is opened.
                    mediaRecorder.setAudioEncodingBitRate(98304);
                    mediaRecorder.setAudioChannels(2);
                    mediaRecorder.setAudioSamplingRate(44100);
                } else {
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setVideoFrameRate(frameRate);
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                }
                mediaRecorder.setVideoEncodingBitRate(bitRate);
                mediaRecorder.setOutputFile(outputPath);
                // Must run after the encoder is chosen and before prepare, because it sets both
                // the video size and the orientation hint.
                configureOrientation();
                mediaRecorder.prepare();
                recorderPrepared = true;
            }
        } catch (IOException e) {
            // Only an IOException from prepare is handled here; a setter's IllegalStateException
            // propagates to the catch in beginRecording.
            recorderPrepared = false;
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            Log.e("Init Media recorder", "Fail prepare");
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Please check the permission of use camera !", Toast.LENGTH_LONG).show();
        }
    }

    private void configureOrientation() {
        mediaRecorder.setVideoSize(displayWidth, displayHeight);
        int rotation = shakeDetector.getRotation();
        int orientation = orientationDegrees.get(rotation);
        // mode 2 keeps landscape output, mode 1 keeps portrait output, other modes follow the rotation
        if (orientationMode == 2) {
            // Example: in mode 2 at ROTATION_0, the table value 0 becomes 270, while at
            // ROTATION_90 the table value 270 is kept; in mode 1, ROTATION_90 and ROTATION_270
            // both become 0.
            orientation = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? 270 : orientation);
        } else if (orientationMode == 1) {
            orientation = ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ? 0 : orientation);
        }
        Logger.info(logTag, "setSizeAndOrientation2  ORIENTATION  " + orientationMode + "  rotation   " + rotation + "  orientation " + orientation + "  " + displayWidth + "  " + displayHeight);
        mediaRecorder.setOrientationHint(orientation);
    }

    /**
     * Mirrors the projection into the recorder's input surface, which exists only after prepare
     * for a SURFACE source. Any failure, including a missing projection, returns null and no
     * recording starts.
     */
    @SuppressLint("NewApi")
    private VirtualDisplay createVirtualDisplay() {
        try {
            Surface surface = mediaRecorder.getSurface();
            if (surface == null) {
                return null;
            }
            return RecorderApplication.getInstance().getMediaProjection().createVirtualDisplay("Project", displayWidth, displayHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, surface, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("NewApi")
    private void beginRecording() {
        try {
            // Without a projection nothing can be captured, so the service shuts itself down
            // instead of building a recorder.
            if (RecorderApplication.getInstance().getMediaProjection() == null) {
                stopSelf();
                return;
            }
            lastOperationTime = System.currentTimeMillis();
            Logger.debug(logTag, "shareScreen   mMediaProjection!=null");
            prepareRecorder();
            if (recorderPrepared) {
                virtualDisplay = createVirtualDisplay();
                if (virtualDisplay != null) {
                    // The flag and UI switch to recording before mediaRecorder.start, so if start
                    // throws, the outer catch leaves recording true and stopRecording can still
                    // release the recorder.
                    recording = true;
                    updateRecordingUi();
                    mediaRecorder.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The recorder is reset and released before the virtual display is released, and the field is
     * nulled so a second call does nothing.
     */
    private void releaseRecorder() {
        Log.e("StopProjection", "StopProjecttion");
        if (mediaRecorder != null) {
            try {
                // stop() throws a RuntimeException when no valid frames were captured, for example
                // when stopping right after starting. The catch keeps the release and stopRecording
                // going.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            releaseVirtualDisplay();
            mediaRecorder = null;
        }
    }

    /**
     * updateProjectorConfig scales from the screen size, so initDisplayMetrics must have run
     * before this.
     */
    private void loadConfig() {
        recordConfig = ConfigLoader.getInstance(this).getSettings();
        Log.e("NewConfig", "updateConfig  " + recordConfig.toString());
        updateProjectorConfig(recordConfig);
    }

    /**
     * In the recording state it hides or shows the controller according to settings, swaps in the
     * stop-style notification and starts the timer. Otherwise it restores the controller, swaps
     * back the start notification and validates the finished file. Each call ends with one local
     * broadcast.
     */
    private void updateRecordingUi() {
        String broadcastType;
        if (recording) {// start record
            if (recordConfig.isHideFloatboxWhileRecording()) {// 不显示悬浮窗录制
                controllerView.setVisibility(View.INVISIBLE);
            } else {
                controllerView.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                recordButton.setImageResource(R.drawable.float_stop_record);
            }
            showRecordingNotification();
            broadcastType = "com.solrorel.recorder.start";
            recordStartTime = System.currentTimeMillis();
            // This first message starts the once-per-second update loop.
            timerHandler.sendEmptyMessage(timerWhat);
        } else {
            controllerView.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.INVISIBLE);
            recordButton.setImageResource(R.drawable.float_start_record);
            // update notification
            if (notification != null) {
                // Clears the elapsed time in the stored recording notification before
                // showStartNotification replaces it under the same ID.
                notification.contentView.setTextViewText(R.id.tv_time_notification, null);
                notificationManager.notify(515354, notification);
            }
            showStartNotification();
            broadcastType = "com.vhsow.recorder.stop";
            Toast.makeText(getApplicationContext(), R.string.screen_record_finish, Toast.LENGTH_SHORT).show();
            // outputPath is the file from the latest prepareRecorder; releaseRecorder has already
            // finalized it, so the duration check reads a closed file.
            if (checkVideo(outputPath)) {
                VideoStorage.scanMediaFile(new File(outputPath));
                VideoStorage.setVideoListChanged(true);
            } else {
                Logger.debug(logTag, "record video error  and  have  delete");
            }
            DeviceUtils.trackEvent("视频录制结束", null, null);
        }
        // broadcast the recording state locally
        Intent intent = new Intent(broadcastType);
        // Delivered through LocalBroadcastManager, so only receivers registered with it in this
        // app's process get it.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping anywhere on the layout sends STOP_RECORD to onStartCommand. The built notification
     * and the manager are kept in fields so the timer can rewrite the time text, and ID 515354
     * replaces the start notification.
     */
    private void showRecordingNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent stopIntent = new Intent(this, RecordService.class);
        stopIntent.putExtra("CMD", "STOP_RECORD");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(false).setOngoing(true);
        RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_stop_record);
        customView.setOnClickPendingIntent(R.id.rl_root_notification, stopPendingIntent);
        // custom notification layout
        builder.setContent(customView);
        // display the notification
        notification = builder.build();
        notificationManager.notify(515354, notification);
    }

    /**
     * Builds the idle notification with start, review and exit areas; posting under ID 515354
     * replaces any recording notification.
     */
    private void showStartNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setShowWhen(false);

        RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_start_record);
        Intent startIntent = new Intent(this, RecordService.class);
        startIntent.putExtra("CMD", "PREPARE_START_RECORD");
        // Intent extras do not count toward PendingIntent identity, so the distinct request codes
        // 5, 6 and 7 keep the start and exit service intents from matching each other or the stop
        // intent, which uses 0.
        PendingIntent startPendingIntent = PendingIntent.getService(this, 5, startIntent, 0);
        customView.setOnClickPendingIntent(R.id.rl_start_notification, startPendingIntent);

        Intent reviewIntent = new Intent(this, MainActivity.class);
        reviewIntent.putExtra("showReview", true);
        PendingIntent reviewPendingIntent = PendingIntent.getActivity(this, 6, reviewIntent, 0);
        customView.setOnClickPendingIntent(R.id.rl_review_notification, reviewPendingIntent);

        Intent exitIntent = new Intent(this, RecordService.class);
        exitIntent.putExtra("CMD", "EXIT_RECORDER");
        PendingIntent exitPendingIntent = PendingIntent.getService(this, 7, exitIntent, 0);
        customView.setOnClickPendingIntent(R.id.rl_exit_notification, exitPendingIntent);

        // custom notification layout
        builder.setContent(customView);
        // display the notification
        notificationManager.notify(515354, builder.build());
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(515354);
    }

    /**
     * Like screen-off, every shake calls stopRecording, which does nothing unless a recording is
     * running.
     */
    @Override
    public void onShake() {
        Log.e(logTag, "hearShake");
        if (recording) {
            DeviceUtils.trackEvent("结束录制", "通过摇一摇", null);
        }
        stopRecording();
    }
    /**
     * Created on the thread that constructs the service, the main thread, so it can touch views.
     * Each message updates the time and schedules the next one a second later, but only while
     * recording with the controller shown; otherwise the loop ends.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case timerWhat:
                    if (recording && !recordConfig.isHideFloatboxWhileRecording()) {
                        // Elapsed milliseconds are cast to int, which holds up to about 24.8 days
                        // before overflowing.
                        String time = DeviceUtils.formatDuration((int) (System.currentTimeMillis() - recordStartTime));
                        timeText.setText(time);
                        if (notification != null) {
                            notification.contentView.setTextViewText(R.id.tv_time_notification, time);
                            notificationManager.notify(515354, notification);
                        }
                        timerHandler.sendEmptyMessageDelayed(timerWhat, 1000);
                    }
                    break;
            }
        }
    };
    /**
     * A final field with a literal initializer is a constant variable, so it can serve as the case
     * label above.
     */
    private final int timerWhat = 100;

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(logTag, "onConfigurationChanged");
    }

    /**
     * Order matters: the window manager comes before every overlay, metrics come before
     * loadConfig, the sensor comes before any recording reads the rotation, and the output
     * directory comes before prepareRecorder.
     */
    @Override
    public void onCreate() {
        Logger.debug(logTag, "SERVICE  onCreate ");
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        initDisplayMetrics();
        loadConfig();
        initControllerView();
        bindControllerListeners();
        initSensor();
        initCountDownView();
        ensureOutputDir();
        showStartNotification();
        // Turned on according to settings here and always turned off in onDestroy.
        DeviceUtils.setShowTouches(recordConfig.isShowTouchesEnabled());
        registerScreenOffReceiver();

        showGuideTip();
    }

    /**
     * Commands arrive as a case-insensitive CMD extra, and any exception while handling one is
     * caught and printed. A null intent, such as on a sticky restart, is ignored, and the default
     * Service result is returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(logTag, "RecordService  onStartCommand  ");
        if (intent != null) {
            try {
                String cmd = intent.getStringExtra("CMD");
                if (cmd != null) {
                    Log.e(logTag, "RecordService  onStartCommand  " + cmd);
                    if (cmd.equalsIgnoreCase("STOP_RECORD")) {
                        // The extra changes only which event label is tracked; both paths stop the
                        // same way.
                        if (intent.getBooleanExtra("fromStartFragment", false)) {
                            DeviceUtils.trackEvent("结束录制", "通过主页按钮", null);
                        } else {
                            DeviceUtils.trackEvent("结束录制", "通过通知栏", null);
                        }
                        stopRecording();
                    } else if (cmd.equalsIgnoreCase("UPDATE_CONFIG")) {
                        Log.e("RecordService", "UPDATE CONFIG");
                        // Reloaded values take effect at the next prepareRecorder; the
                        // show-touches setting is applied only in onCreate and is not reapplied
                        // here.
                        controllerView.setVisibility(View.VISIBLE);
                        loadConfig();
                    } else if (cmd.equalsIgnoreCase("EXIT_RECORDER")) {
                        cancelNotification();

                        stopSelf();
                    } else if (cmd.equalsIgnoreCase("PREPARE_START_RECORD")) {
                        DeviceUtils.trackEvent("开始录制", "通过通知栏", null);
                        // Collapses the notification shade and other system dialogs before the
                        // countdown begins.
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        beginStartRecord();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tears down in the reverse direction of onCreate: overlays, guide tip, projection,
     * notification, show-touches, screen-off receiver and shake listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "SETVICE  onDestroy");
        if (controllerView != null) {
            windowManager.removeView(controllerView);
        }
        if (countDownView != null) {
            windowManager.removeView(countDownView);
        }
        hideGuideTip();
        stopMediaProjection();
        cancelNotification();
        DeviceUtils.setShowTouches(false);
        unregisterReceiver(screenOffReceiver);
        stopShakeListener();
    }

    /**
     * The guard makes repeated calls from a shake, screen-off, the button or the notification
     * no-ops. The flag goes false first so the timer stops rescheduling, and the recorder is
     * released before updateRecordingUi checks the output file.
     */
    public void stopRecording() {
        if (recording) {
            lastOperationTime = System.currentTimeMillis();
            recording = false;
            releaseRecorder();
            updateRecordingUi();
            timerHandler.removeMessages(timerWhat);
        }
    }

    /**
     * Public entry point used when a countdown finishes or when there is no countdown; it goes
     * straight to beginRecording.
     */
    public void startRecording() {
        beginRecording();
    }
}
