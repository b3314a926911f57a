/*
 * Handles a tap on one of the options listed by bzsz. It stores the video path and the tapped
 * position (as "dmode") in the "yyc" preferences. If the target wallpaper service is not running,
 * it opens the system screen to switch to it; if it is running, it goes to the home screen. Either
 * way the activity is finished afterwards.
 */
package gl.wallpaper.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

final class WallpaperChoiceListener implements AdapterView.OnItemClickListener
{
	private bzsz activity;
	WallpaperChoiceListener(bzsz activity)
	{this.activity=activity;}
	public final void onItemClick(AdapterView parent,View v,int position,long id)
	{
		String cls = "yyc.xk.core.Wallpaper";
		String pk="yyc.xk.core";
		// Position 3 exists only when bzsz found the theme manager's VideoDetailActivity and
		// listed a fourth item. That item targets the theme manager's video service, which gets
		// the path and the "sy" audio flag (default false) through a sticky broadcast.
		if(position==3){
			cls="com.android.thememanager.service.VideoWallpaperService";
			pk="com.android.thememanager";
			Intent intent = new Intent();
			intent.setAction("android.intent.action.UPDATE_DESKTOP_VIDEO_WALLPAPER");
			intent.putExtra("extra_boolean_video_file_audio", activity.getSharedPreferences("yyc",Context.MODE_MULTI_PROCESS).getBoolean("sy", false));
			intent.putExtra("extra_string_video_file_path", activity.videoPath);
			activity.sendStickyBroadcast(intent);
		}
		SharedPreferences.Editor e=activity.getSharedPreferences("yyc",Context.MODE_MULTI_PROCESS).edit();
		e.putString("uri", activity.videoPath);
		e.putInt("dmode",position);
		// commit() writes synchronously, so the path and mode are stored before any wallpaper
		// service is started below.
		e.commit();
		if (!activity.isServiceRunning(activity, cls))
		{
			ComponentName cn = new ComponentName(pk, cls);
			Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
			intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", cn);
			try
			{
				activity.startActivity(intent);	
			} 
			catch (Exception exc)
			{
				// Used when the direct change screen cannot be started: it opens the general live
				// wallpaper chooser instead, and shows a toast if that also fails.
				intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
				try
				{
					activity.startActivity(intent);
				}
				catch(Exception ex)
				{
					Toast.makeText(activity, activity.getString(R.string.no_live_wallpaper_picker), Toast.LENGTH_SHORT).show();
				}
			}
			} 
			else
			{
				// The target service is already running, so no switch is needed and the user is
				// simply taken to the home screen.
				Intent i=new Intent(Intent.ACTION_MAIN);   
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addCategory(Intent.CATEGORY_HOME);
				activity.startActivity(i);
			}

			activity.finish();
		}
	}
