/*
 * Runs its own OpenGL loop for one SurfaceHolder, driven by flags that caller threads change and
 * guardedRun reads. Callers such as setSurface, setSize, onPause, onResume and requestExitAndWait
 * update those flags under the manager's monitor and call notifyAll, and the loop waits on that
 * same monitor until it can act. When it can draw, it starts an EGL context through EglHelper once
 * GlThreadManager grants ownership and creates a window surface. It then calls the renderer's
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame in that order before swapping buffers.
 * Leaving the loop releases the context and terminates EGL, and run then reports the exit to the
 * manager.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class GlRenderThread extends Thread {

    private FrameRenderer renderer;
    /**
     * True between eglHelper.start and eglHelper.finish, and set only after the manager has
     * granted ownership.
     */
    private boolean eglActive;
    private EglHelper eglHelper;
    /**
     * Runnables that popEvent takes in insertion order, guarded by this thread's own monitor
     * rather than the manager's.
     */
    private ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Read on the render thread when a window surface is created. setSurface writes it before
     * taking the manager lock, and the loop reads it after taking the same lock, so the loop sees
     * the write.
     */
    public SurfaceHolder surfaceHolder;

    /**
     * Set and cleared by GlThreadManager, and null while no context is owned.
     */
    GlRenderThread ownerThread;
    private GLSurfaceView.EGLConfigChooser configChooser;
    private EglContextFactory contextFactory;
    private EglWindowSurfaceFactory windowSurfaceFactory;
    private GLSurfaceView.GLWrapper glWrapper;

    /**
     * In continuous mode the loop draws whenever drawing is possible; in RENDERMODE_WHEN_DIRTY it
     * draws only when wantRedraw is set.
     */
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    /**
     * Starts true so the first drawable pass creates the window surface and reports the size.
     */
    private boolean sizeChanged = true;
    /**
     * Set by requestExitAndWait or by GlThreadManager.threadExited, and read by the loop under the
     * manager lock.
     */
    public boolean finished = false;

    // Once the thread is started, all accesses to the following member
    // variables are protected by the manager monitor
    private boolean wantRedraw = true;
    private boolean renderRequested = false;
    private boolean paused = false;
    private boolean hasSurface = false;


    /**
     * Set once the loop has dropped the context after the surface went away, and surfaceDestroyed
     * waits for it. Clearing it later forces a new window surface.
     */
    private boolean surfaceReleased;

    GlRenderThread(FrameRenderer renderer,
                   GLSurfaceView.EGLConfigChooser chooser, EglContextFactory contextFactory,
                   EglWindowSurfaceFactory surfaceFactory, GLSurfaceView.GLWrapper glwrapper) {
        super();
        this.renderer = renderer;
        configChooser = chooser;
        this.contextFactory = contextFactory;
        windowSurfaceFactory = surfaceFactory;
        glWrapper = glwrapper;
    }

    @Override
    public void run() {
        setName("GLThread " + getId());

        try {
            guardedRun();
        } catch (InterruptedException e) {
            // fall thru and exit normally
        } finally {
            // Runs even when the loop throws, so the manager marks the thread finished and frees
            // ownership, which wakes any caller still blocked in surfaceDestroyed.
            manager.threadExited(this);
        }
    }

    /*
     * This private method should only be called inside a
     * synchronized(manager) block.
     */
    private void releaseEglContext() {
        // Does nothing when no context is active, so the loop can call it on every pass.
        if (eglActive) {
            eglActive = false;
            eglHelper.finish();
            manager.releaseOwnership(this);
        }
    }

    /**
     * Each outer pass blocks inside the synchronized loop until either an event request or a
     * drawable frame is ready. The GL work then runs outside the lock so callers can change state
     * in the meantime.
     */
    private void guardedRun() throws InterruptedException {
        eglHelper = new EglHelper(configChooser, contextFactory, windowSurfaceFactory, glWrapper);

        // Both flags persist across passes, and surfaceCreatedPending starts true so the first
        // context reports onSurfaceCreated.
        boolean sizeNeedsUpdate = true;
        boolean surfaceCreatedPending = true;
        GL10 gl = null;
        try {
            mainLoop:
            while (true) {
                if (shouldStop()) {
                    return;
                }

                // Per-pass results of the wait loop. ww and hh copy the size taken under the lock,
                // so the renderer gets a matching pair even if setSize runs during drawing.
                boolean runEvents = false;
                boolean newSurface = false;
                boolean contextStarted = false;
                int ww = 0;
                int hh = 0;

                synchronized (manager) {
                    for (; ; ) {
                        if (paused) {
                            releaseEglContext();
                        }

                        // Losing the surface drops the context once and wakes surfaceDestroyed,
                        // which blocks until surfaceReleased is true.
                        if (!hasSurface) {
                            if (!surfaceReleased) {
                                releaseEglContext();
                                surfaceReleased = true;
                                manager.notifyAll();
                            }
                        } else if (!eglActive) {
                            // A context is started only when the manager grants ownership.
                            // contextStarted then forces a new window surface and a fresh
                            // onSurfaceCreated below.
                            if (manager.tryAcquireOwnership(this)) {
                                eglActive = true;
                                eglHelper.start();
                                wantRedraw = true;
                                contextStarted = true;
                            }
                        }

                        if (finished) {
                            return;
                        }

                        if (renderRequested) {
                            renderRequested = false;
                            runEvents = true;
                            break;
                        }

                        // Drawing needs the thread unpaused, a surface, an active context and a
                        // non-zero size, and in WHEN_DIRTY mode wantRedraw too. Example: after
                        // setSize(0, 0) the loop keeps waiting.
                        if (!paused && hasSurface && eglActive &&
                                viewWidth > 0 && viewHeight > 0 &&
                                (wantRedraw || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                            newSurface = sizeChanged;
                            ww = viewWidth;
                            hh = viewHeight;
                            sizeChanged = false;
                            wantRedraw = false;
                            // A surface that comes back after being released needs a new window
                            // surface even if the size is unchanged.
                            if (hasSurface && surfaceReleased) {
                                surfaceReleased = false;
                                manager.notifyAll();
                                newSurface = true;
                            }
                            break;
                        }

                        // Releases the manager lock until some caller notifies; every state setter
                        // calls notifyAll.
                        manager.wait();
                    }
                }

                // Run queued events until the queue is empty, or stop the thread
                if (runEvents) {
                    // Takes events one at a time. An empty queue resumes the main loop, while a
                    // stop request seen between events ends the thread.
                    do {
                        Runnable r = popEvent();
                        if (r == null) {
                            continue mainLoop;
                        }
                        r.run();
                    } while (!shouldStop());
                    return;
                }

                // A fresh context has no window surface and no renderer GL state, so both are
                // rebuilt.
                if (contextStarted) {
                    newSurface = true;
                    surfaceCreatedPending = true;
                }

                if (newSurface) {
                    // Each new window surface is followed by onSurfaceChanged, which is how size
                    // changes reach the renderer.
                    gl = (GL10) eglHelper.createSurface(surfaceHolder);
                    sizeNeedsUpdate = true;
                }
                if (surfaceCreatedPending) {
                    renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
                    surfaceCreatedPending = false;
                }
                if (sizeNeedsUpdate) {
                    renderer.onSurfaceChanged(gl, ww, hh);
                    sizeNeedsUpdate = false;
                }

                if (ww > 0 && hh > 0) {
                    renderer.onDrawFrame(gl);
                    eglHelper.swap();
                    // Each frame takes at least 15 ms plus drawing time, which keeps the loop
                    // under about 66 frames per second.
                    Thread.sleep(15L);
                }
            }
        } finally {
            // Runs on every exit path, including the returns inside the wait loop and an
            // InterruptedException from wait or sleep.
            synchronized (manager) {
                releaseEglContext();
                eglHelper.terminate();
            }
        }
    }

    /**
     * Reads finished under the manager lock so that writes from other threads are seen.
     */
    private boolean shouldStop() {
        synchronized (manager) {
            return finished;
        }
    }

    public void setRenderMode(int inputMode) {
        // Only the two GLSurfaceView modes are accepted, and any other value throws before state
        // changes.
        if ((inputMode < GLSurfaceView.RENDERMODE_WHEN_DIRTY) ||
                (inputMode > GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
            throw new IllegalArgumentException("renderMode");
        }
        synchronized (manager) {
            renderMode = inputMode;
            // Switching to continuous mode wakes a loop that may be waiting for wantRedraw.
            if (inputMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                manager.notifyAll();
            }
        }
    }

    public void setSurface(SurfaceHolder holder) {
        surfaceHolder = holder;
        synchronized (manager) {
            hasSurface = true;
            manager.notifyAll();
        }
    }

    /**
     * Blocks the caller until the render thread has dropped its context for this surface, or until
     * the thread is dead or finished.
     */
    public void surfaceDestroyed() {
        synchronized (manager) {
            hasSurface = false;
            manager.notifyAll();
            while ((!surfaceReleased) && (isAlive()) && (!finished)) {
                try {
                    manager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void onPause() {
        synchronized (manager) {
            paused = true;
            manager.notifyAll();
        }
    }

    public void onResume() {
        synchronized (manager) {
            paused = false;
            // Forces one frame after resuming, even in WHEN_DIRTY mode.
            wantRedraw = true;
            manager.notifyAll();
        }
    }

    public void setSize(int w, int h) {
        synchronized (manager) {
            viewWidth = w;
            viewHeight = h;
            // Makes the next drawable pass recreate the window surface and call onSurfaceChanged
            // with these values.
            sizeChanged = true;
            manager.notifyAll();
        }
    }

    public void requestExitAndWait() {
        // don't call this from GLThread thread or it is a guaranteed
        // deadlock!
        synchronized (manager) {
            // Sets finished under the lock and wakes the loop, then joins until run has ended and
            // the context is released.
            finished = true;
            manager.notifyAll();
        }
        try {
            join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }


    private Runnable popEvent() {
        // Uses this thread's monitor rather than the manager's, so taking events does not hold the
        // state lock.
        synchronized (this) {
            Runnable r;
            if (eventQueue.size() > 0) {
                r = eventQueue.remove(0);
            } else {
                r = null;
            }
            return r;
        }
    }

    /**
     * Each thread builds its own manager with itself as argument, so this monitor guards only this
     * thread's flags and ownership.
     */
    private final GlThreadManager manager = new GlThreadManager(this);
}
