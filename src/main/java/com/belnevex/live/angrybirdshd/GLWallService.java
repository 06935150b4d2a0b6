package com.belnevex.live.angrybirdshd;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.belnevex.live.angrybirdshd.engine.GLSprite;
import com.belnevex.live.angrybirdshd.engine.Grid;
import com.belnevex.live.angrybirdshd.engine.Mover;
import com.belnevex.live.angrybirdshd.engine.Renderable;
import com.belnevex.live.angrybirdshd.engine.SimpleGLRenderer;
import com.belnevex.live.angrybirdshd.engine.Toucher;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLWallService extends WallpaperService {

	public static final String TAG = "#GL_Wall";

	public static final String SHARED_PREFS_NAME = "BouncingBallsPrefs";

	public static final int WIDTH = 960;

	public static final int HEIGHT = 800;

	/**
	 * Shared by every engine in the process, so only one GLThread holds EGL at a time. A second
	 * engine's thread blocks in run() until the first one exits, or until it is asked to exit.
	 */
	private static final Semaphore sEglSemaphore = new Semaphore(1);

	// GL objects

	SimpleGLRenderer spriteRenderer;

	GLSprite[] spriteArray;

	/**
	 * Static, so all engines share one simulation and one touch handler. Each call to
	 * initEngineObjects repoints them at the newest arrays.
	 */
	private static final Mover simulationRuntime = new Mover();

	private static final Toucher toucher = new Toucher();

	private int ballsNumber = 1;
	
	private int ballSize = 50;

	Renderable[] renderableArray;

	@Override
	public Engine onCreateEngine() {
		// Each new engine replaces this field, and an engine that becomes visible points it back at
		// its own renderer, so initEngineObjects configures the renderer that draws next.
		spriteRenderer = new SimpleGLRenderer(this);
		initEngineObjects();

		return new GLWallEngine(this, spriteRenderer);
	}

	public void initEngineObjects() {

		if (spriteRenderer != null) {
			// The arrays are rebuilt only when the stored ball count differs from the current one,
			// or none were built yet. The sprites, renderables and view size are handed on again
			// either way.
			if (loadSharedPreferences() || spriteArray == null) {

				// Slot 0 holds the background and balls fill slots 1..ballsNumber. For example, 5
				// balls need 6 sprites and 5 renderables.
				spriteArray = new GLSprite[ballsNumber + 1];
				renderableArray = new Renderable[ballsNumber];

				Log.d(TAG, "initEngineObjects() number = " + ballsNumber);
				// creating background

				GLSprite background = new GLSprite(R.drawable.field);
				Grid backgroundGrid = new Grid(2, 2, false);
				// The texture v coordinate is flipped: v=1 at y=0 and v=0 at y=HEIGHT, so the
				// image's top row lands at the top of the 960x800 scene.
				backgroundGrid.set(0, 0, 0f, 0f, 0f, 0.0f, 1.0f, null);
				backgroundGrid.set(1, 0, WIDTH, 0f, 0f, 1.0f, 1.0f, null);
				backgroundGrid.set(0, 1, 0f, HEIGHT, 0f, 0.0f, 0.0f, null);
				backgroundGrid.set(1, 1, WIDTH, HEIGHT, 0f, 1.0f, 0.0f, null);
				background.setGrid(backgroundGrid);
				spriteArray[0] = background;

				// creating balls

				for (int i = 0; i < ballsNumber; i++) {
					GLSprite ballSprite = new GLSprite(R.drawable.ball);
					Grid ballGrid = new Grid(2, 2, false);
					ballGrid.set(0, 0, 0f, 0f, 0f, 0.0f, 1.0f, null);
					ballGrid.set(1, 0, ballSize, 0f, 0f, 1.0f, 1.0f, null);
					ballGrid.set(0, 1, 0f, ballSize, 0f, 0.0f, 0.0f, null);
					ballGrid.set(1, 1, ballSize, ballSize, 0f, 1.0f, 0.0f, null);
					ballSprite.width = ballSize;
					ballSprite.height = ballSize;
					ballSprite.setGrid(ballGrid);
					// x and y give the ball's corner nearest the origin, drawn anywhere in 0..960
					// by 0..800. A ball placed near the far edge can extend up to ballSize past
					// it.
					ballSprite.x = (float) Math.random() * WIDTH;
					ballSprite.y = (float) Math.random() * HEIGHT;
					spriteArray[i + 1] = ballSprite;
					renderableArray[i] = ballSprite;
				}
			}

			// ask the garbage collector to run
			Runtime.getRuntime().gc();

			spriteRenderer.setSprites(spriteArray);
			spriteRenderer.setVertMode(true, true);

			simulationRuntime.setRenderables(renderableArray);
			simulationRuntime.setViewSize(WIDTH, HEIGHT);

			toucher.setRenderables(renderableArray);
		}

	}

	private boolean loadSharedPreferences() {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		// Defaults to 5 balls when no count has been stored.
		int newCount = sharedPreferences.getInt(getText(R.string.numberKey).toString(), 5);

		// True when the count changed. The field is updated in both cases.
		boolean result = ballsNumber != newCount;

		ballsNumber = newCount;

		return result;
	}

	class GLThread extends Thread {

		/**
		 * Starts true so the first pass of the loop creates the window surface.
		 */
		private boolean mSizeChanged = true;

		private boolean mContextLost;

		private boolean mHoldsEgl;

		private SurfaceHolder mHolder;

		private boolean mDone = false;

		private GLWrapper mGLWrapper;

		private boolean mHasSurface;

		private EglHelper mEglHelper;

		private boolean mPaused;

		private Renderer mRenderer;

		private Runnable mEvent;

		private int mWidth = 0;
		/**
		 * Read by the engine to flip touch y into scene coordinates.
		 */
		public int mHeight = 0;
		private int xOffset;

		GLThread(Renderer renderer) {
			mRenderer = renderer;
			setName("GLThread");
		}

		@Override
		public void run() {
			try {
				sEglSemaphore.acquire();
				synchronized (this) {
					mHoldsEgl = true;
				}
				guardedRun();
			} catch (InterruptedException e) {
				// fall thru and exit normally
			} finally {
				if (mHoldsEgl) {
					sEglSemaphore.release();
				}
			}
		}

		private void guardedRun() throws InterruptedException {
			Log.d(TAG, "GLThread guardedRun");
			mEglHelper = new EglHelper();
			int[] configSpec = mRenderer.getConfigSpec();
			mEglHelper.start(configSpec);
			GL10 gl = null;
			boolean tellRendererSurfaceCreated = true;
			boolean tellRendererSurfaceChanged = true;

			while (!mDone) {
				boolean needStart = false;
				boolean changed;
				int w;
				int h;
				synchronized (GLThread.this) {
					if (mEvent != null) {
						// The event, here the simulation step, runs on this thread under the lock
						// once per pass, before the frame is drawn.
						mEvent.run();
					}

					// While paused, or once the context is lost, EGL is torn down. needStart brings it
					// back up after the wait ends.
					if (mPaused || mContextLost) {
						mEglHelper.finish();
						needStart = true;
					}

					if (needToWait()) {
						while (needToWait()) {
							GLThread.this.wait();
						}
					}

					if (mDone) {
						break;
					}

					// The size is copied under the lock, so a resize arriving mid-frame applies on
					// the next pass.
					changed = mSizeChanged;
					w = mWidth;
					h = mHeight;

					mSizeChanged = false;
				}

				if (needStart) {
					mEglHelper.start(configSpec);
					tellRendererSurfaceCreated = true;
					// A new context needs a new window surface, so a restart forces one.
					changed = true;
				}

				if (changed) {
					gl = (GL10) mEglHelper.createSurface(mHolder);
					tellRendererSurfaceChanged = true;
				}

				// Order matters: surfaceCreated, then sizeChanged, then drawFrame, all with the
				// same gl.
				if (tellRendererSurfaceCreated) {
					mRenderer.surfaceCreated(gl);
					tellRendererSurfaceCreated = false;
				}

				if (tellRendererSurfaceChanged) {
					mRenderer.sizeChanged(gl, w, h);
					tellRendererSurfaceChanged = false;
				}

				// Nothing is drawn until a positive size has been reported. The first pass reports
				// 0x0.
				if ((w > 0) && (h > 0)) {
					mRenderer.drawFrame(gl);
					if (!mEglHelper.swap()) {
						synchronized (GLThread.this) {
							mContextLost = true;
						}
					}
				}

			}

			// gl stays null if the loop ended before any surface was made.
			if (gl != null) {
				mRenderer.shutdown(gl);
			}

			mEglHelper.finish();
		}

		private boolean needToWait() {
			return (mPaused || !mHasSurface || mContextLost) && !mDone;
		}

		public void surfaceCreated() {
			Log.d(TAG, "GLThread surfaceCreated");
			synchronized (this) {
				mHasSurface = true;
				mContextLost = false;
				this.notify();
			}
		}

		public void surfaceDestroyed() {
			Log.d(TAG, "GLThread surfaceDestroyed");
			synchronized (this) {
				mHasSurface = false;
				this.notify();
			}
		}

		/**
		 * No notify is needed here. The running loop sees the flag on its next pass.
		 */
		public void onPause() {
			Log.d(TAG, "GLThread onPause");
			synchronized (this) {
				mPaused = true;
			}
		}

		public void onResume() {
			Log.d(TAG, "GLThread onResume");
			synchronized (this) {
				mPaused = false;
				this.notify();
			}
		}

		public void onWindowResize(int w, int h) {
			Log.d(TAG, "GLThread onWindowResize w = " + w + " h = " + h);
			synchronized (this) {
				// No notify: a resize alone does not wake a waiting thread. The new size is picked
				// up once the thread runs.
				mWidth = w;
				mHeight = h;
				mSizeChanged = true;
			}
		}

		public GLWrapper getGLWrapper() {
			return mGLWrapper;
		}

		public void setGLWrapper(GLWrapper mGLWrapper) {
			this.mGLWrapper = mGLWrapper;
		}

		public void setHolder(SurfaceHolder mHolder) {
			this.mHolder = mHolder;
		}

		/**
		 * Blocks the caller until the GL thread has released EGL. A thread still waiting for EGL is
		 * interrupted, so it exits at once. If the caller is interrupted, it restores the flag and
		 * returns without waiting.
		 */
		public void requestExitAndWait() {
			Log.d(TAG, "GLThread requestExitAndWait");
			synchronized (this) {
				mDone = true;
				this.notify();
				if (!mHoldsEgl) {
					this.interrupt();
				}
			}
			try {
				this.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		public void setEvent(Runnable mEvent) {
			synchronized (this) {
				this.mEvent = mEvent;
			}
		}

		public void clearEvent() {
			synchronized (this) {
				mEvent = null;
			}
		}

		public int getxOffset() {
			return xOffset;
		}

		public void setxOffset(int xOffset) {
			this.xOffset = xOffset;
		}

		private class EglHelper {
			EGL10 mEgl;

			EGLDisplay mEglDisplay;

			EGLSurface mEglSurface;

			EGLConfig mEglConfig;

			EGLContext mEglContext;

			public EglHelper() {

			}

			public void start(int[] configSpec) {
				Log.d(TAG, "GLThread start");
				/*
				 * Get an EGL instance
				 */
				mEgl = (EGL10) EGLContext.getEGL();

				/*
				 * Get to the default display.
				 */
				mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

				/*
				 * We can now initialize EGL for that display
				 */
				int[] version = new int[2];
				mEgl.eglInitialize(mEglDisplay, version);

				EGLConfig[] configs = new EGLConfig[1];
				int[] num_config = new int[1];
				mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, num_config);
				mEglConfig = configs[0];

				/*
				 * Create an OpenGL ES context.
				 */
				mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);

				// Cleared so createSurface never tries to destroy a surface from an earlier
				// display.
				mEglSurface = null;
			}

			/*
			 * React to the creation of a new surface by creating and
			 * returning an OpenGL interface that renders to that surface.
			 */
			public GL createSurface(SurfaceHolder holder) {
				Log.d(TAG, "GLThread createSurface holder = " + holder);
				/*
				 * The window size has changed, so we need to create a new
				 * surface.
				 */
				if (mEglSurface != null) {

					/*
					 * Unbind and destroy the old EGL surface, if there is
					 * one.
					 */
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				}

				/*
				 * Create an EGL surface we can render into.
				 */
				mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);

				/*
				 * Before we can issue GL commands, we need to make sure the
				 * context is current and bound to a surface.
				 */
				mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

				// The optional wrapper can substitute its own GL object for the context's.
				GL gl = mEglContext.getGL();
				if (mGLWrapper != null) {
					gl = mGLWrapper.wrap(gl);
				}

				return gl;
			}

			/**
			 * Display the current render surface.
			 * 
			 * @return false if the context has been lost.
			 */
			public boolean swap() {
				mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);

				/*
				 * Check for EGL_CONTEXT_LOST, which means the context and
				 * all associated data were lost.
				 */
				return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
			}

			/**
			 * Releases in order: surface, context, then display. Each is nulled, so repeated calls
			 * do nothing.
			 */
			public void finish() {
				if (mEglSurface != null) {
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
					mEglSurface = null;
				}
				if (mEglContext != null) {
					mEgl.eglDestroyContext(mEglDisplay, mEglContext);
					mEglContext = null;
				}
				if (mEglDisplay != null) {
					mEgl.eglTerminate(mEglDisplay);
					mEglDisplay = null;
				}
			}
		}
	}

	public class GLWallEngine extends Engine {

		private GLThread mGLThread;

		private Context mContext;

		private Renderer renderer;

		private GLWrapper mGLWrapper;

		public GLWallEngine(Context context, Renderer renderer) {
			super();

			Log.d(TAG, "GLWallEngine constructor");

			mContext = context;
			this.renderer = renderer;

			// Create GL thread
			mGLThread = new GLThread(this.renderer);
			// Mover is run as the per-frame event on the GL thread.
			mGLThread.setEvent(simulationRuntime);
			mGLThread.start();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			Log.d(TAG, "onCreate");

			super.onCreate(surfaceHolder);
			mGLThread.setHolder(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d(TAG, "onSurfaceChanged");
			mGLThread.onWindowResize(width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "onSurfaceCreated");
			mGLThread.setHolder(holder);
			mGLThread.surfaceCreated();
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "onSurfaceDestroyed");
			mGLThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			// Waits here until the GL thread has torn down EGL.
			super.onDestroy();
			Log.d(TAG, "onDestroy");
			mGLThread.requestExitAndWait();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

			if (renderer != null)
				renderer.setWallpaperOffset(xPixelOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_UP) {
				renderer.onTouchEvent(event.getX(), event.getY());
				// x is moved into scene space by the wallpaper offset, and y is flipped because
				// touch y grows downward. With offset -120, a touch at (100, 50) on an
				// 800-pixel-high surface becomes (220, 750).
				toucher.onTouchEvent(- renderer.getWallpaperOffset() + event.getX(), mGLThread.mHeight - event.getY());
			}

			super.onTouchEvent(event);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			Log.d(TAG, "onVisibilityChanged value:" + visible);

			if (visible) {

				// Preferences are reread each time the wallpaper becomes visible, so a changed
				// ball count takes effect then.
				spriteRenderer = (SimpleGLRenderer) renderer;
				initEngineObjects();

				mGLThread.onResume();
			} else {
				mGLThread.onPause();
			}

			super.onVisibilityChanged(visible);
		}

	}

	public interface Renderer {
		int[] getConfigSpec();

		void drawFrame(GL10 gl);

		void surfaceCreated(GL10 gl);

		void sizeChanged(GL10 gl, int width, int height);

		void shutdown(GL10 gl);

		void onTouchEvent(float x, float y);

		int getWallpaperOffset();

		void setWallpaperOffset(int offset);
	}

	public interface GLWrapper {
		/**
		 * Wraps a gl interface in another gl interface.
		 * 
		 * @param gl
		 *            a GL interface that is to be wrapped.
		 * @return either the input argument or another GL object that wraps the
		 *         input argument.
		 */
		GL wrap(GL gl);
	}

}
