/*
 * Settings row pairing a title and summary, read from the SettingsItem XML attributes, with an
 * on/off switch. Toggles made by hand reach the registered CheckedChangeListener, while
 * setSwitchState only moves the switch, so restoring a saved state is not echoed back to the
 * listener.
 */
package com.solrorel.recorder.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solrorel.recorder.R;
import com.solrorel.recorder.util.Logger;

public class SwitchSettingsItem extends RelativeLayout {
	private final String TAG = "SwitchSettingsItem";
	
	private TextView titleView, summaryView;
	private Switch switchView;
	private CheckedChangeListener listener;

	public SwitchSettingsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.switch_settings_item, this);
		titleView = (TextView) v.findViewById(R.id.tv_switch_item_tittle);
		summaryView = (TextView) v.findViewById(R.id.tv_switch_item_summ);
		switchView = (Switch) v.findViewById(R.id.switch_switch_item);
		
		switchView
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Logs every change, whether from a tap or from setSwitchState, before the
						// filter below.
						Logger.log("SettingsFragmentNew", "onCheckedChanged " + buttonView.hashCode());
						// only react to changes made by the user, not programmatic ones
						if (listener != null && buttonView.isPressed()) {
							Logger.log("SettingsFragmentNew", SwitchSettingsItem.this.hashCode() + "   onCheckedChanged " + isChecked);
							listener.onSwitchChanged(
									SwitchSettingsItem.this, isChecked);
						}
					}

				});
		String title;
		String summary;
		// Either attribute may be absent; getString then returns null and that text view shows
		// nothing.
		TypedArray a = context
				.obtainStyledAttributes(attrs,
						R.styleable.SettingsItem);
		title = a
				.getString(R.styleable.SettingsItem_itemTitle);
		summary = a
				.getString(R.styleable.SettingsItem_itemSummary);
		Logger.log(TAG, "INIT  tittle  " + title + "  summary  " + summary);
		titleView.setText(title);
		summaryView.setText(summary);
		a.recycle();
	}

	public void setSummary(String summ) {
		summaryView.setText(summ);
	}

	/**
	 * Only one listener is held; a later call replaces the earlier one, and null stops
	 * notifications.
	 */
	public void setSwitchItemListener(CheckedChangeListener l) {
		this.listener = l;
	}

	public void setSwitchState(boolean checked) {
		Logger.log("SettingsFragmentNew", hashCode() + "  setSwitchState " + checked + "   " + (listener == null));
		// This fires onCheckedChanged, but isPressed is false for a programmatic change, so the
		// listener is not called; setting the state the switch already has triggers no callback at
		// all.
		switchView.setChecked(checked);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public interface CheckedChangeListener {
		/**
		 * isChecked is the switch's new state after the user's tap.
		 */
		void onSwitchChanged(SwitchSettingsItem item, boolean isChecked);
	}
}
