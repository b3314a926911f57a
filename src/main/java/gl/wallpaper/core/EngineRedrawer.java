/*
 * Callback with one method; the shown implementation restarts the wallpaper engine.
 */
package gl.wallpaper.core;

public interface EngineRedrawer
{
	void redraw();
	}
