/*
 * Loads each drawable once as a texture, can give every sprite's grid buffer objects, and draws
 * all sprites each frame. surfaceCreated sets fixed GL state and prepares the current sprites, and
 * sizeChanged sets a projection of one unit per pixel. drawFrame first prepares any sprite array
 * it has not seen, then clears and draws. mPrepared and mTextures record what lives in the current
 * context, and shutdown frees both. setSprites and setWallpaperOffset only store volatile values,
 * which the next frame picks up.
 */
package com.belnevex.live.angrybirdshd.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.belnevex.live.angrybirdshd.GLWallService;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the sprites last set, in array order, in an orthographic view of the surface's pixels
 * with the origin at the bottom left, shifted by the wallpaper offset.
 */
public class SimpleGLRenderer implements GLWallService.Renderer {
    private final Context mContext;
    /**
     * Volatile, so a write from another thread is seen by the next drawFrame.
     */
    private volatile GLSprite[] mSprites;
    private volatile int mWallpaperOffset;
    private boolean mUseHardwareBuffers;

    /** The sprites whose textures and buffers belong to the current context. */
    private GLSprite[] mPrepared;
    /** Texture names of the current context by drawable, so a shared drawable is loaded once. */
    private final Map<Integer, Integer> mTextures = new HashMap<Integer, Integer>();

    public SimpleGLRenderer(Context context) {
        mContext = context;
    }

    public void setSprites(GLSprite[] sprites) {
        mSprites = sprites;
    }

    public void setVertMode(boolean useVerts, boolean useHardwareBuffers) {
        // Every sprite is drawn through its grid, so buffer objects apply only with vertex arrays.
        mUseHardwareBuffers = useVerts && useHardwareBuffers;
    }

    /**
     * Asks for a window surface with no depth bits, since sprites are drawn in array order with
     * depth testing off.
     */
    public int[] getConfigSpec() {
        return new int[] { EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
    }

    public void surfaceCreated(GL10 gl) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // Standard alpha blending, so the transparent pixels of a sprite show whatever was drawn
        // before it.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // A new context holds none of the names made in the last one.
        mTextures.clear();
        // setSprites must have been called first, because prepare loops over the array and would
        // fail on null.
        prepare(gl, mSprites);
    }

    public void sizeChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // One unit per pixel: on a 480 x 800 surface, the point (480, 800) is the top right
        // corner.
        gl.glOrthof(0.0f, width, 0.0f, height, -1.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void drawFrame(GL10 gl) {
        // Read once, so the check, the preparation and the loop all see one array. The check
        // compares references, so setting the same array again reloads nothing.
        GLSprite[] sprites = mSprites;
        if (sprites != mPrepared) {
            // Sprites set while the context lived on: the old ones' buffers are freed there.
            releaseBuffers(gl);
            prepare(gl, sprites);
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        int offset = mWallpaperOffset;
        for (GLSprite sprite : sprites) {
            sprite.draw(gl, offset);
        }
    }

    public void shutdown(GL10 gl) {
        releaseBuffers(gl);
        // The names come from the map's values, and a drawable shared by several sprites holds one
        // name, so each texture is deleted once.
        int[] names = new int[mTextures.size()];
        int i = 0;
        for (int name : mTextures.values()) {
            names[i++] = name;
        }
        gl.glDeleteTextures(names.length, names, 0);
        mTextures.clear();
        // With mPrepared null, the next frame prepares whatever sprites are set.
        mPrepared = null;
    }

    public void onTouchEvent(float x, float y) {
        // The engine hands touches to Toucher, which moves the balls.
    }

    public int getWallpaperOffset() {
        return mWallpaperOffset;
    }

    public void setWallpaperOffset(int offset) {
        mWallpaperOffset = offset;
    }

    private void releaseBuffers(GL10 gl) {
        if (mPrepared != null) {
            for (GLSprite sprite : mPrepared) {
                sprite.getGrid().releaseHardwareBuffers(gl);
            }
        }
    }

    private void prepare(GL10 gl, GLSprite[] sprites) {
        for (GLSprite sprite : sprites) {
            // Example: a background and five balls made from one drawable give two loadTexture
            // calls, and the other four balls reuse the cached name. Textures of drawables no
            // longer used stay cached until shutdown.
            Integer name = mTextures.get(sprite.getResourceId());
            if (name == null) {
                name = loadTexture(gl, sprite.getResourceId());
                mTextures.put(sprite.getResourceId(), name);
            }
            sprite.setTextureName(name);
            if (mUseHardwareBuffers) {
                sprite.getGrid().generateHardwareBuffers(gl);
            }
        }
        // Recorded last, so drawFrame and releaseBuffers know which grids hold buffers.
        mPrepared = sprites;
    }

    private int loadTexture(GL10 gl, int resourceId) {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
        // Uploads level 0 at the bitmap's own size. The upload copies the pixels, so the bitmap
        // can be recycled at once.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return names[0];
    }
}
