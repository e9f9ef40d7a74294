/*
 * Only constants and one formula. The tables are plain arrays indexed by setting id minus one, so
 * the default countdown id "2" reads COUNTDOWNS[1], a 3 second countdown, and size id "2" reads 75
 * from both rate tables.
 */
package com.solrorel.recorder.util;

/**
 * Screen names for the tracker, the banner address and the recording tables. The tables are read
 * by setting id - 1, so each is as long as its list in the settings.
 */
public class AppConfig {

    public static final String PAGE_START = "开始录制页";
    public static final String PAGE_REVIEW = "视频浏览页";
    public static final String PAGE_SETTINGS = "设置页";
    public static final String PAGE_VIDEO_CUT = "视频剪切页";
    public static final String SCREEN_VIDEO_DETAIL = "视频详情页";

    /** The banner on the Start page; the ad server can't be had, so this machine serves it. */
    public static final String AD_IMAGE_URL = "http://localhost/recorder/banner.png";

    /** Output size in percent of the real screen size. */
    public static final int[] WIDTH_RATES = {100, 75, 50};
    /**
     * Indexed in step with WIDTH_RATES by the same size id.
     */
    public static final int[] HEIGHT_RATES = {100, 75, 50};
    /**
     * A single entry, so frame rate id 1 is the only valid one.
     */
    public static final int[] FRAME_RATES = {30};
    /** Bit rate id 1 is computed by calculateBitRate instead. */
    public static final int[] BIT_RATES = {0};
    /** 1 keeps portrait, 2 keeps landscape, 0 follows the rotation. */
    public static final int[] ORIENTATIONS = {0, 1, 2};
    /** Seconds before a recording starts; 0 starts at once. */
    public static final int[] COUNTDOWNS = {0, 3, 5, 10};

    /**
     * Three bits a pixel each second, about 0.1 bit a pixel a frame at 30 frames a second: 720 x
     * 1280 gives 2764800.
     */
    public static int calculateBitRate(int width, int height) {
        return width * height * 3;
    }
}
