package com.belnevex.live.angrybirdshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.belnevex.live.angrybirdshd.engine.GLSprite;
import com.belnevex.live.angrybirdshd.preference.GLWallpaperSettings;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The wallpaper as Android drives it, with the GL stand-in of stubs/ under the engine's GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class GLWallServiceTest {
	private GLWallService service;
	private WallpaperService.Engine engine;
	private SurfaceHolder holder;

	@Before
	public void setUp() {
		// Each test starts from a shown 480 x 800 wallpaper, set up in this order: created,
		// surface created, surface sized, then visible.
		service = Robolectric.setupService(GLWallService.class);
		engine = service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 480, 800);
		engine.onVisibilityChanged(true);
	}

	@After
	public void tearDown() {
		engine.onDestroy();
	}

	@Test
	public void showsTheBackgroundAndEveryBallFromItsDrawable() throws Exception {
		// One background plus five balls. Index 0 is the background, so each ball sits one place
		// later than in renderableArray.
		assertEquals(6, service.spriteArray.length);
		assertEquals(R.drawable.field, service.spriteArray[0].getResourceId());
		for (int i = 1; i < 6; i++) {
			assertEquals(R.drawable.ball, service.spriteArray[i].getResourceId());
			assertSame(service.spriteArray[i], service.renderableArray[i - 1]);
		}
		// Textures are loaded on the GL thread, so the test waits for them.
		awaitTrue(() -> texturesLoaded(service.spriteArray));
	}

	@Test
	public void ballsMoveOnTheGLThread() throws Exception {
		// A copy taken now; the wait ends once the GL thread has moved any ball.
		float[] before = positions();
		awaitTrue(() -> !Arrays.equals(before, positions()));
	}

	@Test
	public void touchMovesTheBallWithinReachToThePointInSceneSpace() throws Exception {
		// Paused first, so the GL thread cannot move the balls between the setup and the asserts.
		hideAndAwaitPause();
		engine.onOffsetsChanged(0.25f, 0f, 0.5f, 0f, -120, 0);
		assertEquals(-120, service.spriteRenderer.getWallpaperOffset());
		GLSprite near = service.spriteArray[1];
		GLSprite outOfReach = service.spriteArray[2];
		// near is 5 pixels off the touch point on each axis, and outOfReach lies 51 below it.
		near.x = 215;
		near.y = 745;
		outOfReach.x = 220;
		outOfReach.y = 699;

		// (100, 50) on the 800-pixel-high surface, scrolled by -120, is (220, 750) in the scene.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));

		assertEquals(220, near.x, 0);
		assertEquals(750, near.y, 0);
		assertEquals(699, outOfReach.y, 0);
	}

	@Test
	public void hidingPausesAndShowingAppliesTheStoredCount() throws Exception {
		awaitTrue(() -> texturesLoaded(service.spriteArray));
		GLSprite[] shown = service.spriteArray;
		hideAndAwaitPause();
		float[] paused = positions();
		Thread.sleep(100);
		assertTrue(Arrays.equals(paused, positions()));

		engine.onVisibilityChanged(true);
		// Showing again with the count unchanged keeps the very same sprite array.
		assertSame(shown, service.spriteArray);
		engine.onVisibilityChanged(false);
		// A count stored while hidden is applied on the next show: 8 balls plus the background.
		storeCount(8);
		engine.onVisibilityChanged(true);

		assertEquals(8, service.renderableArray.length);
		assertEquals(9, service.spriteArray.length);
		awaitTrue(() -> texturesLoaded(service.spriteArray));

		engine.onDestroy();
		assertFalse(glThreadAlive(null));
	}

	@Test
	public void aNewServiceShowsAStoredCountOfOne() {
		engine.onDestroy();
		storeCount(1);
		service = Robolectric.setupService(GLWallService.class);
		engine = service.onCreateEngine();

		// A new service and engine pick up the stored count: one ball plus the background.
		assertEquals(2, service.spriteArray.length);
		assertEquals(1, service.renderableArray.length);
	}

	@Test
	public void closingAPreviewLeavesTheWallpaperDrawingTheCountSetThere() throws Exception {
		hideAndAwaitPause();
		storeCount(8);
		WallpaperService.Engine preview = service.onCreateEngine();

		// Its GL thread still waits for the wallpaper's thread to give up EGL.
		Thread closing = new Thread(preview::onDestroy);
		closing.start();
		// join waits at most 5 seconds, and the next assert fails if onDestroy is still blocked.
		closing.join(5000);
		assertFalse(closing.isAlive());

		// The remaining wallpaper then shows the count stored before the preview opened: 8 balls
		// plus the background.
		engine.onVisibilityChanged(true);
		assertEquals(9, service.spriteArray.length);
		awaitTrue(() -> texturesLoaded(service.spriteArray));
	}

	@Test
	public void pickerListsItWithItsSettingsThumbnailAndDescription() throws Exception {
		PackageManager pm = service.getPackageManager();
		// Exactly one service must answer the wallpaper intent. WallpaperInfo reads its meta-data
		// for the settings activity, the description and the thumbnail.
		List<ResolveInfo> found = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE),
				PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		WallpaperInfo info = new WallpaperInfo(service, found.get(0));

		assertEquals(GLWallService.class.getName(), info.getServiceName());
		assertEquals(GLWallpaperSettings.class.getName(), info.getSettingsActivity());
		assertEquals(service.getString(R.string.description), info.loadDescription(pm).toString());
		assertTrue(info.loadThumbnail(pm) != null);
	}

	private void hideAndAwaitPause() throws Exception {
		engine.onVisibilityChanged(false);
		// Hiding takes effect on the GL thread, and the thread being WAITING there marks it as
		// paused.
		awaitTrue(() -> glThreadAlive(Thread.State.WAITING));
	}

	private void storeCount(int count) {
		// commit writes synchronously, so the value is in place before the next engine call.
		service.getSharedPreferences(GLWallService.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(service.getString(R.string.numberKey), count).commit();
	}

	private float[] positions() {
		float[] positions = new float[service.renderableArray.length * 2];
		for (int i = 0; i < service.renderableArray.length; i++) {
			positions[2 * i] = service.renderableArray[i].x;
			positions[2 * i + 1] = service.renderableArray[i].y;
		}
		return positions;
	}

	private static boolean texturesLoaded(GLSprite[] sprites) {
		for (GLSprite sprite : sprites) {
			if (sprite.getTextureName() == 0) {
				return false;
			}
		}
		// Also requires the background and the first ball to hold different names, so that each
		// drawable got its own texture.
		return sprites[0].getTextureName() != sprites[1].getTextureName();
	}

	private static boolean glThreadAlive(Thread.State state) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("GLThread") && (state == null || thread.getState() == state)) {
				return true;
			}
		}
		return false;
	}

	static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// Polls every 10 ms and fails with "timed out" after 5 seconds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
