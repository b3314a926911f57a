/*
 * Live wallpaper service that makes a WallpaperEngine for each engine request, and ends the whole
 * process when it is destroyed.
 */
package gl.wallpaper.core;

import android.service.wallpaper.WallpaperService;

public class Wallpaper extends LiveWallpaperService
{
	public WallpaperService.Engine onCreateEngine()
	{
		return new WallpaperEngine(this,this);
	}
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		System.exit(0);
		}
	}
