/*
 * Receives accelerometer readings from the time start registers it until stop unregisters it. Each
 * reading updates a low-pass gravity estimate that getRotation reads. Separately, the raw
 * magnitude of each reading is compared with the shake threshold and the one-second gap, and the
 * listener's onShake is called from onSensorChanged when both are met.
 */
package com.solrorel.recorder.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Listens to the accelerometer: a reading well above gravity is a shake, and the gravity that the
 * readings settle on tells which way the device is turned.
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    /** A reading this many times gravity or more counts as a shake. */
    private static final float SHAKE_G_FORCE = 2.5f;
    /** One shake is reported at most once in this many milliseconds. */
    private static final long SHAKE_GAP_MS = 1000;
    /** Share of the former gravity kept with each reading, which filters out short jolts. */
    private static final float GRAVITY_KEPT = 0.8f;

    private final ShakeListener listener;
    private SensorManager sensorManager;
    private float[] gravity;
    /**
     * Starting one gap in the past lets a shake at a timestamp of 0 ms or later be reported at
     * once.
     */
    private long lastShakeTime = -SHAKE_GAP_MS;

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    public void start(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        // Guarded, so calling stop before start, or calling it twice, does nothing.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    /**
     * The device's rotation as a Surface.ROTATION_* value: the axis that gravity pulls along most,
     * ROTATION_0 until a reading comes.
     */
    public int getRotation() {
        if (gravity == null) {
            return Surface.ROTATION_0;
        }
        float x = gravity[0];
        float y = gravity[1];
        if (Math.abs(x) > Math.abs(y)) {
            return x > 0 ? Surface.ROTATION_90 : Surface.ROTATION_270;
        }
        // Ties between |x| and |y| fall here, so gravity (5, 5, 7) gives ROTATION_0.
        return y >= 0 ? Surface.ROTATION_0 : Surface.ROTATION_180;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The first reading seeds the estimate so it is not pulled up from zero.
        if (gravity == null) {
            gravity = new float[] {x, y, z};
        } else {
            // Example: a kept 9.8 and a jolt reading of 30 give 0.8 * 9.8 + 0.2 * 30 = 13.84, so a
            // single spike moves the estimate only a fifth of the way.
            gravity[0] = GRAVITY_KEPT * gravity[0] + (1 - GRAVITY_KEPT) * x;
            gravity[1] = GRAVITY_KEPT * gravity[1] + (1 - GRAVITY_KEPT) * y;
            gravity[2] = GRAVITY_KEPT * gravity[2] + (1 - GRAVITY_KEPT) * z;
        }
        // Uses the raw reading, not the filtered gravity: (30, 9.8, 0) has a length of about 31.6,
        // about 3.2 g, which is a shake.
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        // Sensor timestamps are in nanoseconds, divided down to milliseconds to compare with
        // SHAKE_GAP_MS.
        long now = event.timestamp / 1000000;
        if (gForce >= SHAKE_G_FORCE && now - lastShakeTime >= SHAKE_GAP_MS) {
            lastShakeTime = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
