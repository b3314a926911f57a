/*
 * Adapts the gl.wallpaper.core service for its subclasses. The inner engine is an EngineReflector
 * bound to the enclosing service, and the engine's inner GL view builds the base view from that
 * engine, a context and a redraw listener.
 */
package yyc.xk.core;

import android.content.Context;

import gl.wallpaper.core.EngineRedrawer;
import gl.wallpaper.core.EngineReflector;

/**
 * The engine plumbing of gl.wallpaper.core under the names this version's wallpapers use.
 */
public abstract class LiveWallpaperService extends gl.wallpaper.core.LiveWallpaperService {

    public class WallpaperEngine extends EngineReflector {

        public WallpaperEngine() {
            // LiveWallpaperService.this is the concrete subclass instance whose onCreateEngine
            // builds this engine.
            super(LiveWallpaperService.this);
        }

        public class WallpaperGLView extends gl.wallpaper.core.WallpaperGLView {

            public WallpaperGLView(Context context, EngineRedrawer listener) {
                super(WallpaperEngine.this, context, listener);
                // The whole surface is the picture; the renderer scales it.
                renderer.setQuadSize(1.0f, 1.0f);
            }
        }
    }
}
