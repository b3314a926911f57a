package gl.wallpaper.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.WindowManager;

final class DisplayChangeReceiver extends BroadcastReceiver
{
	private WallpaperEngine engine;
	DisplayChangeReceiver(WallpaperEngine engine)
	{this.engine=engine;}
	public final void onReceive(Context c,Intent i)
	{DisplayMetrics d=new DisplayMetrics();
		((WindowManager)engine.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(d);
		// Either side may change: both on a rotation from 1080x2340 to 2340x1080, one alone on
		// a resolution switch.
		if(engine.screenHeight!=d.heightPixels || engine.screenWidth!=d.widthPixels){
			engine.screenHeight=d.heightPixels;
			engine.screenWidth=d.widthPixels;
			engine.applyDisplayMode(engine.displayMode);}}
	}
