/*
 * Opens the settings activity through Robolectric's lifecycle, moves its seek bar, and reads the
 * number label and the shared preferences the wallpaper uses. The asserts show the count as the
 * bar's progress plus 5, on a bar running from 0 to 15. The count is stored only when the screen
 * is destroyed. interval is static, so tearDown puts it back for later tests.
 */
package com.belnevex.live.angrybirdshd.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevex.live.angrybirdshd.GLWallService;
import com.belnevex.live.angrybirdshd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen from the real manifest and resources, as the wallpaper picker opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class GLWallpaperSettingsTest {
	private ActivityController<GLWallpaperSettings> settings;

	@After
	public void tearDown() {
		CustomSeekBarPreference.interval = 1;
	}

	@Test
	public void storesTheCountChosenOnTheBar() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(GLWallService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		String key = RuntimeEnvironment.getApplication().getString(R.string.numberKey);

		// Leaving unchanged still stores the default that the bar shows.
		SeekBar bar = open();
		assertEquals(15, bar.getMax());
		assertEquals("5", value());
		// Nothing is written while the screen is open.
		assertFalse(prefs.contains(key));
		settings.pause().stop().destroy();
		assertEquals(5, prefs.getInt(key, -1));

		bar = open();
		bar.setProgress(3);
		assertEquals("8", value());
		settings.pause().stop().destroy();
		assertEquals(8, prefs.getInt(key, -1));

		bar = open();
		// Reopening restores the bar from the stored 8.
		assertEquals(3, bar.getProgress());
		assertEquals("8", value());
	}

	@Test
	public void opensAndStoresInAnAppTargetingACurrentPlatform() {
		// Raises the app's target level before opening, so the screen runs under the rules Android
		// applies to apps targeting that platform.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion =
				Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
		open().setProgress(3);
		settings.pause().stop().destroy();
		assertEquals(8, RuntimeEnvironment.getApplication()
				.getSharedPreferences(GLWallService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.getInt(RuntimeEnvironment.getApplication().getString(R.string.numberKey), -1));
	}

	@Test
	public void barStartsAtADefaultAboveTheMinimum() {
		open();
		CustomSeekBarPreference count = (CustomSeekBarPreference) settings.get().findPreference(
				settings.get().getString(R.string.numberKey));
		// Sets the private default to 10 and restores with no value stored, so getValue gives the
		// default.
		ReflectionHelpers.setField(count, "mDefault", 10);
		count.restorePreference(settings.get());
		assertEquals(10, count.getValue());
	}

	@Test
	public void barRoundsToItsInterval() {
		SeekBar bar = open();
		CustomSeekBarPreference.interval = 5;
		// With interval 5, 12 rounds down to 10, shown as 15, and 13 rounds up to 15, shown as 20.
		bar.setProgress(12);
		assertEquals(10, bar.getProgress());
		assertEquals("15", value());
		bar.setProgress(13);
		assertEquals("20", value());
	}

	private SeekBar open() {
		// setup brings the activity to resumed and visible.
		settings = Robolectric.buildActivity(GLWallpaperSettings.class).setup();
		return find(settings.get().getWindow().getDecorView(), SeekBar.class);
	}

	private String value() {
		return ((TextView) settings.get().findViewById(R.id.value)).getText().toString();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search that returns the first view of the type, or null if there is none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
