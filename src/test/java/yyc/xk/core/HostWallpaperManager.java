/*
 * Robolectric shadow for WallpaperManager whose two hooks only touch static fields: clear() adds
 * one to cleared, and getWallpaperInfo() returns whatever current holds. Being static, both
 * outlive any single manager and any single test, so a test that sets current must null it again,
 * as SettingsModesTest does in a finally block.
 */
package yyc.xk.core;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the system's wallpaper service, which Robolectric's own WallpaperManager shadow cannot
 * here (it names an SDK 36 class): clearing drops the live wallpaper, and the system binds it anew;
 * it tells which live wallpaper is the current one.
 * Registered for every run in robolectric.properties.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
    /** How many times the live wallpaper was dropped. */
    public static int cleared;

    @Implementation
    protected void clear() {
        cleared++;
    }

    /** The current live wallpaper, none unless a test names one. */
    public static WallpaperInfo current;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return current;
    }
}
