/*
 * Stand-in for Android's native EGL context, for runs under Robolectric, where no GPU or driver
 * exists. getGL() hands out a GL that does nothing but give new names from its glGen* calls.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class EGLContextImpl extends EGLContext {
    private static final AtomicInteger sNames = new AtomicInteger();

    private final GL mGL = (GL) Proxy.newProxyInstance(GL.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, (proxy, method, args) -> {
                if (method.getName().startsWith("glGen")) {
                    // glGenTextures(n, names, offset), glGenBuffers(n, names, offset)
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (int) args[0]; i++) {
                        names[(int) args[2] + i] = sNames.incrementAndGet();
                    }
                }
                // Every call returns null, so a method with a primitive result, such as
                // glGetError, throws NullPointerException here, unlike Android's GL, which returns
                // the value.
                return null;
            });

    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return mGL;
    }
}
