package gl.wallpaper.core;

import android.opengl.GLES20;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EngineReflector extends WallpaperService.Engine
{
	public EngineReflector(LiveWallpaperService service)
	{
		// Engine is an inner class of WallpaperService, so it must be constructed with an
		// enclosing service instance.
		service.super();
	}

	public Field getLayoutField() throws NoSuchFieldException
	{
		//Clear the GL error and issue a shader call with an invalid type
		GLES20.glGetError();
		GLES20.glCreateShader(5);
		// The field is looked up on WallpaperService.Engine itself, and setAccessible allows
		// reading it even though it is not public.
		Field field = WallpaperService.Engine.class.getDeclaredField("mLayout");
		field.setAccessible(true);
		return field;
	}

	public Method getFixedSizeMethod() throws NoSuchMethodException
	{
		//Clear the GL error and issue a shader call with an invalid type
		GLES20.glGetError();
		GLES20.glCreateShader(5);
		Method m = WallpaperService.Engine.class.getMethod("setFixedSizeAllowed", Boolean.TYPE);
		m.setAccessible(true);
		return m;
	}
}
