/*
 * Mirrors SharedPreferences into one AppSettings object. The constructor loads once, and each save
 * commits a single key and then reloads every field, so callers holding the AppSettings see the
 * change without asking again.
 */
package com.solrorel.recorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solrorel.recorder.R;

/**
 * Reads and stores the recording settings in the app's default SharedPreferences under the pref_*
 * keys. One loader and one AppSettings serve the app, so a save shows in every holder of it.
 */
public class ConfigLoader {

    private static ConfigLoader instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final AppSettings settings = new AppSettings();

    private ConfigLoader(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Loaded before getInstance returns, so no caller sees the bare defaults once stored
        // values exist.
        load();
    }

    public static synchronized ConfigLoader getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Comparing application contexts means a call with a different Application builds a new
        // loader with a new AppSettings, while objects fetched from the old loader keep their old
        // values.
        if (instance == null || instance.context != app) {
            instance = new ConfigLoader(app);
        }
        return instance;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public void saveBoolean(String key, boolean value) {
        // commit writes synchronously, so the load that follows reads the new value.
        preferences.edit().putBoolean(key, value).commit();
        load();
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).commit();
        load();
    }

    private void load() {
        // Each read passes the current field as the default, so a missing key leaves the value as
        // it was.
        settings.hideFloatboxWhileRecording = preferences.getBoolean(
                context.getString(R.string.pref_hide_floatbox_while_recording), settings.hideFloatboxWhileRecording);
        settings.recordAudioEnabled = preferences.getBoolean(
                context.getString(R.string.pref_record_audio_enable), settings.recordAudioEnabled);
        settings.showTouchesEnabled = preferences.getBoolean(
                context.getString(R.string.pref_show_touches_enable), settings.showTouchesEnabled);
        settings.sizeId = preferences.getString(context.getString(R.string.pref_resolution), settings.sizeId);
        settings.orientationId = preferences.getString(
                context.getString(R.string.pref_orientation), settings.orientationId);
        settings.countdownId = preferences.getString(
                context.getString(R.string.pref_counddown_value), settings.countdownId);
    }
}
