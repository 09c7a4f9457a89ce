/*
 * Player screen built on SDLActivity. Static start methods put a media path, a script text or a
 * script file path, a title and a duration into Intent extras, and onActivityCreated reads them
 * back. executeScript then picks one source and hands the script to MediaTools.play with this
 * activity as the OnPlayerCallback. Duration and play time arrive through onAllTime and
 * onCurrentTime, which hop to the UI thread and update the fields that refreshUi draws. Buttons,
 * the seek bar and swipe gestures change local state, redraw, and send numbered events through
 * MediaTools.
 */
package com.garrolix.media.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.widget.ContentLoadingProgressBar;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnPlayerCallback;
import com.garrolix.media.sdl.SDLActivity;
import com.garrolix.vcompress.kit.R;

import java.io.File;

import analytics.Analytics;

import helpers.ApkHelper;
import logging.Logger;

import utils.FileUtils;
import utils.StringUtils;
import utils.TimeFormatter;

import storage.PathUtils;

public class XgmPlayerActivity extends SDLActivity implements OnPlayerCallback {

	private final static Logger LOG = Logger.getLogger(XgmPlayerActivity.class);

	private ViewGroup playerContainer = null;
	private View controlsView = null;
	private View toastView = null;
	private IconTextView pauseButton = null;
	private IconTextView forwardButton = null;
	private IconTextView backwardButton = null;
	private IconTextView muteButton = null;
	private IconTextView toastIcon = null;
	private TextView currentTimeText = null;
	private TextView allTimeText = null;
	private TextView toastText = null;
	private AppCompatSeekBar seekBar = null;
	private ContentLoadingProgressBar loadingBar = null;

	private boolean paused = false;
	private boolean muted = false;
	/**
	 * -1 means unknown. initViews then shows a placeholder of 359999 seconds until onAllTime
	 * reports a real value.
	 */
	private double duration = -1;
	private double position = 0;
	/**
	 * Kept in the range 0 to 1 by the volume gesture.
	 */
	private double volume = 1;
	private double touchX = 0;
	private double touchY = 0;
	/**
	 * 0 means undecided, 1 horizontal seek and 2 vertical volume. Once chosen, the mode stays
	 * fixed until the next ACTION_DOWN.
	 */
	private int gestureMode = 0;

	private String scriptText = null;
	private String mediaPath = null;
	private String scriptPath = null;

	/**
	 * Past the end, this delegates to seekTo(duration), which sends the absolute position.
	 * Otherwise it clamps at 0 and sends the relative amount. For example, position 3 with seconds
	 * -5 gives p = -2, stored as 0, while the event still carries -5.
	 */
	private void seekBy(double seconds) {
		double p = position + seconds;
		if (p > duration) {
			seekTo(duration);
		} else {
			position = p < 0 ? 0 : p;
			runOnSafeUiThread(() -> XgmPlayerActivity.this.refreshUi());
			MediaTools.sendEventValue(getApp(), 16, seconds);
		}
	}

	private void initViews() {
		pauseButton = getView(R.id.itv_pause);
		currentTimeText = getView(R.id.tv_current_time);
		allTimeText = getView(R.id.tv_all_time);
		seekBar = getView(R.id.acsb_time);
		forwardButton = getView(R.id.itv_forward);
		backwardButton = getView(R.id.itv_backward);
		controlsView = getView(R.id.cl_controls);
		toastView = getView(R.id.cl_toast);
		toastIcon = getView(R.id.itv_toast);
		toastText = getView(R.id.tv_toast);
		muteButton = getView(R.id.itv_mute);

		pauseButton.setOnClickListener((view) -> onPauseClick(view));
		muteButton.setOnClickListener((view) -> onMuteClick(view));
		forwardButton.setOnClickListener((view) -> onForwardClick(view));
		backwardButton.setOnClickListener((view) -> onBackwardClick(view));

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Progress is in whole seconds, because refreshUi sets the bar's max and
					// progress from floored seconds.
					seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		controlsView.setOnTouchListener((view, event) -> {
			// The gesture handler always returns true, so touches on the controls are consumed
			// there.
			return onTouchGesture(view, event);
		});

		toastView.setVisibility(View.GONE);

		// The placeholder goes through onAllTime, which also schedules a redraw. This relies on
		// duration having already been read from the intent.
		if (duration < 0) {
			onAllTime(359999);
		}
	}

	private void onPauseClick(View view) {
		togglePause();
	}

	private void onMuteClick(View view) {
		toggleMute();
	}

	private void onForwardClick(View view) {
		seekBy(5);
	}

	private void onBackwardClick(View view) {
		seekBy(-5);
	}

	private void onDurationReady() {
		refreshUi();
	}

	private void updatePosition(double t) {
		// Clamps the reported time to the duration. Each report also hides the loading bar.
		position = t > duration ? duration : t;
		loadingBar.setVisibility(View.GONE);
		refreshUi();
	}

