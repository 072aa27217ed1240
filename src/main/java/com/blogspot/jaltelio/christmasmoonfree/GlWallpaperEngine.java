package com.blogspot.jaltelio.christmasmoonfree;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper engine that draws with OpenGL ES on its own GlRenderThread. The engine's surface and
 * visibility callbacks are handed on to that thread.
 */
class GlWallpaperEngine extends WallpaperService.Engine {

    private GLSurfaceView.EGLConfigChooser configChooser;
    private GlRenderThread renderThread;

    public GlWallpaperEngine(WallpaperService service) {
        // Engine is an inner class of WallpaperService, so the outer instance must be given this
        // way.
        service.super();
    }

    public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser chooser) {
        configChooser = chooser;
    }

    /**
     * Chooses RGB 565, with a 16 bit depth buffer when needDepth is true.
     */
    public void setEGLConfigChooser(boolean needDepth) {
        setEGLConfigChooser(new SimpleConfigChooser(5, 6, 5, 0, needDepth ? 16 : 0, 0));
    }

    /**
     * Creates and starts the render thread, so the chooser must be set before this.
     */
    public void setRenderer(FrameRenderer renderer) {
        // The chooser is read only here, so a later setEGLConfigChooser does not reach the running
        // thread. Null means no GL wrapper.
        renderThread = new GlRenderThread(renderer, configChooser, new EglContextFactory(),
                new EglWindowSurfaceFactory(), null);
        renderThread.start();
    }

    public void setRenderMode(int renderMode) {
        // Only after setRenderer; before that renderThread is null.
        renderThread.setRenderMode(renderMode);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            renderThread.onResume();
        } else {
            renderThread.onPause();
        }
        super.onVisibilityChanged(visible);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
        renderThread.setSurface(holder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
        // Only the size reaches the thread; the pixel format is dropped.
        renderThread.setSize(width, height);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        // Returns only once the render thread has given up the window surface.
        renderThread.surfaceDestroyed();
        // The superclass is told only after the thread lets go, because the surface may not be
        // used once this returns.
        super.onSurfaceDestroyed(holder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        renderThread.requestExitAndWait();
    }
}
