/*
 * Tests ShakeDetector by feeding it accelerometer events built with Robolectric's
 * SensorEventBuilder. The callback counts shakes, and getRotation is read after runs of readings
 * that point gravity one way.
 */
package com.solrorel.recorder.util;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    private int shakes;
    private final ShakeDetector detector = new ShakeDetector(() -> shakes++);

    private void read(long millis, float x, float y, float z) {
        detector.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).setTimestamp(millis * 1000000).build());
    }

    @Test
    public void aStrongReadingIsAShakeOnceAGap() {
        // Trace: a resting reading and (12, 12, 0) at 100 ms are not shakes. (30, 9.8, 0) at 200
        // ms counts as one. The strong reading at 700 ms, 500 ms later, is ignored. The one at
        // 1300 ms, 1100 ms after the first shake, counts again.
        read(0, 2f, 9.8f, 1f);
        read(100, 12f, 12f, 0f);
        assertEquals(0, shakes);
        read(200, 30f, 9.8f, 0f);
        assertEquals(1, shakes);
        read(700, -30f, 9.8f, 0f);
        assertEquals(1, shakes);
        read(1300, 30f, 9.8f, 0f);
        assertEquals(2, shakes);
    }

    @Test
    public void gravityTellsTheRotation() {
        assertEquals(Surface.ROTATION_0, detector.getRotation());
        float[][] readings = {{0f, 9.8f}, {9.8f, 0f}, {0f, -9.8f}, {-9.8f, 0f}};
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        for (int i = 0; i < 4; i++) {
            // Each direction gets twenty readings 1 ms apart, so gravity holds steady before the
            // rotation is checked.
            for (int n = 0; n < 20; n++) {
                read(i * 1000 + n, readings[i][0], readings[i][1], 0.5f);
            }
            assertEquals(rotations[i], detector.getRotation());
        }
        // one reading the other way is a jolt, not a turn
        read(5000, 9.8f, 0f, 0f);
        assertEquals(Surface.ROTATION_270, detector.getRotation());
    }
}
