// Stand-in for the system that runs the live wallpaper, on Robolectric (see the class comment).
package com.blogspot.jaltelio.christmasmoonfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.SurfaceHolder;

import com.android.internal.os.HandlerCaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Stand-in for the system that runs a live wallpaper, on Robolectric: installs the package signed,
 * binds MyWallpaperService, gives its engine a surface, shows it, lets the clock run for 30 frames,
 * hides it and takes the surface and the engine down; then opens the settings screen as the
 * wallpaper picker's settings button does. Run it with {@code mvn -B test -Dtest=WallpaperHost},
 * and -Dwidth, -Dheight for the screen (720x1280 when unset).
 */
@RunWith(GlSandboxRunner.class)
public class WallpaperHost {

    /** The signing certificate of this package here: fixed bytes of the stand-in's own. */
    private static final byte[] CERTIFICATE = "stand-in signing certificate".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void run() throws Exception {
        int width = Integer.getInteger("width", 720);
        int height = Integer.getInteger("height", 1280);
        MoonWallpaperEngine engine = start(width, height);
        StandInEgl.Gpu gpu = StandInEgl.last();
        for (int frames = gpu.frames; gpu.frames < frames + 30; ) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            Thread.sleep(16);
        }
        engine.onVisibilityChanged(false);
        synchronized (gpu) {
            int[] size = gpu.sizes.get(gpu.textures.get(0));
            System.out.println("screen: " + width + "x" + height);
            System.out.println("pack loaded: " + packOf(size) + " (texture " + size[0] + "x" + size[1] + ")");
            System.out.println("EGL config chosen: matchLevel " + engine.configChooser.matchLevel);
            System.out.println("frames swapped: " + gpu.frames);
            for (int i = 0; i < gpu.lastFrame.size(); i++) {
                System.out.println("batch " + (i + 1) + " in the last frame: " + gpu.lastFrame.get(i).length / 12 + " sprites");
            }
        }
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
        System.out.println("textures deleted at the end: " + gpu.deleted);

        PreferenceScreen screen = Robolectric.buildActivity(PreferenceAct.class).setup().get().getPreferenceScreen();
        SharedPreferences prefs = screen.getSharedPreferences();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println("setting " + p.getKey() + " (" + p.getTitle() + "): " + prefs.getAll().get(p.getKey()));
        }
    }

    /** The pack whose image has the size uploaded. */
    private static String packOf(int[] size) throws Exception {
        for (String pack : new String[]{"tex/allfree.pack", "tex/allfree_m.pack"}) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    RuntimeEnvironment.getApplication().getAssets().open(pack)));
            reader.readLine();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("tex/" + reader.readLine()), null, bounds);
            reader.close();
            if (bounds.outWidth == size[0] && bounds.outHeight == size[1]) return pack;
        }
        return "none of the packs";
    }

    /**
     * Installs the package signed, as a phone has it, then binds the wallpaper and starts its engine
     * on a shown surface of the size given, as the system does. Returns after the first frame.
     */
    static MoonWallpaperEngine start(int width, int height) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
        shadowOf(pm).installPackage(info);

        MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
        MoonWallpaperEngine engine = (MoonWallpaperEngine) service.onCreateEngine();
        // Attached as the system attaches an engine; with no window manager here, what it posts is dropped.
        ReflectionHelpers.setField(engine, "mCaller", new HandlerCaller(service, Looper.getMainLooper(), msg -> { }, true));
        SurfaceHolder holder = engine.getSurfaceHolder();
        int contexts = StandInEgl.contexts.size();
        // The system calls onCreate from the engine's attach, which also makes the window that
        // owns the surface; here no window is made, and onCreate and the surface callbacks are
        // called straight on the engine's own holder.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        for (long end = System.currentTimeMillis() + 10000; StandInEgl.contexts.size() == contexts; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no EGL context made");
        }
        StandInEgl.last().awaitFrames(1);
        return engine;
    }
}
