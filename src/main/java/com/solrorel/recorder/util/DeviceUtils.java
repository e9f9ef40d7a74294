/*
 * Static helpers that read device facts, convert units and durations, send analytics hits, switch
 * the system "show touches" setting and query running services and installed packages. Most
 * methods reach the system through the application-wide context from RecorderApplication, so that
 * context must exist before they are called; only isServiceRunning and isPackageInstalled take a
 * caller's context. Methods keep no state between calls.
 */
package com.solrorel.recorder.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solrorel.recorder.RecorderApplication;

import java.util.List;

public class DeviceUtils {

    /**
     * Width in pixels of the default display, taken through the application context.
     */
    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) RecorderApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * format duration mills to mm:ss
     */
    public static String formatDuration(int duration) {
        // Whole seconds within the current minute; for example 61500 ms gives 61 % 60 = 1 second
        // and 1 minute, so "01:01".
        int sec = (duration / 1000) % 60;
        // Any positive length under one second shows as "00:01" rather than "00:00", so very short
        // clips do not read as empty.
        if (duration > 0 && duration < 1000) {
            sec = 1;
        }
        int min = (duration / 1000) / 60;
        return String.format("%02d:%02d", min, sec);
    }

    public static void trackScreen(String screenName) {
        Tracker tracker = RecorderApplication.getTracker();
        // The screen name is set on the shared tracker, so later hits from it also carry this name
        // until it is set again.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(String category, String action, String label) {
        RecorderApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Turns the system "show touches" setting on or off; without write permission
     * the settings screen to grant it is opened instead.
     */
    public static void setShowTouches(boolean show) {
        try {
            int value = show ? 1 : 0;
            // From Android M on, writing system settings needs a runtime grant; without it the
            // user is sent to the grant screen for this package and the setting is left unchanged,
            // so the call must be repeated after the grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(RecorderApplication.getContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + RecorderApplication.getContext().getPackageName()));
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    RecorderApplication.getContext().startActivity(intent);
                    return;
                }
            }
            Settings.System.putInt(RecorderApplication.getContext().getContentResolver(), "show_touches", value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* 判断服务是否开启 */
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            // Matches on the fully qualified class name of each running service; the first match
            // ends the scan.
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static int dpToPx(int dp) {
        float density = RecorderApplication.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input, e.g. 3
        // dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        int pixels = (int) (dp * density + 0.5f);
        return pixels;
    }

    /**
     * Check if package installed
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            // A package that is not installed makes this lookup throw, which the catch below turns
            // into false.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            return info != null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

}
