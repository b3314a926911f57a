/*
 * Implements EngineRedrawer by answering every redraw() call with a restart of its
 * WallpaperEngine.
 */
package gl.wallpaper.core;

final class EngineRedrawAdapter implements EngineRedrawer
{
	private WallpaperEngine engine;
	EngineRedrawAdapter(WallpaperEngine engine)
	{this.engine=engine;}
	public final void redraw()
	{engine.restart();}
	}
