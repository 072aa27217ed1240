/*
 * Live wallpaper service that hands each engine request a new GlWallpaperEngine bound to this
 * service.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import android.service.wallpaper.WallpaperService;

public class ChristmasWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new GlWallpaperEngine(this);
    }
}
