/*
 * Handles lock events for a WallpaperEngine. Unlocking does nothing. Locking opens
 * videoWallpaperLockedView in a new task, but only when "isLocked" is true in the multi-process
 * "yyc" preferences (default false).
 */
package gl.wallpaper.core;

import android.app.Activity;
import android.content.Intent;

import wallpaper.core.lockedView.videoWallpaperLockedView;

final class LockStateAdapter implements LockStateListener
{
	private WallpaperEngine engine;
	LockStateAdapter(WallpaperEngine engine)
	{this.engine=engine;}
	public final void onUnlock()
	{
	}
	public final void onLock()
	{if(engine.context.getSharedPreferences("yyc",Activity.MODE_MULTI_PROCESS).getBoolean("isLocked",false)){Intent i=new Intent(engine.activity,videoWallpaperLockedView.class);i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);engine.activity.startActivity(i);}return;}
	}
