/*
 * Plain holder of the current recording settings, with getters only. The fields are
 * package-private, so ConfigLoader in the same package assigns them directly and nothing outside
 * the package can change them.
 */
package com.solrorel.recorder.util;

/**
 * The recording settings. ConfigLoader keeps one instance and writes every saved value into it.
 * List settings are held as the 1-based ids that the settings lists store.
 */
public class AppSettings {

    /**
     * load() falls back to these initial values while a preference key has never been saved.
     */
    boolean hideFloatboxWhileRecording = false;
    boolean recordAudioEnabled = false;
    boolean showTouchesEnabled = false;
    /**
     * Id "1" reads index 0 of the AppConfig tables, so the default size is 100 percent.
     */
    String sizeId = "1";
    String orientationId = "1";
    /**
     * Id "2" reads index 1 of COUNTDOWNS, a 3 second countdown.
     */
    String countdownId = "2";
    String frameRateId = "1";
    String bitRateId = "1";

    public boolean isHideFloatboxWhileRecording() {
        return hideFloatboxWhileRecording;
    }

    public boolean isRecordAudioEnabled() {
        return recordAudioEnabled;
    }

    public boolean isShowTouchesEnabled() {
        return showTouchesEnabled;
    }

    public String getSizeId() {
        return sizeId;
    }

    public String getOrientationId() {
        return orientationId;
    }

    public String getCountdownId() {
        return countdownId;
    }

    public String getFrameRateId() {
        return frameRateId;
    }

    public String getBitRateId() {
        return bitRateId;
    }

    @Override
    public String toString() {
        return "AppSettings{hideFloatboxWhileRecording=" + hideFloatboxWhileRecording
                + ", recordAudioEnabled=" + recordAudioEnabled
                + ", showTouchesEnabled=" + showTouchesEnabled
                + ", sizeId=" + sizeId
                + ", orientationId=" + orientationId
                + ", countdownId=" + countdownId
                + ", frameRateId=" + frameRateId
                + ", bitRateId=" + bitRateId + "}";
    }
}
