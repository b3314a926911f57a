/*
 * Registers one receiver for screen on, screen off and user present broadcasts, a
 * ScreenStateReceiver built from this manager, which holds the LockStateListener it passes events
 * to. The static helper turns a content uri into a file path by querying only the _data column.
 */
package gl.wallpaper.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

//Passes screen off and unlock on to a LockStateListener, and resolves content uris to file paths
public class LockScreenManager
{
	private Context context;
	LockStateListener listener;

	public LockScreenManager(Context context)
	{
		this.context = context;
	}

	public void setLockStateListener(LockStateListener listener)
	{
		this.listener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Each call registers a new receiver and keeps no handle to it, so nothing here
		// unregisters it.
		context.registerReceiver(new ScreenStateReceiver(this, (byte) 0), filter);
	}

	//The _data column of the first matching row, or null
	static String resolveContentPath(Context context, Uri uri, String selection, String[] selectionArgs)
	{
		Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"}, selection, selectionArgs, null);
		if(cursor == null)
		{
			return null;
		}
		try
		{
			// An empty cursor gives null. A provider without a _data column makes
			// getColumnIndexOrThrow throw IllegalArgumentException.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
		}
		finally
		{
			// This sits in finally, so the cursor is closed on the null-result path and when the
			// column lookup throws.
			cursor.close();
		}
	}
}
