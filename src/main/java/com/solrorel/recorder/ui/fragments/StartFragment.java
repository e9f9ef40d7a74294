/*
 * Runs the start screen: a record button that either asks the system for screen capture or tells
 * RecordService to stop, plus a banner image that opens a store page. A granted capture request
 * stores the MediaProjection in the application object, starts RecordService and finishes the
 * activity. On Android M and later it also sends the user to the overlay permission screen when
 * that permission is missing. The first time the screen is resumed while visible, a finger hint
 * animation plays over the button, and a shared preference keeps it from playing again.
 */
package com.solrorel.recorder.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solrorel.recorder.R;
import com.solrorel.recorder.RecorderApplication;
import com.solrorel.recorder.service.RecordService;
import com.solrorel.recorder.util.AppConfig;
import com.solrorel.recorder.util.DeviceUtils;
import com.solrorel.recorder.util.Logger;

import java.util.Calendar;

public class StartFragment extends Fragment {
	private final String logTag = "StartFragment";
	private ImageButton recordButton;
	private ImageView adImage;

	/**
	 * Set by requestScreenCapture and read when result 88 arrives, so it must be assigned before
	 * that result.
	 */
	private MediaProjectionManager projectionManager;

	private ImageView fingerImage;
	private TranslateAnimation fingerAnimation;
	/**
	 * Mirrors the fingerShowed preference in the recordFinger file, loaded in initViews.
	 */
	private boolean fingerShown = false;

	private SharedPreferences preferences;

	private TextView tipText;

	private void initViews(View view) {
		recordButton = (ImageButton) view.findViewById(R.id.imgbtn_start_record);
		adImage = (ImageView) view.findViewById(R.id.iv_vshow_ad);

		adImage.setOnClickListener(clickListener);
		recordButton.setOnClickListener(clickListener);

		tipText = (TextView) view.findViewById(R.id.tv_start_tip);

		fingerImage = (ImageView) view.findViewById(R.id.iv_start_finger);

		// The day of the month is appended to the ad image URL
		String adPath = AppConfig.AD_IMAGE_URL + "?time=" +Calendar.getInstance().get(Calendar.DATE);
		Logger.debug(logTag, "URL  "+adPath);
		// On the 15th of a month the URL ends in ?time=15, so it changes from day to day; the
		// bundled placeholder shows until loading ends.
		Glide.with(getActivity().getApplicationContext()).load(adPath).placeholder(R.drawable.img_vshow_ad).into(adImage);

		// Needs recordButton and tipText, so it runs only after both views are found.
		updateRecordButton();

		preferences = getActivity().getSharedPreferences("recordFinger", Context.MODE_PRIVATE);
		fingerShown = preferences.getBoolean("fingerShowed", false);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgbtn_start_record:
					// The same button toggles: its action follows RecordService.isRecording() at
					// the moment of the tap.
					if (RecordService.isRecording()) {
						stopRecording();
					} else {
						DeviceUtils.trackEvent("开始页面", "点击开始按钮", null);
						requestScreenCapture();
					}
					break;
				case R.id.iv_vshow_ad:
					DeviceUtils.trackEvent("开始页面", "点击vshow广告", null);
					openPlayStore();
					break;
				default:
					break;
			}
		}
	};

	private void finishActivity() {
		getActivity().finish();
	}

	private void openPlayStore() {
		try {
			// With the store app installed, the intent names its activity explicitly; otherwise
			// any app that handles the web link opens it. A failure to start either one is caught
			// and only printed.
			if (DeviceUtils.isPackageInstalled(getActivity(), "com.android.vending")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.solrorel.me" +
								"&utm_source=recorder&utm_medium=cpc" + "&utm_content=banner"));
				intent.setClassName("com.android.vending", "com.android.vending" + ".AssetBrowserActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
			}
			else {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.solrorel.me" +
								"&utm_source=recorder&utm_medium=cpc" + "&utm_content=banner"));
				getActivity().startActivity(intent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void requestScreenCapture() {
		projectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

		// Request code 88 is matched in onActivityResult.
		startActivityForResult(projectionManager.createScreenCaptureIntent(), 88);
	}

	private void showPermissionDenied() {
		Toast.makeText(RecorderApplication.getInstance(), R.string.record_permission_tip, Toast.LENGTH_LONG).show();
	}

	public void updateRecordButton() {
		if (RecordService.isRecording()) {
			recordButton.setImageResource(R.drawable.img_stop_record_selector);
			tipText.setText(R.string.stop_tip);
		} else {
			recordButton.setImageResource(R.drawable.img_start_record_selector);
			tipText.setText(R.string.start_tip);
		}
	}

	public void stopRecording() {
		Intent intent = new Intent(getActivity(), RecordService.class);
		intent.putExtra("CMD", "STOP_RECORD");
		intent.putExtra("fromStartFragment", true);
		getActivity().startService(intent);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Logger.debug(logTag, "====StartFragment has been recycled!");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug(logTag, "StartFragmentonActivityCreated  ");
		// Settings.canDrawOverlays exists only from API 23, so older versions skip the check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(getActivity())) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getActivity().getPackageName())), 1234);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 88) {
			try {
				// getMediaProjection returns null when the user declines, so a denial and an
				// exception both end in the same toast.
				MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
				if (projection != null) {
					RecorderApplication.getInstance().setMediaProjection(projection);
					Intent service = new Intent(getActivity(), RecordService.class);
					getActivity().startService(service);
					// The activity closes only after the service has been started, with the
					// projection already stored.
					finishActivity();
				} else {
					showPermissionDenied();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				showPermissionDenied();
			}
		}
		// Nothing is retried: if overlay permission is still missing, the user only sees a toast.
		if (requestCode == 1234) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(getActivity())) {
					Toast.makeText(getActivity().getApplicationContext(), "Please accept permisson. The permission enables convenient operations!", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		Logger.debug(logTag, "StartFragment  onAttach ");
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.debug(logTag, "StartFragment onCreateView");
		View view = inflater.inflate(R.layout.fragment_start, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onDetach() {
		Logger.debug(logTag, "StartFragment  onDetach ");
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// isVisible is false while the fragment is hidden, so a hidden start screen neither plays
		// nor marks the hint.
		if (isVisible()) {
			Logger.debug(logTag, "RESUME   AND  VISIBLE");
			if (!fingerShown) {
				if (fingerAnimation == null) {
					// Built once and reused; with an intrinsic width of 200 px, fingerWidth is 100
					// and the finger moves from (0, 60) to (-100, -100).
					int fingerWidth = recordButton.getDrawable().getIntrinsicWidth();
					fingerWidth /= 2;
					fingerAnimation = new TranslateAnimation(0.0f, -fingerWidth, 60.0f, -fingerWidth);
					fingerAnimation.setDuration(700);
					// Three repeats means four runs of 700 ms, about 2.8 s, before onAnimationEnd
					// hides the finger.
					fingerAnimation.setRepeatCount(3);
					fingerAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							fingerImage.setVisibility(View.GONE);
						}
					});
				}
				fingerImage.startAnimation(fingerAnimation);
				fingerShown = true;
				// commit writes the flag at once, so the hint is skipped on later launches as
				// well.
				preferences.edit().putBoolean("fingerShowed", true).commit();
			}
		}
	}
}
