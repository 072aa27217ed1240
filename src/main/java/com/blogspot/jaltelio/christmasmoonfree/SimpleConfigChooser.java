/*
 * Chooses an EGL config for GLSurfaceView: chooseConfig asks EGL for configs with at least 4 bits
 * per color channel, and selectBestConfig ranks them against the sizes given to the constructor.
 * matchLevel records which tier was taken: 0 for an exact color match, 1 for RGB565 and 2 for
 * RGBA4444. Callers can read it after selection.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class SimpleConfigChooser implements GLSurfaceView.EGLConfigChooser {
	
	private static int esRenderableType = 1;
    
	/**
	 * The static spec sets only minimums; the exact sizes passed to the constructor are enforced
	 * later in selectBestConfig.
	 */
	private static int[] configSpec = {
        EGL10.EGL_RED_SIZE, 4,
        EGL10.EGL_GREEN_SIZE, 4,
        EGL10.EGL_BLUE_SIZE, 4,
        EGL10.EGL_RENDERABLE_TYPE, esRenderableType,
        EGL10.EGL_NONE
	};

	int matchLevel = 0;

    /**
     * A one-element output buffer reused by every getConfigAttrib query.
     */
    private int[] mValue;
    protected int redSize;
	protected int greenSize;
	protected int blueSize;
	protected int alphaSize;
	protected int depthSize;
	protected int stencilSize;

    public SimpleConfigChooser(int r, int g, int b, int a, int d, int s) {
    	mValue = new int[1];

    	redSize = r;
        greenSize = g;
        blueSize = b;
        alphaSize = a;
        depthSize = d;
        stencilSize = s;
    }

	@Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

        int[] num_config = new int[1];
        // The first call passes no array and only counts the matching configs; the second call
        // fills an array of exactly that size.
        egl.eglChooseConfig(display, configSpec, null, 0, num_config);

        int numConfigs = num_config[0];

        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

        return selectBestConfig(egl, display, configs);
    }

    public EGLConfig selectBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
    	EGLConfig config = null;

        // 1000 means no candidate yet, so any real distance below it replaces it.
        int bestExactDistance = 1000;
        int bestRgb565Distance = 1000;
        int bestRgba4444Distance = 1000;

        EGLConfig bestExactConfig = null;
        EGLConfig bestRgb565Config = null;
        EGLConfig bestRgba4444Config = null;

        for (EGLConfig mConfig : configs) {
            int d = getConfigAttrib(egl, display, mConfig, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, mConfig, EGL10.EGL_STENCIL_SIZE, 0);

            // Configs with less depth or stencil than requested are dropped, and the distance
            // counts surplus bits. With 0 and 0 requested, a config with 16-bit depth and 8-bit
            // stencil scores 24 and loses to one with 16-bit depth and no stencil, which scores
            // 16.
            if ((d < depthSize) || (s < stencilSize)) {
                continue;
            }

            int distance = Math.abs(d - depthSize) + Math.abs(s - stencilSize);

            int r = getConfigAttrib(egl, display, mConfig, EGL10.EGL_RED_SIZE, 0);
            int g = getConfigAttrib(egl, display, mConfig, EGL10.EGL_GREEN_SIZE, 0);
            int b = getConfigAttrib(egl, display, mConfig, EGL10.EGL_BLUE_SIZE, 0);
            int a = getConfigAttrib(egl, display, mConfig, EGL10.EGL_ALPHA_SIZE, 0);

            if ((r == redSize) && (b == blueSize) && (g == greenSize) && (a == alphaSize)) {
                // The strict less-than keeps the earliest listed config when two have the same
                // distance.
                if (distance < bestExactDistance) {
                    bestExactDistance = distance;
                    bestExactConfig = mConfig;
                }
            }

            if ((r == 5) && (g == 6) && (b == 5) && (a == 0)) {
                if (distance < bestRgb565Distance) {
                    bestRgb565Distance = distance;
                    bestRgb565Config = mConfig;
                }
            }

            if ((r == 4) && (g == 4) && (b == 4) && (a == 4)) {
                if (distance < bestRgba4444Distance) {
                    bestRgba4444Distance = distance;
                    bestRgba4444Config = mConfig;
                }
            }
        }

        // Exact color beats RGB565, which beats RGBA4444, whatever the distance. If no tier
        // matched, null is returned and matchLevel keeps its previous value.
        if (bestExactConfig != null) {
            config = bestExactConfig;
            matchLevel = 0;
        }
        else if (bestRgb565Config != null) {
            config = bestRgb565Config;
            matchLevel = 1;
        }
        else if (bestRgba4444Config != null) {
            config = bestRgba4444Config;
            matchLevel = 2;
        }

        return config;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig mEGLConfig, int what, int defaultValue) {

        // A failed query yields defaultValue, which every caller here sets to 0, so an unreadable
        // depth or stencil counts as zero bits.
        return (egl.eglGetConfigAttrib(display, mEGLConfig, what, mValue))? mValue[0] : defaultValue;
    }
}
