/*
 * Live wallpaper service: each onCreateEngine call returns a new MoonWallpaperEngine given this
 * service, and onDestroy only defers to the parent class.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import android.service.wallpaper.WallpaperService;

public class MyWallpaperService extends ChristmasWallpaperService {
    private static String TAG = "LWP";

    public MyWallpaperService() {
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new MoonWallpaperEngine(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
