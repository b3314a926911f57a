/*
 * Activity that receives a video URI, turns it into a file path, and offers ways to set that video
 * as the wallpaper. onCreate picks a resolution rule from the URI's authority or scheme and stores
 * the result in videoPath. Database lookups go through LockScreenManager.resolveContentPath. It
 * then lists three or four options, handled by WallpaperChoiceListener, and binds the audio switch
 * to "v3" through AudioSwitchListener. Both listeners call isServiceRunning.
 */
package gl.wallpaper.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;

import java.util.List;

public class bzsz extends Activity
{
	String videoPath;
	/**
	 * Returns true when a running service's class name exactly matches serviceClassName, checking
	 * at most 1000 services. Returns false on an empty list or no match. On newer Android versions
	 * the list covers only the caller's own services.
	 */
	static boolean isServiceRunning(Context c, String serviceClassName)
	{
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
		if (services.size() <= 0)
		{return false;}
		for (int i = 0,size = services.size(); i < size; i++)
		{
			if (services.get(i).service.getClassName().equals(serviceClassName))
			{return true;}
		}
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		findViewById(android.R.id.title).setVisibility(View.GONE);
        setContentView(R.layout.activity_settings);
		Uri uri=getIntent().getData();
		String scheme=uri.getScheme ();
        String path = null;
		if ("com.huawei.hidisk.fileprovider".equals(uri.getAuthority()))
		{
			// 对于华为文件资源管理器
			// 得到的是假URI，只能用字符串分割得到路径
			String[] split = Uri.decode(uri.toString()).split("com.huawei.hidisk.fileprovider/root");
			path = split[split.length - 1];
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri))
        {
            // Android 4.4+ 的 Document URI
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
            {// ExternalStorageProvider
                // An id such as "primary:Movies/a.mp4" becomes the external storage directory plus
                // "/Movies/a.mp4". Ids from any other volume leave path null.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type))
                {path = Environment.getExternalStorageDirectory() + "/" + split[1];}
            } 
            else if ("com.android.providers.downloads.documents".equals(uri.getAuthority()))
            {// DownloadsProvider
                Uri contentUri;
				// A download's id is its number in the downloads table, "raw:" and its file path, or
				// "msf:" and its number in the media store's files table.
				String docId = DocumentsContract.getDocumentId(uri);
				// For example, "raw:/sdcard/Download/a.mp4" gives "/sdcard/Download/a.mp4", and
				// "msf:42" looks up row 42.
				if (docId.startsWith("raw:"))
				{path = docId.substring(4);}
				else if (docId.startsWith("msf:"))
				{path = LockScreenManager.resolveContentPath(this, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{docId.substring(4)});}
				else
				{
					contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
					path = LockScreenManager.resolveContentPath(this, contentUri, null, null);
				}
            }
			else if ("com.android.providers.media.documents".equals(uri.getAuthority()))
			{// MediaProvider
				Uri contentUri=null;
				// An id such as "video:123" gives type "video" and row id "123", which is then
				// matched against _id in the video table.
				String[] split = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? DocumentsContract.getDocumentId(uri).split(":"): null;
				String type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? DocumentsContract.getDocumentId(uri).split(":")[0]: null;
				if ("image".equals(type))
				{
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(type))
				{
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(type))
				{
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				final String SELECTION = "_id=?";
				final String[] SELECTION_ARGS = {split[1]};
				path = LockScreenManager.resolveContentPath(this, contentUri, SELECTION, SELECTION_ARGS);
			} 
			else
			{
				String[] split = Uri.decode(uri.toString()).split("//", 3);
				path = "/" + split[split.length - 1];
            }
        }
		else if ("content".equalsIgnoreCase(scheme))
		{
			path = LockScreenManager.resolveContentPath(this, uri, null, null);
		}
		else if ("file".equalsIgnoreCase(scheme))
		{
			path = uri.getPath();
		}
		// Stays null when no branch above applies.
		videoPath = path;
		Intent intent=new Intent();
		intent.setClassName("com.android.thememanager","com.android.thememanager.activity.VideoDetailActivity");
		// The fourth option is added only when the theme manager's VideoDetailActivity resolves.
		// Its position 3 selects the theme manager's service in WallpaperChoiceListener.
		String[] data = (getPackageManager().resolveActivity(intent, 0) != null) ? new String[]{getString(R.string.set_desktop), getString(R.string.set_desktop_audio), getString(R.string.set_desktop_mi), getString(R.string.set_desktop_mi_audio)}: new String[]{getString(R.string.set_desktop), getString(R.string.set_desktop_audio), getString(R.string.set_desktop_mi)};
		ListView mi=(ListView)findViewById(R.id.itemlist);
		mi.setAdapter(new ArrayAdapter(this,android.R.layout.simple_list_item_1,data));
		mi.setOnItemClickListener(new WallpaperChoiceListener(this));
		// This is the same "yyc" file that the listeners open in multi-process mode.
		SharedPreferences sh=getSharedPreferences("yyc",Context.MODE_PRIVATE);
		Switch v=(Switch)findViewById(R.id.audiocontrol);
		v.setChecked(sh.getBoolean("v3",false));
		v.setOnCheckedChangeListener(new AudioSwitchListener(this,sh));
	}
	protected void onDestroy()
	{
		super.onDestroy();
		// A configuration change recreates the screen in the same process.
		if (!isChangingConfigurations())
		{System.exit(0);}
	}
	protected void onRestart()
	{
		super.onRestart();

	}
	protected void onStart()
	{
		super.onStart();
		setVisible(true);
	}
}
