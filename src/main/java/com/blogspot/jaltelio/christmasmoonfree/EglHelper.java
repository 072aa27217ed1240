package com.blogspot.jaltelio.christmasmoonfree;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL display, config, context and window surface of one render thread. finish gives up only
 * the window surface, so the context and the textures in it outlive a pause; terminate ends the
 * context and the display.
 */
class EglHelper {

    private final GLSurfaceView.EGLConfigChooser configChooser;
    private final EglContextFactory contextFactory;
    private final EglWindowSurfaceFactory windowSurfaceFactory;
    private final GLSurfaceView.GLWrapper glWrapper;

    private EGL10 egl;
    private EGLDisplay eglDisplay;
    /**
     * terminate does not clear this, so a later start reuses this config and chooses none.
     */
    EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    EglHelper(GLSurfaceView.EGLConfigChooser chooser, EglContextFactory contextFactory,
              EglWindowSurfaceFactory surfaceFactory, GLSurfaceView.GLWrapper wrapper) {
        configChooser = chooser;
        this.contextFactory = contextFactory;
        windowSurfaceFactory = surfaceFactory;
        glWrapper = wrapper;
    }

    /**
     * Makes the display, the config and the context, each only when there is none yet.
     */
    public void start() {
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
        }
        if (eglDisplay == null) {
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The major and minor version are written into this array and never read.
            egl.eglInitialize(eglDisplay, new int[2]);
        }
        if (eglConfig == null) {
            eglConfig = configChooser.chooseConfig(egl, eglDisplay);
        }
        if (eglContext == null) {
            eglContext = contextFactory.createContext(egl, eglDisplay, eglConfig);
            // Cleared before throwing, so the next start tries again instead of keeping a failed
            // context.
            if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
                eglContext = null;
                throw new RuntimeException("createContext failed: " + egl.eglGetError());
            }
        }
    }

    /**
     * Replaces the window surface with a new one on the holder and makes the context current on it.
     */
    public GL createSurface(SurfaceHolder holder) {
        // Any old surface goes first, so calling this twice leaves only one live surface.
        finish();
        eglSurface = windowSurfaceFactory.createWindowSurface(egl, eglDisplay, eglConfig, holder);
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            eglSurface = null;
            throw new RuntimeException("createWindowSurface failed: " + egl.eglGetError());
        }
        // The returned GL acts on the context current on the calling thread, so GL calls must come
        // from this thread.
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        GL gl = eglContext.getGL();
        if (glWrapper != null) {
            gl = glWrapper.wrap(gl);
        }
        return gl;
    }

    /**
     * Only between createSurface and finish; at other times eglSurface is null.
     */
    public void swap() {
        egl.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public void finish() {
        if (eglSurface != null) {
            // The context is unbound first because EGL frees a surface only once it is current
            // nowhere. The context stays alive for the next createSurface.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            windowSurfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
            eglSurface = null;
        }
    }

    /**
     * The window surface is left alone, so call finish first.
     */
    public void terminate() {
        if (eglContext != null) {
            contextFactory.destroyContext(egl, eglDisplay, eglContext);
            eglContext = null;
        }
        if (eglDisplay != null) {
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
    }
}
