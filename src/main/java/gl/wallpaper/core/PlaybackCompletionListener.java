/*
 * Calls engine.restart() each time the MediaPlayer reports that playback has completed.
 */
package gl.wallpaper.core;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
	private WallpaperEngine engine;
	PlaybackCompletionListener(WallpaperEngine engine)
	{this.engine=engine;}
	public final void onCompletion(MediaPlayer mp)
	{
		engine.restart();
		}
	}
