/*
 * Gives the rest of the app static access to the one Application object: onCreate stores itself
 * and a new Tracker, and the static getters read those, so they work only after onCreate has run.
 * The MediaProjection is a plain field with no checks, so the next reader gets whatever was set
 * last, and null until then.
 */
package com.solrorel.recorder;

import android.app.Application;
import android.content.Context;
import android.media.projection.MediaProjection;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app-wide context, the analytics tracker and the screen-capture grant that the Start
 * page hands to RecordService.
 */
public class RecorderApplication extends Application {

    private static RecorderApplication instance;
    private Tracker tracker;
    private MediaProjection mediaProjection;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        tracker = new Tracker();
    }

    public static RecorderApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Tracker getTracker() {
        return instance.tracker;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }
}
