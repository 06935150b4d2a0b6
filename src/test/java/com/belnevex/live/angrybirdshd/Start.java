/*
 * Drives one session end to end. It shows a 480 x 800 wallpaper, lets the GL thread run, touches
 * near the first ball and scrolls. While the wallpaper is hidden, it changes the count through the
 * settings screen, then shows the wallpaper again and shuts it down. Each step prints ball
 * positions or values, so a run is read from its output rather than asserted. Sleeps give the GL
 * thread time to draw frames between steps.
 */
package com.belnevex.live.angrybirdshd;

import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.belnevex.live.angrybirdshd.engine.GLSprite;
import com.belnevex.live.angrybirdshd.preference.GLWallpaperSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays Android's part for the wallpaper and its settings screen under Robolectric,
 * with the GL stand-in of stubs/, and prints what a person would see change.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		GLWallService service = Robolectric.setupService(GLWallService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 480, 800);
		System.out.println("balls: " + service.renderableArray.length);
		engine.onVisibilityChanged(true);
		printBalls("shown", service);
		Thread.sleep(1000);
		printBalls("after a second of frames", service);

		GLSprite ball = service.spriteArray[1];
		// The scene point (ball.x + 10, ball.y + 10) turned into screen coordinates: y is flipped
		// on the 800-pixel-high surface, and no offset is applied.
		float x = ball.x + 10;
		float y = 800 - ball.y - 10;
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		System.out.println("touch at screen (" + x + ", " + y + ")");
		printBalls("after the touch", service);

		// Scrolls by -240 pixels, which the renderer then reports as its offset.
		engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, -240, 0);
		System.out.println("offset: " + service.spriteRenderer.getWallpaperOffset());
		engine.onVisibilityChanged(false);

		ActivityController<GLWallpaperSettings> settings = Robolectric.buildActivity(GLWallpaperSettings.class).setup();
		SeekBar bar = findSeekBar(settings.get().getWindow().getDecorView());
		// Moves the bar three steps; destroying the screen is what stores the count.
		bar.setProgress(bar.getProgress() + 3);
		settings.pause().stop().destroy();
		int stored = service.getSharedPreferences(GLWallService.SHARED_PREFS_NAME, 0)
				.getInt(service.getString(R.string.numberKey), -1);
		System.out.println("stored count: " + stored);

		// Showing again picks up the stored count.
		engine.onVisibilityChanged(true);
		System.out.println("balls: " + service.renderableArray.length);
		Thread.sleep(500);
		printBalls("shown again", service);

		engine.onVisibilityChanged(false);
		// Ends in Android's order: hidden, then surface gone, then engine destroyed.
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		System.out.println("stopped");
	}

	private static void printBalls(String when, GLWallService service) {
		StringBuilder line = new StringBuilder(when + ":");
		// Starts at 1 to skip the background at index 0.
		for (int i = 1; i < service.spriteArray.length; i++) {
			GLSprite ball = service.spriteArray[i];
			line.append(String.format(" (%.0f, %.0f)", ball.x, ball.y));
		}
		System.out.println(line);
	}

	private static SeekBar findSeekBar(View view) {
		// Depth-first search for the first SeekBar, giving null if the tree has none.
		if (view instanceof SeekBar) {
			return (SeekBar) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SeekBar bar = findSeekBar(((ViewGroup) view).getChildAt(i));
				if (bar != null) {
					return bar;
				}
			}
		}
		return null;
	}
}
