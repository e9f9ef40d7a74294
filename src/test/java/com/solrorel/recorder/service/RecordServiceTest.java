/*
 * Exercises RecordService, MainActivity and the notification together under Robolectric, reaching
 * into private service fields by name through ReflectionHelpers. setUp gives each test a cleared
 * static recording flag, an accelerometer, a mocked MediaProjection whose virtual display is a
 * mock, and a receiver that records the local start and stop broadcasts in order. Robolectric only
 * records started-service intents, so deliverStartedCommand hands each one to the controller.
 * Time-based work such as the countdown runs only when idle advances the main looper.
 */
package com.solrorel.recorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;


import com.solrorel.recorder.R;
import com.solrorel.recorder.RecorderApplication;
import com.solrorel.recorder.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {

    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<RecordService> controller;
    private RecordService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The flag is static, so it is cleared by hand before every test.
        RecordService.recording = false;
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without this, getDefaultSensor(TYPE_ACCELEROMETER) has nothing to return, and the shake
        // case could not reach a registered listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MediaProjection projection = mock(MediaProjection.class);
        // Any createVirtualDisplay call returns a mock VirtualDisplay, which the failed-stop test
        // later checks was released.
        when(projection.createVirtualDisplay(anyString(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any()))
                .thenReturn(mock(VirtualDisplay.class));
        RecorderApplication.getInstance().setMediaProjection(projection);
        IntentFilter filter = new IntentFilter("com.solrorel.recorder.start");
        // Both actions go into one filter, so broadcasts keeps start and stop in the order they
        // were sent, and the tests compare its toString.
        filter.addAction("com.vhsow.recorder.stop");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void createService() {
        // Only onCreate runs here; no start command is delivered.
        controller = Robolectric.buildService(RecordService.class).create();
        service = controller.get();
    }

    private static void idle(int seconds) {
        // idleFor runs the main-looper tasks due within that span, so countdown ticks and posted
        // work happen only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View controllerView() {
        // Reads the field by name, so renaming it in RecordService breaks these helpers.
        return ReflectionHelpers.getField(service, "controllerView");
    }

    private View notificationView() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(515354);
        assertNotNull(notification);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** Clicks the record button on the controller, as after a pause longer than the double-tap guard. */
    private void clickRecord() {
        // The double-tap guard compares against this time, and 0 puts the last operation as far
        // back as possible.
        ReflectionHelpers.setField(service, "lastOperationTime", 0L);
        controllerView().findViewById(R.id.imgbtn_record).performClick();
    }

    private void startRecording() {
        clickRecord();
        // Four seconds covers the default 3 second countdown.
        idle(4);
        assertTrue(RecordService.isRecording());
    }

    /** Hands the service the command that the last started service intent carries. */
    private void deliverStartedCommand() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails here if the last started service was some other class.
        assertEquals(RecordService.class.getName(), intent.getComponent().getClassName());
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void startButtonAsksForCaptureAndAGrantStartsTheService() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // the overlay permission is asked for first, on request 1234
        assertEquals(1234, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.findViewById(R.id.imgbtn_start_record).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        // The second request, with code 88, is the screen capture request.
        assertEquals(88, request.requestCode);

        // The result data carries a binder with a mocked IMediaProjection attached under the
        // projection extra key, which the activity turns into the MediaProjection checked below.
        Binder grant = new Binder();
        grant.attachInterface(mock(android.media.projection.IMediaProjection.class),
                "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", grant);
        // Cleared first, so the assertion below shows that the activity stored a new projection.
        RecorderApplication.getInstance().setMediaProjection(null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));

        assertNotNull(RecorderApplication.getInstance().getMediaProjection());
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedCaptureShowsTheTip() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // Drains the overlay permission request, so the next request taken is the capture request.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.imgbtn_start_record).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.record_permission_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theServiceShowsTheControllerAndTheStartNotification() {
        createService();
        // True only if the service added the controller view to a window during create.
        assertTrue(controllerView().isAttachedToWindow());
        View notification = notificationView();
        assertNotNull(notification.findViewById(R.id.rl_start_notification));
    }

    @Test
    public void recordCountsDownThenRecords() {
        createService();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        clickRecord();
        TextView countdown = ReflectionHelpers.getField(service, "countDownText");
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // The default countdown id "2" reads 3 seconds from AppConfig.COUNTDOWNS.
        assertEquals("3", countdown.getText().toString());
        assertFalse(RecordService.isRecording());

        idle(4);
        assertTrue(RecordService.isRecording());
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
        ShadowMediaRecorder shadowRecorder = Shadow.extract(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertTrue(shadowRecorder.getOutputPath().endsWith(".mp4"));
        assertNotNull(notificationView().findViewById(R.id.tv_time_notification));
        assertEquals(View.VISIBLE, controllerView().findViewById(R.id.tv_time).getVisibility());
        // Only the start broadcast has been sent so far.
        assertEquals("[com.solrorel.recorder.start]", broadcasts.toString());
        TextView tip = activity.findViewById(R.id.tv_start_tip);
        assertEquals(app.getString(R.string.stop_tip), tip.getText().toString());
        // Releases the recorder so no recording carries into the next test.
        service.stopRecording();
    }

    @Test
    public void eachWayToStopEndsTheRecording() {
        createService();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // All five ways run on one service and one activity, so each pass must leave them able to
        // record again; broadcasts and toasts are cleared at the start of each pass.
        for (String way : new String[] {"controller", "notification", "start page", "shake", "screen off"}) {
            broadcasts.clear();
            ShadowToast.reset();
            startRecording();
            switch (way) {
            case "controller":
                clickRecord();
                break;
            case "notification":
                notificationView().findViewById(R.id.rl_root_notification).performClick();
                // The click only starts the service with an intent; the command is then handed
                // over by hand.
                deliverStartedCommand();
                break;
            case "start page":
                activity.findViewById(R.id.imgbtn_start_record).performClick();
                deliverStartedCommand();
                break;
            case "shake":
                // A raw length of about 31.6, about 3.2 g, which is above the 2.5 g shake
                // threshold.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setValues(new float[] {30f, 9.8f, 0f})
                        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).build());
                break;
            default:
                // A system broadcast sent through the application, not through the local manager.
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                break;
            }
            // Runs any main-looper work that the stop posts before the checks.
            idle(1);
            assertFalse(way, RecordService.isRecording());
            assertEquals(way, "[com.solrorel.recorder.start, com.vhsow.recorder.stop]", broadcasts.toString());
            assertEquals(way, app.getString(R.string.screen_record_finish), ShadowToast.getTextOfLatestToast());
            // The notification has gone back to its start layout, ready for the next pass.
            assertNotNull(way, notificationView().findViewById(R.id.rl_start_notification));
        }
    }

    @Test
    public void aStopThatFailsRightAfterTheStartStillReleasesTheRecorder() {
        createService();
        startRecording();
        MediaRecorder recorder = mock(MediaRecorder.class);
        // A stop that throws, as MediaRecorder.stop does when no data has been recorded yet.
        doThrow(new RuntimeException("stop failed")).when(recorder).stop();
        ReflectionHelpers.setField(service, "mediaRecorder", recorder);
        // This is the mock display from setUp, so its release can be verified.
        VirtualDisplay display = ReflectionHelpers.getField(service, "virtualDisplay");

        service.stopRecording();
        assertFalse(RecordService.isRecording());
        verify(recorder).reset();
        verify(recorder).release();
        verify(display).release();
        // Both fields are cleared even though stop threw.
        assertNull(ReflectionHelpers.getField(service, "mediaRecorder"));
        assertNull(ReflectionHelpers.getField(service, "virtualDisplay"));
    }

    private static void pick(Activity activity, int listItem, int index) {
        // Opens the setting's list dialog from its row, then clicks the item at that 0-based
        // index.
        activity.findViewById(listItem).findViewById(R.id.rl_list_item_root).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void aSettingsChangeReachesTheRunningServiceForTheNextRecording() {
        createService();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RecordService.class);
        // Reports RecordService as running, so the settings page passes each change to it as a
        // started-service command.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.rl_main_tag_settings).performClick();
        // Index 1 is 75 percent, index 2 of orientation keeps landscape, and index 0 of countdown
        // means no countdown, so the click below records at once.
        pick(activity, R.id.list_item_resolution, 1);
        deliverStartedCommand();
        pick(activity, R.id.list_item_orientation, 2);
        deliverStartedCommand();
        pick(activity, R.id.list_item_countdown, 0);
        deliverStartedCommand();

        clickRecord();
        assertTrue(RecordService.isRecording());
        Point screen = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screen);
        ShadowMediaRecorder recorder = Shadow.extract(ReflectionHelpers.getField(service, "mediaRecorder"));
        // Integer scaling of the real screen size, so a screen 1080 wide would give 810.
        assertEquals(screen.x * 75 / 100, recorder.getVideoWidth());
        assertEquals(screen.y * 75 / 100, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        // This is AppConfig.calculateBitRate of the scaled size, for example 810 x 1440 x 3 =
        // 3499200.
        assertEquals(recorder.getVideoWidth() * recorder.getVideoHeight() * 3, recorder.getVideoEncodingBitRate());
        // Orientation id 3 reads ORIENTATIONS[2], which is 2.
        assertEquals(2, (int) ReflectionHelpers.getField(service, "orientationMode"));
        service.stopRecording();
    }

    @Test
    public void notificationReviewOpensTheReviewPageAndExitEndsTheService() {
        createService();
        notificationView().findViewById(R.id.rl_review_notification).performClick();
        Intent review = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), review.getComponent().getClassName());
        // The review page is asked for through this extra on MainActivity.
        assertTrue(review.getBooleanExtra("showReview", false));

        notificationView().findViewById(R.id.rl_exit_notification).performClick();
        deliverStartedCommand();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void controllerHomeOpensTheAppAndExitEndsTheService() {
        createService();
        controllerView().findViewById(R.id.imgbtn_home).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Home opens the app but leaves the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
        controllerView().findViewById(R.id.imgbtn_exit).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
