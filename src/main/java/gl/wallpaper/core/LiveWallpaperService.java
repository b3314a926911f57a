/*
 * Abstract wallpaper service base with no members, serving as the outer instance for
 * EngineReflector.
 */
package gl.wallpaper.core;

import android.service.wallpaper.WallpaperService;

/**
 * Abstract, so a concrete subclass must still supply WallpaperService's onCreateEngine.
 */
public abstract class LiveWallpaperService extends WallpaperService
{
}
