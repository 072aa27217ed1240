/*
 * Runs MoonWallpaperEngine against the EGL and GL of StandInEgl and checks what reaches the GPU:
 * the x, y of each index drawn in the last swapped frame, texture sizes and filters, the config
 * chosen, and which surfaces, contexts and textures are freed. start hosts an engine at a screen
 * size and keeps the newest Gpu; the render thread writes that Gpu, so reads take its monitor.
 * tearDown destroys the engine and puts back the static config list that one test replaces.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

@RunWith(GlSandboxRunner.class)
public class MoonWallpaperEngineTest {

    /** Atlas pixels to screen pixels on a 720x1280 screen: 65% of its height over the tree's 800. */
    private static final float SCALE = 1280 * 0.65f / 800;
    /**
     * Positions of two sprites in the first batch's draw order, as x reads them. With SCALE = 1280
     * * 0.65 / 800 = 1.04, an atlas shift of 150 pixels is 156 screen pixels.
     */
    private static final int DOM = 2, GROUND = 3;

    private MoonWallpaperEngine engine;
    private StandInEgl.Gpu gpu;

    private void start(int width, int height) throws Exception {
        engine = WallpaperHost.start(width, height);
        gpu = StandInEgl.last();
    }

    @After
    public void tearDown() {
        // engine stays null if a test fails before setting it; onDestroy ends the engine before
        // the next test builds its own.
        if (engine != null) engine.onDestroy();
        StandInEgl.configs = StandInEgl.PHONE_CONFIGS;
    }

    /** The lower left corner's x of a sprite drawn in the last frame: the first index of its six. */
    private float x(int batch, int sprite) {
        synchronized (gpu) {
            // Sprite n's indices start at float 12 * n, six indices of an x and a y each, so
            // sprite 2 starts at float 24.
            return gpu.lastFrame.get(batch)[12 * sprite];
        }
    }

    /** Lets the clock run on, then waits for frames drawn wholly at the new time. */
    private void advance(long millis) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        gpu.awaitFrames(2);
    }

    private void touch(int action, float x) {
        // A touch at height 1000 on a 1280-high screen, with down time and event time 0.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 1000, 0));
    }

    private void drag(float fromX, float toX) {
        touch(MotionEvent.ACTION_DOWN, fromX);
        touch(MotionEvent.ACTION_MOVE, fromX);
        touch(MotionEvent.ACTION_MOVE, toX);
        touch(MotionEvent.ACTION_UP, toX);
    }

    @Test
    public void serviceEngineTakesEditedPreferences() {
        // The engine exists before the preferences are written, so the values must reach it
        // through a change listener, not a read at creation.
        MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
        engine = (MoonWallpaperEngine) service.onCreateEngine();
        service.getSharedPreferences("winterfreesettings", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_pan", true).putString("auto_pan_speed", "2.5").commit();

        assertTrue(engine.r.autoPan);
        // The speed is stored as the string "2.5" and must arrive as the float 2.5.
        assertEquals(2.5f, engine.r.autoPanSpeed, 0f);
    }

    @Test
    public void drawsSceneAndSnowEveryFrame() throws Exception {
        start(720, 1280);
        int frames = gpu.frames;
        gpu.awaitFrames(3);

        synchronized (gpu) {
            assertTrue(gpu.frames >= frames + 3);
            assertEquals(2, gpu.lastFrame.size());
            // Two glDrawElements per frame: 20 sprites of 12 floats in the first, and 41 in the
            // second, that is (720 + 1280) * 0.05 * 0.4 = 40 flakes and one more.
            assertEquals(20 * 12, gpu.lastFrame.get(0).length);
            // the presents and 5% of width + height times the density 0.4 in flakes
            assertEquals(41 * 12, gpu.lastFrame.get(1).length);
        }
    }

    @Test
    public void loadsThePackForTheScreenSize() throws Exception {
        start(480, 800);
        synchronized (gpu) {
            // Key 1 is the first texture name the Gpu hands out. A 480 by 800 screen gets the
            // 512x1024 image with linear minification, while 481 wide already gets the 1024x2048
            // one.
            assertArrayEquals(new int[]{512, 1024}, gpu.sizes.get(1));
            assertEquals(GL10.GL_LINEAR, gpu.minFilters.get(1), 0f);
        }
        // The next start makes a new context with its own Gpu, whose names begin at 1 again.
        engine.onDestroy();
        start(481, 800);
        synchronized (gpu) {
            assertArrayEquals(new int[]{1024, 2048}, gpu.sizes.get(1));
        }

        // Sizes come from the full-size pack; the tree's 800 is the height SCALE divides by.
        SpriteAtlas atlas = new SpriteAtlas(gpu.gl, engine.wallpaperService, "tex/allfree.pack");
        Sprite dom = atlas.getSprite("dom");
        assertEquals(600f, dom.originalWidth, 0f);
        assertEquals(250f, dom.originalHeight, 0f);
        assertEquals(800f, atlas.getSprite("tree_empty").originalHeight, 0f);
    }

    @Test
    public void homeScreenOffsetShiftsTheSceneLeft() throws Exception {
        start(720, 1280);
        float dom = x(0, DOM), ground = x(0, GROUND);

        // xOffset 1 with steps of 0.25: the DOM sprite must move 150 atlas pixels left and the
        // ground 300, twice as far.
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        advance(1000);

        assertEquals(-150 * SCALE, x(0, DOM) - dom, 0.01f);
        assertEquals(-300 * SCALE, x(0, GROUND) - ground, 0.01f);
    }

    @Test
    public void dragPansWithinTheOffsetRangeWhenTouchIsOn() throws Exception {
        start(720, 1280);
        touch(MotionEvent.ACTION_DOWN, 700);
        // y comes back measured from the bottom: 1280 - 1000 = 280. After ACTION_UP the point is
        // set to (-100, -100).
        assertArrayEquals(new float[]{700, 280}, new float[]{engine.r.touchPoint.x, engine.r.touchPoint.y}, 0f);
        touch(MotionEvent.ACTION_UP, 700);
        assertArrayEquals(new float[]{-100, -100}, new float[]{engine.r.touchPoint.x, engine.r.touchPoint.y}, 0f);

        // the first move sets the baseline, so a full-screen drag moves the offset by half
        drag(720, 0);
        assertEquals(0.5f, engine.r.xOffset, 0f);
        // Two more drags would reach 1.5, but the offset is held at 1; a drag to the right lowers
        // it by 0.5 again.
        drag(720, 0);
        drag(720, 0);
        assertEquals(1f, engine.r.xOffset, 0f);
        drag(0, 720);
        assertEquals(0.5f, engine.r.xOffset, 0f);

        engine.wallpaperService.getSharedPreferences("winterfreesettings", Context.MODE_PRIVATE).edit()
                .putBoolean("do_touch", false).commit();
        // With do_touch off, the same drag leaves the offset at 0.5.
        drag(0, 720);
        assertEquals(0.5f, engine.r.xOffset, 0f);
    }

    @Test
    public void autoPanFollowsTheClockAtItsSpeed() throws Exception {
        start(720, 1280);
        float ground = x(0, GROUND);
        engine.wallpaperService.getSharedPreferences("winterfreesettings", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_pan", true).putString("auto_pan_speed", "2.0").commit();

        // Each step expects phase = sin(seconds * speed 2 * 0.3) * 0.5 + 0.5, between 0 and 1, and
        // the ground moved phase * 300 atlas pixels left; at phase 0.5 that is 156 screen pixels.
        for (int step = 0; step < 2; step++) {
            advance(1700);
            float seconds = SystemClock.uptimeMillis() * 0.001f;
            float phase = (float) Math.sin(seconds * 2f * 0.3f) * 0.5f + 0.5f;
            assertEquals(-phase * 300 * SCALE, x(0, GROUND) - ground, 0.05f);
        }
    }

    @Test
    public void configChooserPrefersExactThen565Then4444() throws Exception {
        start(720, 1280);
        // matchLevel 0 with the phone's configs, 1 when only 4444 and a 565 with 16 bit depth are
        // offered, 2 when only 4444 is left.
        assertEquals(0, engine.configChooser.matchLevel);
        engine.onDestroy();
        StandInEgl.configs = new int[][]{{4, 4, 4, 4, 0, 0}, {5, 6, 5, 0, 16, 0}};
        start(720, 1280);
        assertEquals(1, engine.configChooser.matchLevel);
        engine.onDestroy();
        StandInEgl.configs = new int[][]{{4, 4, 4, 4, 0, 0}};
        start(720, 1280);
        assertEquals(2, engine.configChooser.matchLevel);

        EGL10 egl = (EGL10) EGLContext.getEGL();
        StandInEgl.configs = new int[][]{{8, 8, 8, 8, 0, 0}, {5, 6, 5, 0, 16, 0}};
        // An 8888 request with 16 bit depth: the offered 8888 has no depth, so the 565 with depth
        // is taken at level 1.
        SimpleConfigChooser depth16 = new SimpleConfigChooser(8, 8, 8, 8, 16, 0);
        depth16.chooseConfig(egl, egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY));
        assertEquals(1, depth16.matchLevel);

        // With no config offered at all, chooseConfig must throw IllegalArgumentException.
        StandInEgl.configs = new int[0][];
        try {
            depth16.chooseConfig(egl, egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY));
            throw new AssertionError("chose a config where none matched");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void lifecycleKeepsTexturesAndReleasesSurfaces() throws Exception {
        start(720, 1280);
        engine.onVisibilityChanged(false);
        // Two sleeps: the first lets a frame already under way finish, the second must add none.
        Thread.sleep(200);
        int hidden = gpu.frames;
        Thread.sleep(200);
        assertEquals(hidden, gpu.frames);

        engine.onVisibilityChanged(true);
        gpu.awaitFrames(2);
        // onSurfaceDestroyed returns only after the window surface is destroyed, so the set is
        // already empty here.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertTrue(StandInEgl.liveSurfaces.isEmpty());

        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 720, 1280);
        gpu.awaitFrames(2);
        // Only texture name 1 was ever generated, so the new surface reused the context and its
        // texture instead of loading again.
        assertEquals(Collections.singletonList(1), gpu.textures);

        engine.onDestroy();
        // Destroying the engine destroys the context and deletes texture 1.
        assertTrue(gpu.destroyed);
        assertEquals(Collections.singletonList(1), gpu.deleted);
    }

    @Test
    public void unsignedSeedLeavesSnowAtScaleZero() throws Exception {
        start(720, 1280);
        synchronized (gpu) {
            float[] snow = gpu.lastFrame.get(1);
            // after the presents, every flake collapsed into a point
            for (int i = 12; i < snow.length; i += 2) {
                // i - i % 12 is the first float of the sprite holding i, so each index's x, y must
                // equal its sprite's first; i starts at 12 to pass over the presents.
                assertEquals(snow[i - i % 12], snow[i], 0f);
                assertEquals(snow[i - i % 12 + 1], snow[i + 1], 0f);
            }
        }
    }
}
