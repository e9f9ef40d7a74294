package com.solrorel.recorder;

/**
 * The styleables that the settings rows read, from res/values/attrs.xml.
 */
public final class AppStyles {

    public static final class SettingsStyleable {
        /** Index 0 title, 1 summary, 2 entries shown, 3 stored values. */
        public static final int[] SettingsItem = R.styleable.SettingsItem;
    }
}