	private boolean onTouchGesture(View view, MotionEvent event) {
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			touchX = event.getX();
			touchY = event.getY();
			gestureMode = 0;
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			double dx = event.getX() - touchX;
			double dy = event.getY() - touchY;

			// Ignores moves that are under 100 px horizontally and under 3 px vertically. For
			// example, dx 50 and dy 2 is ignored, but dx 50 and dy 5 passes and picks mode 1
			// because |dx| > |dy|.
			if (Math.abs(dx) < 100 && Math.abs(dy) < 3) {
				break;
			}

			if (gestureMode == 0) {
				gestureMode = Math.abs(dx) > Math.abs(dy) ? 1 : 2;
			}

			switch (gestureMode) {
			case 1: //seek
			{
				double p = position;
				// Each move event with at least 3 px of horizontal travel steps one second and
				// resets the anchor, so speed depends on event count rather than distance.
				if (Math.abs(dx) >= 3) {
					p += dx < 0 ? -1 : 1;
					touchX = event.getX();
				}

				if (p < 0) {
					p = 0;
				}
				if (p > duration) {
					p = duration;
				}

				// An empty text hides the toast label, so only the direction icon shows.
				String iconString = "";
				int iconUnicode = dx < 0 ? R.string.ion_ios_rewind : R.string.ion_ios_fastforward;
				showToast(iconString, iconUnicode);

				// Called on every qualifying move, even when p did not change.
				seekTo(p);
			}
				break;
			case 2: //volume
			{
				if (Math.abs(dy) >= 3) {
					// Screen y grows downward, so dragging up (dy < 0) raises the volume by 0.01
					// per qualifying event.
					volume = dy < 0 ? volume + 0.01 : volume - 0.01;
					touchY = event.getY();
				}

				if (volume < 0) {
					volume = 0;
				}

				if (volume > 1) {
					volume = 1;
				}
				// The label is shown as a whole percent; for example, 0.57 is shown as "57%".
				showToast(StringUtils.format("%.0f%%", volume * 100), R.string.ion_ios_volume_high);
				MediaTools.sendEventValue(getApp(), 17, volume);
			}
				break;
			}
		}
			break;
		}
		return true;
	}

	private void sendBackEvent() {
		MediaTools.sendEventInt(getApp(), 14);
	}

	/**
	 * Stores the position without clamping and sends it as an absolute value. The redraw goes
	 * through runOnSafeUiThread because callers may not be on the UI thread.
	 */
	public void seekTo(double position) {
		this.position = position;
		runOnSafeUiThread(() -> XgmPlayerActivity.this.refreshUi());
		MediaTools.sendEventValue(getApp(), 12, position);
	}

	private void showToast(String text, int iconUnicode) {
		if (StringUtils.isNotEmpty(text)) {
			toastText.setText(text);
			toastText.setVisibility(View.VISIBLE);
		} else {
			toastText.setVisibility(View.GONE);
		}
		toastIcon.setText(iconUnicode);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.c_xgm_toast_fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				toastView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Clearing first and setting VISIBLE before the new start lets repeated calls restart the
		// fade without the toast staying hidden.
		toastView.clearAnimation();
		toastView.setVisibility(View.VISIBLE);
		toastView.startAnimation(animation);
	}

	/**
	 * The file overload and the other start helpers all funnel into startPlayer. Callers without a
	 * known duration pass -1.
	 */
	public static boolean startWithFile(Context context, File scriptFile, String title, double duration) {
		return startPlayer(context, null, null, scriptFile, title, duration);
	}

	public static boolean startWithTitleAndData(Context context, String scriptText, String title) {
		return startWithTitleAndDataAndDuration(context, scriptText, title, -1);
	}

	public static boolean startWithTitleAndDataAndDuration(Context context, String scriptText, String title,
			double duration) {
		return startPlayer(context, null, scriptText, null, title, duration);
	}

	public static boolean startWithSource(Context context, String source) {
		return startWithSourceAndTitle(context, source, null);
	}

	public static boolean startWithSourceAndTitle(Context context, String source, String title) {
		return startPlayer(context, source, null, null, title, -1);
	}

	/**
	 * Waits up to five seconds, one per retry, for a running SDL surface to stop, blocking the
	 * calling thread meanwhile. If the surface is still running, it returns false without starting
	 * anything. Otherwise it returns true once the activity is launched.
	 */
	public static boolean startPlayer(Context context, String source, String scriptText, File scriptFile, String title,
			double duration) {
		int retry = 5;
		while (SDLActivity.isSurfaceRunning && retry-- > 0) {
			ApkHelper.sleep(1000);
		}

		if (SDLActivity.isSurfaceRunning) {
			return false;
		}

		Intent i = new Intent(context, XgmPlayerActivity.class);
		i.putExtra("KEY_DATA_2", source);
		i.putExtra("KEY_DATA_3", scriptText);
		// The path extra is added only for a non-null file. Null source, text and title values are
		// still put.
		if (scriptFile != null) {
			i.putExtra("KEY_DATA_5", scriptFile.getAbsolutePath());
		}
		i.putExtra("KEY_DATA_4", duration);
		i.putExtra("KEY_DATA_1", title);
		context.startActivity(i);
		return true;
	}

	private void toggleMute() {
		muted = !muted;
		// Mute is flipped locally for the icon, and event 2 carries the toggle to the native side.
		MediaTools.sendEventInt(getApp(), 2);
		showToast("", muted ? R.string.ion_ios_volume_off : R.string.ion_ios_volume_high);
		runOnSafeUiThread(() -> XgmPlayerActivity.this.refreshUi());
	}

	private void togglePause() {
		paused = !paused;
		MediaTools.sendEventInt(getApp(), 1);
		runOnSafeUiThread(() -> XgmPlayerActivity.this.refreshUi());
	}

	private void refreshUi() {
		// The seek bar works in whole seconds. For example, position 12.7 gives progress 12, and
		// duration 90.4 gives max 90.
		int s = (int) Math.floor(position);
		String s1 = TimeFormatter.formatTime(s);
		currentTimeText.setText(s1);
		seekBar.setProgress(s);

		int s2 = (int) Math.floor(duration);
		String s3 = TimeFormatter.formatTime(duration);
		allTimeText.setText(s3);
		seekBar.setMax(s2);

		pauseButton.setText(paused ? R.string.ion_ios_play : R.string.ion_ios_pause);
		muteButton.setText(muted ? R.string.ion_ios_volume_off : R.string.ion_ios_volume_high);
	}

	@Override
	protected void executeScript() {
		if (isFinished) {
			return;
		}

		String xgmScript = null;
		// Source priority is an existing media file, then the script text, then the script file.
		if (StringUtils.isNotEmpty(mediaPath) && new File(mediaPath).exists()) {
			String extName = FileUtils.getExtension(mediaPath);
			// A leading dot is prepended to the extension before the lookup. The result picks
			// between the two play script templates.
			boolean isAudio = StringUtils.isNotEmpty(extName) && FileUtils.AUDIO_EXTENSIONS.contains("." + extName);
			String openUrlScript = PathUtils.getScript(isAudio ? "play_script_2" : "play_script_1");
			openUrlScript = StringUtils.format(openUrlScript, mediaPath);
			// The formatted template is encrypted here, whereas the script text from the intent is
			// passed on unchanged.
			xgmScript = CryptoUtils.encryptString(openUrlScript);
		} else if (StringUtils.isNotEmpty(scriptText)) {
			xgmScript = scriptText;
		} else if (StringUtils.isNotEmpty(scriptPath)) {
			xgmScript = FileUtils.readString(new File(scriptPath));
		}

		if (StringUtils.isNotEmpty(xgmScript)) {
			MediaTools.play(xgmScript, this);
		} else {
			// Shows a toast when no source yields a script.
			toast(R.string.wjbcz);
		}
	}

	@Override
	protected ViewGroup getPlayerViewGroup() {
		return playerContainer;
	}

	@Override
	protected void onActivityCreated(Bundle savedInstanceState) {
		CryptoUtils.init(getApp());
		setContentView(R.layout.activity_xgm_player);
		// getPlayerViewGroup returns this field, so it is assigned before the superclass step
		// runs.
		playerContainer = getView(R.id.fl_player);
		loadingBar = getView(R.id.clpb_loading);

		super.onActivityCreated(savedInstanceState);

		initToolbar();

		String title = getIntent().getStringExtra("KEY_DATA_1");
		if (StringUtils.isNotEmpty(title)) {
			setTitle(title);
		} else {
			setTitle(R.string.app_name);
		}

		scriptText = getIntent().getStringExtra("KEY_DATA_3");
		scriptPath = getIntent().getStringExtra("KEY_DATA_5");
		mediaPath = getIntent().getStringExtra("KEY_DATA_2");
		// The extras are read before initViews, which checks duration against 0 to decide on the
		// placeholder.
		duration = getIntent().getDoubleExtra("KEY_DATA_4", -1);

		Drawable drawable = loadingBar.getIndeterminateDrawable();
		if (drawable != null) {
			// Multiplying by opaque white tints the indeterminate spinner drawable.
			drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
		}

		initViews();
		Analytics.getInstance().logEvent(this, "point_215");
	}

	@Override
	public void onAllTime(double allSeconds) {
		// Negative values are ignored, keeping the previous duration.
		if (allSeconds >= 0) {
			this.duration = allSeconds;
			runOnSafeUiThread(() -> XgmPlayerActivity.this.onDurationReady());
		}
	}

	@Override
	public void onBackPressed() {
		LOG.debug("onBackPressed");
		sendBackEvent();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCurrentTime(double time) {
		// position still holds the previous report here, because updatePosition runs later on the
		// UI thread. The resize is repeated while that value is at most 3 seconds.
		if (this.position <= 3) {
			SDLActivity.onNativeResize();
		}

		runOnSafeUiThread(() -> XgmPlayerActivity.this.updatePosition(time));
	}
}
