/*
 * Marks any MediaPlayer failure by setting the engine's errorCode to 1, whatever the what and
 * extra codes are.
 */
package gl.wallpaper.core;

import android.media.MediaPlayer;

final class PlaybackErrorListener implements MediaPlayer.OnErrorListener
{
	private WallpaperEngine engine;
	PlaybackErrorListener(WallpaperEngine engine)
	{this.engine=engine;}
	public final boolean onError(MediaPlayer mp,int what,int extra)
	{engine.errorCode=1;
		// Returning false tells MediaPlayer the error was not handled, so it then calls the
		// player's completion listener, if one is set.
		return false;
	}
}
