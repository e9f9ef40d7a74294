/*
 * Shows three on/off settings and three choice settings, loads their values from the ConfigLoader
 * singleton, and stores each user change under a preference key chosen by the widget's view id.
 * initViews binds the widgets with no listeners; onResume then calls refreshViews, which pushes
 * stored values into the widgets first and attaches the listeners last, so those updates reach no
 * listener. Once a key is found, a running but idle RecordService is sent UPDATE_CONFIG before the
 * new value is saved.
 */
package com.solrorel.recorder.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrorel.recorder.R;
import com.solrorel.recorder.service.RecordService;
import com.solrorel.recorder.ui.widgets.ListSettingsItem;
import com.solrorel.recorder.ui.widgets.SwitchSettingsItem;
import com.solrorel.recorder.util.AppSettings;
import com.solrorel.recorder.util.ConfigLoader;
import com.solrorel.recorder.util.DeviceUtils;
import com.solrorel.recorder.util.Logger;

public class SettingsFragment extends Fragment {

	private final String logTag = "SettingsFragmentNew";

	private SwitchSettingsItem floatboxSwitch, audioSwitch, touchSwitch;
	private ListSettingsItem resolutionItem, orientationItem, countdownItem;

	/**
	 * Taken once in initViews from the ConfigLoader; refreshViews reads this same object on every
	 * resume.
	 */
	private AppSettings settings;

	private ConfigLoader settingsManager;

	private void initViews(View view) {
		settingsManager = ConfigLoader.getInstance(getActivity()
				.getApplicationContext());
		settings = settingsManager.getSettings();
		Logger.debug(logTag, "initViews  " + settings.toString());

		floatboxSwitch = (SwitchSettingsItem) view
				.findViewById(R.id.switch_item_floatbox);
		audioSwitch = (SwitchSettingsItem) view
				.findViewById(R.id.switch_item_audio);
		touchSwitch = (SwitchSettingsItem) view
				.findViewById(R.id.switch_item_touch);

		resolutionItem = (ListSettingsItem) view
				.findViewById(R.id.list_item_resolution);
		orientationItem = (ListSettingsItem) view
				.findViewById(R.id.list_item_orientation);
		countdownItem = (ListSettingsItem) view
				.findViewById(R.id.list_item_countdown);
		Logger.debug(logTag, " switch_item_floatbox  " + floatboxSwitch.hashCode());
		Logger.debug(logTag, " switch_item_audio  " + audioSwitch.hashCode());
		Logger.debug(logTag, " switch_item_touch  " + touchSwitch.hashCode());

		// Widgets start with no listeners; refreshViews attaches the real ones only after their
		// values are set.
		floatboxSwitch.setSwitchItemListener(null);
		audioSwitch.setSwitchItemListener(null);
		touchSwitch.setSwitchItemListener(null);

		resolutionItem.setListItemListener(null);
		orientationItem.setListItemListener(null);
		countdownItem.setListItemListener(null);
	}

	private SwitchSettingsItem.CheckedChangeListener switchListener = new SwitchSettingsItem.CheckedChangeListener() {

		@Override
		public void onSwitchChanged(SwitchSettingsItem switchItem,
				boolean isChecked) {
			Logger.debug(logTag, "switchItemCheckChanged  " + isChecked + "  "
					+ switchItem.hashCode());
			String keyString = null;
			// The view id picks the preference key; an id not listed leaves keyString null, so
			// nothing is sent or saved.
			switch (switchItem.getId()) {
			case R.id.switch_item_floatbox:
				keyString = getString(R.string.pref_hide_floatbox_while_recording);
				break;
			case R.id.switch_item_audio:
				keyString = getString(R.string.pref_record_audio_enable);
				break;
			case R.id.switch_item_touch:
				keyString = getString(R.string.pref_show_touches_enable);
				// Only this switch also applies its setting on the device at once, besides storing
				// it.
				DeviceUtils.setShowTouches(isChecked);
				break;
			default:
				break;
			}

			if (keyString != null) {
				notifyServiceConfigChanged();
				settingsManager.saveBoolean(keyString, isChecked);
			}
		}
	};


	/**
	 * Works like switchListener, but the chosen value is stored as a String under the key for the
	 * list item's view id.
	 */
	private ListSettingsItem.ValueChangeListener listListener = new ListSettingsItem.ValueChangeListener() {

		@Override
		public void onValueChanged(ListSettingsItem listItem, String value) {
			String keyString = null;
			switch (listItem.getId()) {
			case R.id.list_item_resolution:
				keyString = getString(R.string.pref_resolution);
				break;
			case R.id.list_item_orientation:
				keyString = getString(R.string.pref_orientation);
				break;
			case R.id.list_item_countdown:
				keyString = getString(R.string.pref_counddown_value);
				break;
			default:
				break;
			}
			if (keyString != null) {
				notifyServiceConfigChanged();
				settingsManager.saveString(keyString, value);
			}

		}
	};

	/**
	 * Sends UPDATE_CONFIG only when RecordService is running and RecordService.isRecording() is
	 * false; while recording, or with no service running, the change is only saved.
	 */
	private void notifyServiceConfigChanged() {

		if (DeviceUtils.isServiceRunning(getActivity()
				.getApplicationContext(), RecordService.class.getName())) {
			Logger.debug(logTag, "isServiceExisted");

			if (!RecordService.isRecording()) {
				Logger.debug(logTag, "NOT RECORDING");
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), RecordService.class);
				intent.putExtra("CMD",
						"UPDATE_CONFIG");
				getActivity().startService(intent);
			}

		} else {
			Logger.debug(logTag, "isServiceExisted   NOT ");
		}
	}

	/**
	 * Requires the widget and settings fields set by initViews, so it may only run after
	 * onCreateView.
	 */
	public void refreshViews() {
		floatboxSwitch.setSwitchState(settings.isHideFloatboxWhileRecording());// Hide a floatbox while recording.
		audioSwitch.setSwitchState(settings.isRecordAudioEnabled());
		touchSwitch.setSwitchState(settings.isShowTouchesEnabled());

		// Each list item takes a stored id, then updateValueText redraws the shown text from it.
		resolutionItem.setValue(settings.getSizeId());
		resolutionItem.updateValueText();

		orientationItem.setValue(settings.getOrientationId());
		orientationItem.updateValueText();

		countdownItem.setValue(settings.getCountdownId());
		countdownItem.updateValueText();

		Logger.debug(logTag, "BEFORE  SETLISTENER");
		// Attached last, after every widget already holds its stored value.
		floatboxSwitch.setSwitchItemListener(switchListener);
		audioSwitch.setSwitchItemListener(switchListener);
		touchSwitch.setSwitchItemListener(switchListener);

		resolutionItem.setListItemListener(listListener);
		orientationItem.setListItemListener(listListener);
		countdownItem.setListItemListener(listListener);
		Logger.debug(logTag, "AFTER  SETLISTENER");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Logger.debug(logTag, "====SetttingsFragmentNew has been recycled!");
	}

	@Override
	public void onAttach(Context context) {
		Logger.debug(logTag, "SetttingsFragmentNew  onAttach ");
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.debug(logTag, "ReviewFrament onCreateView");
		View view = inflater.inflate(R.layout.activity_settings, container,
				false);
		initViews(view);
		return view;
	}

	@Override
	public void onDetach() {
		Logger.debug(logTag, "SetttingsFragmentNew  onDetach ");
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the widgets are reset from the settings object each time the
		// fragment returns.
		Logger.debug(logTag, "onresume  resume");
		refreshViews();
	}

}
