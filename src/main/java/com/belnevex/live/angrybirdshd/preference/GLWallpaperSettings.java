/*
 * Settings screen built from the preference XML on the wallpaper's shared preferences file; when
 * the screen pauses, it copies the count seek bar's value into that file.
 */
package com.belnevex.live.angrybirdshd.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.belnevex.live.angrybirdshd.GLWallService;
import com.belnevex.live.angrybirdshd.R;

public class GLWallpaperSettings extends PreferenceActivity {
	private CustomSeekBarPreference count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(GLWallService.TAG, "GLWallpaperSettings onCreate()");
		// Set before loading the XML so the built-in preferences read and write the same file the
		// seek bar restores from.
		getPreferenceManager().setSharedPreferencesName(GLWallService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.gl_wallpaper__preferences);

		count = (CustomSeekBarPreference) getPreferenceScreen().findPreference(
				getString(R.string.numberKey));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(GLWallService.TAG, "GLWallpaperSettings onPause()");

		SharedPreferences prefs = getSharedPreferences(GLWallService.SHARED_PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		int oldValue = prefs.getInt(count.getKey(), count.getDefaultValue());

		// Writes when the value changed or was never stored, so the first pause records even an
		// untouched default; commit then saves synchronously.
		if (oldValue != count.getValue() || !prefs.contains(count.getKey())) {
			editor.putInt(count.getKey(), count.getValue());
		}

		editor.commit();

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(GLWallService.TAG, "GLWallpaperSettings onStop()");

	}

}
