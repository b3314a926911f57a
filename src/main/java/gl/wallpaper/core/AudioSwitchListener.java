/*
 * Saves the audio switch state as the "v3" preference. If the "yyc.xk.core.Wallpaper" service is
 * running, it also calls WallpaperManager.clear() to reset the system wallpaper to its default,
 * and ignores any IOException that call throws.
 */
package gl.wallpaper.core;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import java.io.IOException;

final class AudioSwitchListener implements CompoundButton.OnCheckedChangeListener
{
	private bzsz activity;
	private SharedPreferences p;
	AudioSwitchListener(bzsz activity,SharedPreferences p)
	{this.activity=activity;this.p=p;}
	public final void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
	{
		p.edit().putBoolean("v3",isChecked).apply();
		if (activity.isServiceRunning(activity, "yyc.xk.core.Wallpaper"))
		{
			try
			{WallpaperManager.getInstance(activity).clear();}
			catch (IOException e)
			{}
		}
	}
	}
