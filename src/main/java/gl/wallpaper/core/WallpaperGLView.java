package gl.wallpaper.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

//GL view that draws onto the wallpaper engine's surface
public class WallpaperGLView extends GLSurfaceView
{
	private EngineReflector engine;

	EngineRedrawer listener;
	public TextureRenderer renderer;

	public WallpaperGLView(EngineReflector engine, Context context, EngineRedrawer listener)
	{
		super(context);
		this.engine = engine;
		// GLSurfaceView registered itself on its own holder while engine was still null.
		engine.getSurfaceHolder().addCallback(this);
		//Set the client version of GLES we want to support
		setEGLContextClientVersion(2);
		this.listener = listener;
		// The listener must be set before setRenderer starts the GL thread, because
		// onSurfaceCreated calls listener.redraw() on that thread.
		renderer = new TextureRenderer(this);
		//Set our renderer
		setRenderer(renderer);
		//Draw only when a render is requested
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

        /**
         * GLSurfaceView creates its EGL surface from this holder, so overriding it makes GL draw
         * onto the engine's wallpaper surface instead of the view's own.
         */
        @Override
	public final SurfaceHolder getHolder()
	{
		// GLSurfaceView's constructor asks for the holder before engine is set.
		return engine == null ? super.getHolder() : engine.getSurfaceHolder();
	}
}
