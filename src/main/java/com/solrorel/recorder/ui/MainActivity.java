/*
 * Hosts a three-page pager for the record, review and settings screens, with a row of tappable
 * tabs whose underline views mark the current page. Tab clicks move the pager, and page changes
 * move the underline and report a screen-view event, so both paths meet in onPageSelected. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, refreshes the record button
 * on start or stop broadcasts and also reloads the review list on stop. The boolean extra
 * "showReview" opens the review page both at creation and when a new intent arrives.
 */
package com.solrorel.recorder.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.solrorel.recorder.R;
import com.solrorel.recorder.util.AppConfig;
import com.solrorel.recorder.util.Logger;
import com.solrorel.recorder.util.VideoStorage;
import com.solrorel.recorder.util.DeviceUtils;
import com.solrorel.recorder.ui.fragments.ReviewFragment;
import com.solrorel.recorder.ui.fragments.SettingsFragment;
import com.solrorel.recorder.ui.fragments.StartFragment;

public class MainActivity extends Activity {

	private ViewPager viewPager;
	private StartFragment startFragment;
	private ReviewFragment reviewFragment;
	private SettingsFragment settingsFragment;
	private BroadcastReceiver startStopReceiver;
	private RelativeLayout startTab, reviewTab, settingsTab;
	/**
	 * tabLines is indexed by pager position 0 to 2, the same order the adapter and the tab click
	 * handler use.
	 */
	private View startLine, reviewLine, settingsLine, tabLines[];
	private LocalBroadcastManager localBroadcastManager;
	private String tag = "MainActivity";

	/**
	 * Only moves the pager; the underline and the tracking update follow through
	 * pageChangeListener, because setCurrentItem reports the page change there.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.rl_main_tag_start:
				viewPager.setCurrentItem(0);
				break;
			case R.id.rl_main_tag_review:
				viewPager.setCurrentItem(1);
				break;
			case R.id.rl_main_tag_settings:
				viewPager.setCurrentItem(2);
				break;
			default:
				break;
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		// Called when a page is selected
		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			// Positions outside 0 to 2 record no screen view, matching the adapter's count of
			// three.
			switch (position) {
			case 0:
				DeviceUtils.trackScreen(AppConfig.PAGE_START);
				break;
			case 1:
				DeviceUtils.trackScreen(AppConfig.PAGE_REVIEW);
				break;
			case 2:
				DeviceUtils.trackScreen(AppConfig.PAGE_SETTINGS);
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	// Supplies the record, review and settings pages
	private class TabAdapter extends FragmentPagerAdapter {

		public TabAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Each fragment is kept in an activity field so the broadcast receiver can reach it; a
		 * field stays null until the pager first asks for that page, which is why the receiver
		 * checks for null.
		 */
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			switch (i) {
			case 0:
				if (startFragment == null) {
					startFragment = new StartFragment();
				}
				fragment = startFragment;
				break;
			case 1:
				if (reviewFragment == null) {
					reviewFragment = new ReviewFragment();
				}
				fragment = reviewFragment;
				break;
			case 2:
				if (settingsFragment == null) {
					settingsFragment = new SettingsFragment();
				}
				fragment = settingsFragment;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must agree with the length of tabLines and the bound of 3 in selectTab.
			return 3;
		}
	}

	private void initViews() {

		viewPager = (ViewPager) findViewById(R.id.viewpager_main);
		startTab = (RelativeLayout) findViewById(R.id.rl_main_tag_start);
		reviewTab = (RelativeLayout) findViewById(R.id.rl_main_tag_review);
		settingsTab = (RelativeLayout) findViewById(R.id.rl_main_tag_settings);
		startLine = findViewById(R.id.line_main_tag_start);
		reviewLine = findViewById(R.id.line_main_tag_review);
		settingsLine = findViewById(R.id.line_main_tag_settings);
		tabLines = new View[] { startLine, reviewLine, settingsLine };

		startTab.setOnClickListener(tabClickListener);
		reviewTab.setOnClickListener(tabClickListener);
		settingsTab.setOnClickListener(tabClickListener);

		viewPager.setAdapter(new TabAdapter(getFragmentManager()));
		viewPager.addOnPageChangeListener(pageChangeListener);

		// Selecting page 0 while the pager already shows page 0 reports no page change, so the
		// else branch shows the underline and records the screen itself; the review branch relies
		// on onPageSelected for both.
		if (this.getIntent().getBooleanExtra("showReview", false)) {
			Logger.info(tag, "oncreate  showReview");
			viewPager.setCurrentItem(1);
		} else {
			viewPager.setCurrentItem(0);
			startLine.setVisibility(View.VISIBLE);
			DeviceUtils.trackScreen("开始录制页");
		}

	}

	/**
	 * Shows only the underline at position and hides the rest with INVISIBLE, so the tab row keeps
	 * its layout; for position 1, only reviewLine is visible.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < 3; i++) {
			if (i == position) {
				tabLines[i].setVisibility(View.VISIBLE);
			} else {
				tabLines[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	private void registerStartStopReceiver() {
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrorel.recorder.start");
		intentFilter.addAction("com.vhsow.recorder.stop");
		startStopReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both actions refresh the record button, but only the stop action reloads the
				// review list, since stopping is what adds a new video.
				if (intent != null
						&& (intent.getAction().equals("com.solrorel.recorder.start") || intent
								.getAction().equals("com.vhsow.recorder.stop"))) {
					if (startFragment != null) {
						startFragment.updateRecordButton();
					}
					if (intent.getAction().equals("com.vhsow.recorder.stop")) {
						if (reviewFragment != null) {
							reviewFragment.refreshVideos();
						}
					}
				}
			}
		};
		// Registered once per onCreate; onDestroy removes this same receiver instance, so the two
		// calls must stay paired.
		localBroadcastManager.registerReceiver(startStopReceiver, intentFilter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug(tag, "MAINACTIVITY    onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		registerStartStopReceiver();
		// Flags the stored video list as changed so code that reads the flag reloads it.
		VideoStorage.setVideoListChanged(true);
	}

	@Override
	protected void onDestroy() {
		Logger.debug(tag, "MainActivity  onDestroy");
		super.onDestroy();
		localBroadcastManager.unregisterReceiver(startStopReceiver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Without the extra, a new intent leaves the current page as it is.
		if (intent.getBooleanExtra("showReview", false)) {
			Logger.info(tag, "onNewIntent  showReview  ");
			viewPager.setCurrentItem(1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(tag, tag + " ONRESUME");
	}

}
