/*
 * Shows a titled seek bar with a value label for an integer setting. It reads min, max, default
 * and step from the XML attributes, and the saved value from the wallpaper's preferences file.
 * Progress is kept as the value minus min, so the bar starts at zero and getValue adds min back.
 * User moves are snapped to the step and offered to the change listener; the preference never
 * writes the value itself, leaving that to the settings activity.
 */
package com.belnevex.live.angrybirdshd.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevex.live.angrybirdshd.GLWallService;
import com.belnevex.live.angrybirdshd.R;

public class CustomSeekBarPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public static int maximum = 100;

	private int mMin;
	private int mMax;
	private int oldValue;
	private int mDefault;

	private TextView monitorBox;

	/**
	 * Static, so all instances share the step set by the most recently constructed one.
	 */
	public static int interval;

	public CustomSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.seek_bar);
		initFromAttributes(attrs);
		restorePreference(context);
	}

	protected void initFromAttributes(AttributeSet attrs) {

		mMin = attrs.getAttributeIntValue(null, "min", 0);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", maximum);
		mDefault = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", mMin);
		interval = attrs.getAttributeIntValue(null, "interval", 1);
	}

	protected void restorePreference(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GLWallService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Reads the same file the settings activity writes, which stores the shown value. It and the
		// default are turned into progress here.
		oldValue = sharedPreferences.getInt(getKey(), mDefault);

		// A stored value below min is kept unchanged as the progress; for example, min 5 and a
		// stored 20 give progress 15.
		if (oldValue >= mMin)
			oldValue = oldValue - mMin;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);

		LinearLayout seekBarLayout = view
				.findViewById(R.id.seek_bar_layout);

		TextView title = view.findViewById(R.id.title);
		title.setText(getTitle());
		title.setTextSize(16);
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setGravity(Gravity.LEFT);
		title.setPadding(15, 0, 0, 0);

		// Create layout params for the seek bar and position it
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				150, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 0, 10, 0);

		SeekBar seekBar = new SeekBar(getContext());
		// The bar spans 0 to max − min; for example, min 5 and max 50 give 0 to 45.
		seekBar.setMax(mMax - mMin);
		seekBar.setLayoutParams(params);
		seekBar.setProgress(oldValue);
		// The listener is attached after the initial progress is set, so restoring that progress
		// does not call onProgressChanged.
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setPadding(10, 0, 10, 0);
		seekBarLayout.addView(seekBar);

		monitorBox = view.findViewById(R.id.value);
		monitorBox.setTextSize(12);
		monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		monitorBox.setPadding(2, 5, 15, 0);

		monitorBox.setText(Integer.toString(seekBar.getProgress() + mMin));

		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int progress,
			boolean fromUser) {

		// Snaps to the nearest multiple of interval: with interval 5, progress 12 gives 10 and 13
		// gives 15.
		int roundedProgress = Math.round((float) progress / interval) * interval;

		if (!callChangeListener(roundedProgress)) {
			seek.setProgress(oldValue);
			return;
		}

		// This re-enters onProgressChanged with the rounded value, which rounds to itself.
		seek.setProgress(roundedProgress);

		oldValue = roundedProgress;
		monitorBox.setText(Integer.toString(roundedProgress + mMin));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}

	public int getValue() {
		return oldValue + mMin;
	}

	public int getDefaultValue() {
		return mDefault;
	}

}
