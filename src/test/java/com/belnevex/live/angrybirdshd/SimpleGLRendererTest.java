/*
 * Calls the renderer's GL callbacks directly on the test thread with a Mockito GL11 and checks the
 * GL calls it makes. The mock's glGenTextures and glGenBuffers hand out 1, 2, 3 and so on from
 * names, so every generated name is nonzero and distinct within a test. The counts of generate and
 * delete calls then show what was loaded and freed. Each test begins with surfaceCreated, which
 * prepares the sprite array GLWallService set up.
 */
package com.belnevex.live.angrybirdshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;

import android.content.Context;
import android.service.wallpaper.WallpaperService;

import com.belnevex.live.angrybirdshd.engine.GLSprite;
import com.belnevex.live.angrybirdshd.engine.SimpleGLRenderer;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The renderer and grids as GLWallService sets them up, drawn into a GL mock that hands out names.
 * The engine gets no surface, so its own GL thread leaves the renderer alone.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleGLRendererTest {
	private GLWallService service;
	private WallpaperService.Engine engine;
	private SimpleGLRenderer renderer;
	private GL11 gl;
	private int names;

	@Before
	public void setUp() {
		service = Robolectric.setupService(GLWallService.class);
		engine = service.onCreateEngine();
		renderer = service.spriteRenderer;
		gl = mock(GL11.class, withSettings().extraInterfaces(GL11Ext.class));
		// Writes n fresh names from the given offset, as glGenTextures(n, names, offset) does.
		doAnswer(call -> {
			int[] out = call.getArgument(1);
			for (int i = 0; i < (int) call.getArgument(0); i++) {
				out[(int) call.getArgument(2) + i] = ++names;
			}
			return null;
		}).when(gl).glGenTextures(anyInt(), any(int[].class), anyInt());
		// Matches only calls for three names at offset 0, the form Grid uses.
		doAnswer(call -> {
			int[] out = call.getArgument(1);
			for (int i = 0; i < 3; i++) {
				out[i] = ++names;
			}
			return null;
		}).when(gl).glGenBuffers(eq(3), any(int[].class), eq(0));
	}

	@After
	public void tearDown() {
		engine.onDestroy();
	}

	@Test
	public void drawsTheBackgroundThenEveryBallFromItsTextureShiftedByTheOffset() {
		renderer.surfaceCreated(gl);
		renderer.sizeChanged(gl, 480, 800);
		renderer.setWallpaperOffset(-120);
		renderer.drawFrame(gl);

		verify(gl).glOrthof(0, 480, 0, 800, -1, 1);
		GLSprite[] sprites = service.spriteArray;
		// Each drawable is loaded once: the balls share one texture.
		verify(gl, times(2)).glGenTextures(anyInt(), any(int[].class), anyInt());
		assertNotEquals(sprites[0].getTextureName(), sprites[1].getTextureName());
		InOrder order = inOrder(gl);
		order.verify(gl).glClear(GL10.GL_COLOR_BUFFER_BIT);
		for (GLSprite sprite : sprites) {
			// Sprite 0 keeps its own texture, and every ball must hold the first ball's texture.
			assertEquals(sprites[sprite == sprites[0] ? 0 : 1].getTextureName(), sprite.getTextureName());
			order.verify(gl).glBindTexture(GL10.GL_TEXTURE_2D, sprite.getTextureName());
			// Sprites are drawn in array order, each shifted by its x plus the -120 offset.
			order.verify(gl).glTranslatef(sprite.x - 120, sprite.y, 0);
			// The int offset 0 selects the buffer-object path of Grid.draw, and 6 indices make one
			// cell.
			order.verify(gl).glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, 0);
		}
	}

	@Test
	public void gridsHoldTheirQuadInBufferObjects() {
		renderer.surfaceCreated(gl);

		ArgumentCaptor<Buffer> data = ArgumentCaptor.forClass(Buffer.class);
		// Six sprites each upload three buffers, captured in this order: vertices, texture
		// coordinates, indices.
		verify(gl, times(18)).glBufferData(anyInt(), anyInt(), data.capture(), eq(GL11.GL_STATIC_DRAW));
		// The first grid is the 960x800 background: corners, texture v flipped, two triangles.
		FloatBuffer vertices = (FloatBuffer) data.getAllValues().get(0);
		float[] corners = { 0, 0, 0, 960, 0, 0, 0, 800, 0, 960, 800, 0 };
		for (int i = 0; i < corners.length; i++) {
			assertEquals(corners[i], vertices.get(i), 0);
		}
		FloatBuffer texCoords = (FloatBuffer) data.getAllValues().get(1);
		// Float 1 is the v of vertex 0 at (0, 0), and float 7 is the v of vertex 3 at (960, 800),
		// so v runs from 1 at the bottom to 0 at the top.
		assertEquals(1, texCoords.get(1), 0);
		assertEquals(0, texCoords.get(7), 0);
		ShortBuffer indices = (ShortBuffer) data.getAllValues().get(2);
		short[] triangles = { 0, 1, 2, 1, 3, 2 };
		for (int i = 0; i < triangles.length; i++) {
			assertEquals(triangles[i], indices.get(i));
		}
	}

	@Test
	public void newContextAndNewSpritesAreLoadedAgain() throws Exception {
		renderer.surfaceCreated(gl);
		int firstBall = service.spriteArray[1].getTextureName();
		// A second surfaceCreated clears the cache, so the ball gets a fresh name; the mock never
		// repeats a name.
		renderer.surfaceCreated(gl);
		assertNotEquals(firstBall, service.spriteArray[1].getTextureName());

		// A count changed while the context lives on: the new balls are loaded on the next frame.
		service.getSharedPreferences(GLWallService.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(service.getString(R.string.numberKey), 7).commit();
		service.initEngineObjects();
		renderer.drawFrame(gl);
		for (GLSprite sprite : service.spriteArray) {
			assertNotEquals(0, sprite.getTextureName());
		}
		// Buffers are generated for 6 grids at each surfaceCreated, then for 8 for the new array
		// of seven balls and the background. The 6 deletes come only from drawFrame freeing the
		// old array, since surfaceCreated does not free the grids it replaces.
		verify(gl, times(6 + 6 + 8)).glGenBuffers(eq(3), any(int[].class), eq(0));
		verify(gl, times(6)).glDeleteBuffers(eq(3), any(int[].class), eq(0));
	}

	@Test
	public void shutdownFreesTexturesAndBuffers() {
		renderer.surfaceCreated(gl);
		int background = service.spriteArray[0].getTextureName();
		int ball = service.spriteArray[1].getTextureName();
		renderer.shutdown(gl);

		ArgumentCaptor<int[]> textures = ArgumentCaptor.forClass(int[].class);
		verify(gl).glDeleteTextures(eq(2), textures.capture(), eq(0));
		// The sums are compared because the map gives its names in no fixed order.
		assertEquals(background + ball, textures.getValue()[0] + textures.getValue()[1]);
		// One delete for each grid of the six prepared sprites.
		verify(gl, times(6)).glDeleteBuffers(eq(3), any(int[].class), eq(0));
	}
}
