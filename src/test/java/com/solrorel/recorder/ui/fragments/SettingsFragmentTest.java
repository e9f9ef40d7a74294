/*
 * Robolectric test that the settings page stores its choices in the default SharedPreferences and
 * shows them again. It flips the record-audio switch and picks an item in the countdown dialog. It
 * then checks the stored values and opens a second main activity to see them read back into its
 * views.
 */
package com.solrorel.recorder.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import com.solrorel.recorder.R;
import com.solrorel.recorder.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static Activity openSettings() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.rl_main_tag_settings).performClick();
        return activity;
    }

    private static Switch audioSwitch(Activity activity) {
        // Each setting row is an included layout whose inner ids repeat. The inner view is
        // therefore looked up inside its own row, not in the whole activity.
        return activity.findViewById(R.id.switch_item_audio).findViewById(R.id.switch_switch_item);
    }

    private static TextView countdownValue(Activity activity) {
        return activity.findViewById(R.id.list_item_countdown).findViewById(R.id.tv_item_current_value);
    }

    @Test
    public void aChangedSettingIsStoredAndShownAgain() {
        Activity activity = openSettings();
        assertFalse(audioSwitch(activity).isChecked());
        assertEquals("3 seconds", countdownValue(activity).getText().toString());

        // The switch is marked pressed before the click, as a real touch would leave it.
        audioSwitch(activity).setPressed(true);
        audioSwitch(activity).performClick();
        activity.findViewById(R.id.list_item_countdown).findViewById(R.id.rl_list_item_root).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 must store "4" and show "10 seconds", so list position, stored value and label
        // all differ. Before the change, the shown value is 3 seconds.
        shadowOf(dialog).clickOnItem(3);
        // Picking an item must close the dialog by itself, with no confirm button.
        assertFalse(dialog.isShowing());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(preferences.getBoolean(activity.getString(R.string.pref_record_audio_enable), false));
        assertEquals("4", preferences.getString(activity.getString(R.string.pref_counddown_value), null));

        // A fresh activity must read both values back from preferences, not from the first
        // activity's views.
        Activity again = openSettings();
        assertTrue(audioSwitch(again).isChecked());
        assertEquals("10 seconds", countdownValue(again).getText().toString());
    }
}
