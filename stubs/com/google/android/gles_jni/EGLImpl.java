/*
 * Stand-in for Android's native EGL, for runs under Robolectric, where no display or driver
 * exists. Every call succeeds and hands back new handles; a swap waits one frame, as a display's
 * does.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL11 {
    private long mHandles;

    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return new EGLDisplayImpl(++mHandles);
    }

    /**
     * Leaves majorMinor unchanged, unlike real EGL, which writes the major and minor version into
     * it.
     */
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        return true;
    }

    public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size,
            int[] numConfig) {
        // Ignores attribs and size and always reports exactly one config, whereas real EGL returns
        // only configs that match the attributes, up to size of them.
        configs[0] = new EGLConfigImpl(++mHandles);
        numConfig[0] = 1;
        return true;
    }

    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return new EGLContextImpl(++mHandles);
    }

    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
            int[] attribs) {
        return new EGLSurfaceImpl(++mHandles);
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public int eglGetError() {
        // Always EGL_SUCCESS here, whereas real EGL reports the last error raised on the calling
        // thread.
        return EGL_SUCCESS;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    // Not called by the project: EGL10 asks for them.

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        throw new UnsupportedOperationException();
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] numConfig) {
        throw new UnsupportedOperationException();
    }

    public EGLContext eglGetCurrentContext() {
        throw new UnsupportedOperationException();
    }

    public EGLDisplay eglGetCurrentDisplay() {
        throw new UnsupportedOperationException();
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        throw new UnsupportedOperationException();
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public String eglQueryString(EGLDisplay display, int name) {
        throw new UnsupportedOperationException();
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException();
    }

    public boolean eglWaitGL() {
        throw new UnsupportedOperationException();
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw new UnsupportedOperationException();
    }
}
