/*
 * Passes screen broadcasts to the listener held by a LockScreenManager. Screen off calls onLock,
 * user present calls onUnlock, and screen on does nothing.
 */
package gl.wallpaper.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver
{
	private LockScreenManager helper;
	private String action=null;
	private ScreenStateReceiver(LockScreenManager helper){this.helper=helper;}
	/**
	 * The byte parameter is never read; it only gives this package-visible constructor a signature
	 * that differs from the private one.
	 */
	ScreenStateReceiver(LockScreenManager helper,byte unused){this(helper);}
	public final void onReceive(Context context,Intent intent)
	{
		action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action))
		{
		} 
		else if (Intent.ACTION_SCREEN_OFF.equals(action))
		{ helper.listener.onLock();
		} 
		else if (Intent.ACTION_USER_PRESENT.equals(action))
		{ 
			// 完全解锁
			helper.listener.onUnlock();
		}}
	}
