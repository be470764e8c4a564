/*
 * Hosts the OpenGL ES 2 surface and forwards the renderer's callbacks, which run on the GL thread,
 * to the native engine: surface creation, each size change and one render call per frame. After
 * creation it also tells the main activity that the renderer is ready.
 */
package com.bradero.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's OpenGL ES 2 view: its renderer hands the surface and each frame to the native engine.
 */
public class GF2GLSurfaceView extends GLSurfaceView {

    private static native void nativeOnSurfaceCreated();
    private static native void nativeOnSurfaceChanged(int width, int height);
    private static native void nativeRender();

    public GF2GLSurfaceView(Context context)
    {
        super(context);
        // Must come before setRenderer, which starts the rendering thread.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config)
            {
                nativeOnSurfaceCreated();
                // The main activity reference may be empty once the activity is gone; then the
                // notice is skipped.
                GF2Activity activity = GF2Activity.mainActivity.get();
                if (activity != null)
                    activity.rendererInitialized(gl);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height)
            {
                nativeOnSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl)
            {
                nativeRender();
            }
        });
    }
}
