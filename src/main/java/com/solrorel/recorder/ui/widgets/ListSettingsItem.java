/*
 * Settings row that shows a title, an optional summary and the current choice, and opens a
 * single-choice dialog when tapped. Entries (labels) and values are parallel arrays from the
 * SettingsItem XML attributes, so entries[i] labels values[i]. The stored value string is the
 * shared state: showDialog maps it to a row to check, and a tap writes the picked value back
 * through setValueIndex and setValue.
 */
package com.solrorel.recorder.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrorel.recorder.R;

public class ListSettingsItem extends RelativeLayout {
	private RelativeLayout rootLayout;
	private Context context;
	private TextView titleView, summaryView, valueView;
	private String title,summary;
	private CharSequence[] values;
	private CharSequence[] entries;
	private ValueChangeListener listener;
	private int selectedIndex;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Kept as a value string, not an index; getValueIndex maps it back to a position in values on
	 * each use.
	 */
	private String value = "1";

	public ListSettingsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout as children of this view, so the lookups
		// below search those children.
		View v = inflater.inflate(R.layout.list_settings_item, this);
		
		rootLayout = (RelativeLayout) v.findViewById(R.id.rl_list_item_root);
		titleView = (TextView) v.findViewById(R.id.tv_switch_item_tittle);
		summaryView = (TextView) v.findViewById(R.id.tv_switch_item_summ);
		valueView = (TextView) v.findViewById(R.id.tv_item_current_value);
		rootLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsItem);

		title = a.getString(R.styleable.SettingsItem_itemTitle);
		summary = a.getString(R.styleable.SettingsItem_itemSummary);
		entries = a.getTextArray(R.styleable.SettingsItem_itemEntries);
		values = a.getTextArray(R.styleable.SettingsItem_itemValues);
		a.recycle();
		
		
		titleView.setText(title);
		// A missing summary attribute hides the summary line instead of leaving it blank.
		if(summary != null){
			summaryView.setText(summary);
		}else{
			summaryView.setVisibility(GONE);
		}
	}

	private void showDialog() {
		dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        // The index is recomputed on every open, so it follows setValue calls made elsewhere; -1
        // leaves no row checked.
        selectedIndex = getValueIndex();
		dialogBuilder.setSingleChoiceItems(
				entries,
				selectedIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The listener fires here, before the label changes and the dialog closes.
						setValueIndex(i);
						valueView.setText(entries[i]);
						dialogInterface.dismiss();					
					}
				});
		dialogBuilder.setPositiveButton(null,null);
		// An empty handler is enough because dialog buttons dismiss the dialog themselves; the
		// value stays as it was.
		dialogBuilder.setNegativeButton(context.getString(R.string.delete_video_cancel), new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {	
			}
		});
		dialogBuilder.create().show();
	}

	private int getValueIndex() {
		return indexOf(value);
	}

	public int indexOf(String stringValue) {
		if(stringValue == null || values==null) {
			return -1;	
		}
			
		// Scanning from the end makes a duplicate resolve to its last position, e.g. values
		// {a,b,a} with "a" gives 2.
		for(int i=values.length-1;i>=0;i--) {
			if(values[i].equals(stringValue)) {
				return i; 
			}
		}
		return -1;
	}
	
	public void updateValueText()
	{
		valueView.setText(entries[getValueIndex()]);
	}

	public void setListItemListener(ValueChangeListener l) {
		this.listener = l;
	}

	public void setSummary(String summ) {
		summaryView.setText(summ);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setValue(String value) {
		// TextUtils.equals treats two nulls as equal, so repeating the same value, null included,
		// notifies nobody.
		boolean changed = !TextUtils.equals(this.value, value);
		if (changed) {
			this.value = value;
			if (listener != null) {
				listener.onValueChanged(this, this.value);
			}
		}
	}
	
	public void setValueIndex(int index) {
		if(values != null) {
			setValue(values[index].toString());
		}
	}

	public interface ValueChangeListener {
		void onValueChanged(ListSettingsItem item, String value);
	}

}
