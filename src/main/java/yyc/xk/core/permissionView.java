/*
 * Gates a wallpaper-configuration request behind external storage permissions, then applies the
 * request carried in its own launching intent. onCreate checks read and write storage. If both are
 * already held, applyIntentSettings runs at once. Otherwise they are requested under code 1024,
 * and the result either starts seting with the original extras or opens this app's details screen.
 * applyIntentSettings dispatches on the int extra "mode": it copies the matching extras into the
 * "yyc" or "workshop" preferences and, for some modes, uses isServiceRunning to choose between
 * going home and opening the live wallpaper picker. Every path finishes the activity.
 */
package yyc.xk.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class permissionView extends Activity {
    @TargetApi(23)
    private void requestStoragePermissions() {
        // Only the permissions still missing are collected, so the system dialog asks for nothing
        // already granted.
        List arrayList = new ArrayList();
        if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            arrayList.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            arrayList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        // An empty list means both are held; settings are applied directly, and
        // onRequestPermissionsResult is never reached on this path.
        if (arrayList.size() == 0) {
            applyIntentSettings();
            return;
        }
        String[] strArr = new String[arrayList.size()];
        arrayList.toArray(strArr);
        // The code 1024 must match the check in onRequestPermissionsResult, or a grant would be
        // handled as a denial.
        requestPermissions(strArr, 1024);
    }

    /**
     * Any single denied entry makes the result false; an empty array yields true.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status flag is added before setContentView so the layout is inflated
        // under it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_main);
        // Each creation of the activity starts the permission flow, so the intent's settings are
        // applied only after storage access is confirmed.
        requestStoragePermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent intent;
        // After a grant, applyIntentSettings is not called here; the original extras are passed on
        // to seting instead. A denial or another request code shows a toast and opens the system's
        // details page for this package.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            intent = new Intent();
            intent.setClass(this, seting.class);
            intent.putExtras(getIntent());
        } else {
            Toast.makeText(this, "应用缺少存储权限，请点击\"权限\"后授予...", Toast.LENGTH_LONG).show();
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
        // The activity finishes in both branches; it never stays on screen after the permission
        // result.
        finish();
    }

    protected void applyIntentSettings() {
        Intent intent = getIntent();
        // The default 999 matches no branch below, so an intent without "mode" only reaches the
        // final finish().
        int mode = intent.getIntExtra("mode", 999);
        String serviceName;
        // Mode 0 is the full apply: it stores every setting, then makes sure the chosen wallpaper
        // service is the active one.
        if (mode == 0) {
            String packageName = "yyc.xk.core";
            serviceName = "yyc.xk.core.Wallpaper";
            String videoPath;
            SharedPreferences sharedPreferences;
            if (getIntent().getIntExtra("dmode", 0) == 3) {
                packageName = "com.android.thememanager";
                serviceName = "com.android.thememanager.service.VideoWallpaperService";
                Intent updateIntent = new Intent();
                updateIntent.setAction("android.intent.action.UPDATE_DESKTOP_VIDEO_WALLPAPER");
                sharedPreferences = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
                updateIntent.putExtra("extra_boolean_video_file_audio", sharedPreferences.getBoolean("sy", false));
                updateIntent.putExtra("extra_string_video_file_path", intent.getStringExtra("path"));
                sendStickyBroadcast(updateIntent);
            }
            sharedPreferences = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("uri", intent.getStringExtra("path"));
            videoPath = intent.getStringExtra("videoPath");
            // Without a "videoPath" extra, the path falls back to a folder under external storage
            // root.
            if (videoPath == null) {
                videoPath = Environment.getExternalStorageDirectory() + "/星空视频壁纸/";
            }
            edit.putString("videoPath", videoPath);
            // Each extra falls back to the value already stored, so keys the caller omits keep
            // their current setting. For example, with no "初始缩放" extra and nothing stored, 125 is
            // written.
            edit.putBoolean("cx", intent.getBooleanExtra("cx", sharedPreferences.getBoolean("cx", false)));
            edit.putBoolean("v3", intent.getBooleanExtra("v3", sharedPreferences.getBoolean("v3", false)));
            edit.putBoolean("sj", intent.getBooleanExtra("sj", sharedPreferences.getBoolean("sj", false)));
            edit.putBoolean("sy", intent.getBooleanExtra("sy", sharedPreferences.getBoolean("sy", false)));
            edit.putBoolean("isLocked", intent.getBooleanExtra("isLocked", sharedPreferences.getBoolean("isLocked", false)));
            edit.putBoolean("可拖动", intent.getBooleanExtra("可拖动", sharedPreferences.getBoolean("可拖动", true)));
            edit.putInt("dmode", intent.getIntExtra("dmode", sharedPreferences.getInt("dmode", 0)));
            edit.putInt("lockedMode", intent.getIntExtra("lockedMode", sharedPreferences.getInt("lockedMode", 0)));
            edit.putBoolean("开启动画", intent.getBooleanExtra("开启动画", sharedPreferences.getBoolean("开启动画", false)));
            edit.putInt("缩放时长", intent.getIntExtra("缩放时长", sharedPreferences.getInt("缩放时长", 1000)));
            edit.putInt("初始缩放", intent.getIntExtra("初始缩放", sharedPreferences.getInt("初始缩放", 125)));
            edit.putInt("缩放X1", intent.getIntExtra("缩放X1", sharedPreferences.getInt("缩放X1", 24)));
            edit.putInt("缩放Y1", intent.getIntExtra("缩放Y1", sharedPreferences.getInt("缩放Y1", 18)));
            edit.putInt("缩放X2", intent.getIntExtra("缩放X2", sharedPreferences.getInt("缩放X2", 30)));
            edit.putInt("缩放Y2", intent.getIntExtra("缩放Y2", sharedPreferences.getInt("缩放Y2", 100)));
            edit.putFloat("亮度", intent.getFloatExtra("亮度", sharedPreferences.getFloat("亮度", 1.0f)));
            // "ischange" is set to true alongside every update in this method except modes 6, 7
            // and 8.
            edit.putBoolean("ischange", true);
            // commit() writes synchronously, so the preferences are on disk before any wallpaper
            // or home activity is started below.
            edit.commit();
            // If the service is already the wallpaper or is running, the user is sent home.
            // Otherwise the system picker is asked for that exact component; failing that, the
            // generic chooser is tried, and failing that, a toast is shown.
            if (isServiceRunning(this, serviceName)) {
                startActivity(new Intent("android.intent.action.MAIN").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addCategory("android.intent.category.HOME"));
            } else {
                ComponentName componentName = new ComponentName(packageName, serviceName);
                intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", componentName);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent chooserIntent = new Intent();
                        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        chooserIntent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                        startActivity(chooserIntent);
                    } catch (Exception e2) {
                        Toast.makeText(this, getString(R.string.not_support), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // The mode checks below are independent ifs rather than else-branches; each mode value
        // matches at most one of them, and mode 0 falls through all of them.
        SharedPreferences.Editor edit;
        if (mode == 1) {
            edit = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit();
            // Unlike mode 0, a missing extra here writes false instead of keeping the stored
            // value.
            edit.putBoolean("cx", intent.getBooleanExtra("cx", false));
            edit.putBoolean("ischange", true);
            edit.commit();
        }
        // Mode 3 stores the audio flag and, if the theme manager service is active, rebroadcasts
        // it. The path comes from the stored "uri", with the literal string "null" used when
        // absent.
        if (mode == 3) {
            edit = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit();
            edit.putBoolean("sy", intent.getBooleanExtra("sy", false));
            edit.putBoolean("ischange", true);
            edit.commit();
            if (isServiceRunning(this, "com.android.thememanager.service.VideoWallpaperService")) {
                Intent updateIntent = new Intent();
                updateIntent.setAction("android.intent.action.UPDATE_DESKTOP_VIDEO_WALLPAPER");
                SharedPreferences preferences = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
                updateIntent.putExtra("extra_boolean_video_file_audio", preferences.getBoolean("sy", false));
                updateIntent.putExtra("extra_string_video_file_path", preferences.getString("uri", "null"));
                sendStickyBroadcast(updateIntent);
            }
        }
        if (mode == 4) {
            edit = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit();
            edit.putInt("dmode", getIntent().getIntExtra("dmode", 0));
            edit.putBoolean("ischange", true);
            edit.commit();
        }
        if (mode == 5) {
            // Mode 5 writes a system-wide setting instead of app preferences.
            Settings.System.putString(getContentResolver(), "lock_wallpaper_provider_authority", "com.android.thememanager.theme_lock_live_wallpaper");
        }
        if (mode == 6) {
            edit = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit();
            // Modes 6, 7 and 8 write a single key without raising "ischange".
            edit.putBoolean("v3", intent.getBooleanExtra("v3", false));
            edit.commit();
        }
        if (mode == 7) {
            edit = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit();
            /*是否开启锁屏*/
            edit.putBoolean("isLocked", intent.getBooleanExtra("isLocked", false));
            edit.commit();
        }
        /*锁屏模式*/
        if (mode == 8) {
            edit = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit();
            edit.putInt("lockedMode", intent.getIntExtra("lockedMode", 0));
            edit.commit();
        }
        // Mode 9 rewrites only the animation and zoom keys, with the same defaults as mode 0:
        // 1000, 125, 24, 18, 30, 100.
        if (mode == 9) {
            SharedPreferences preferences = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean("开启动画", intent.getBooleanExtra("开启动画", preferences.getBoolean("开启动画", false)));
            editor.putInt("缩放时长", intent.getIntExtra("缩放时长", preferences.getInt("缩放时长", 1000)));
            editor.putInt("初始缩放", intent.getIntExtra("初始缩放", preferences.getInt("初始缩放", 125)));
            editor.putInt("缩放X1", intent.getIntExtra("缩放X1", preferences.getInt("缩放X1", 24)));
            editor.putInt("缩放Y1", intent.getIntExtra("缩放Y1", preferences.getInt("缩放Y1", 18)));
            editor.putInt("缩放X2", intent.getIntExtra("缩放X2", preferences.getInt("缩放X2", 30)));
            editor.putInt("缩放Y2", intent.getIntExtra("缩放Y2", preferences.getInt("缩放Y2", 100)));
            editor.putBoolean("ischange", true);
            editor.commit();
        }

        if (mode == 10) {
            SharedPreferences preferences = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit();
            // Brightness is stored as a float with a default of 1.0f when neither the intent nor
            // the store has it.
            editor.putFloat("亮度", intent.getFloatExtra("亮度", preferences.getFloat("亮度", 1.0f)));
            editor.putBoolean("ischange", true);
            editor.commit();
        }

        if (mode == 11) {
            SharedPreferences preferences = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean("可拖动", intent.getBooleanExtra("可拖动", preferences.getBoolean("可拖动", true)));
            editor.putBoolean("ischange", true);
            editor.commit();
        }


        // Mode 2020 uses the separate "workshop" preference file and runs the same go-home-or-pick
        // flow for WorkshopWallpaper.
        if (mode == 2020) {
            SharedPreferences preferences = getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS);
            edit = preferences.edit();
            edit.putString("uri", intent.getStringExtra("path"));
            edit.putBoolean("解锁动画", intent.getBooleanExtra("解锁动画", getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).getBoolean("解锁动画", false)));
            edit.putBoolean("ischange", true);
            edit.putBoolean("v3", intent.getBooleanExtra("v3", preferences.getBoolean("v3", false)));
            edit.commit();
            if (isServiceRunning(this, "yyc.xk.core.WorkshopWallpaper")) {
                startActivity(new Intent("android.intent.action.MAIN").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addCategory("android.intent.category.HOME"));
            } else {
                ComponentName componentName = new ComponentName("yyc.xk.core", "yyc.xk.core.WorkshopWallpaper");
                Intent changeIntent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                changeIntent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", componentName);
                try {
                    startActivity(changeIntent);
                } catch (Exception e) {
                    try {
                        Intent chooserIntent = new Intent();
                        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        chooserIntent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                        startActivity(chooserIntent);
                    } catch (Exception e2) {
                        Toast.makeText(this, getString(R.string.not_support), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        /*创意工坊设置项*/
        if (mode == 2021) {
            // Mode 2021 updates only "解锁动画". If WorkshopWallpaper is not running, nothing is
            // launched and the activity simply finishes.
            edit = getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).edit();
            edit.putBoolean("解锁动画", intent.getBooleanExtra("解锁动画", getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).getBoolean("解锁动画", false)));
            edit.putBoolean("ischange", true);
            edit.commit();
            if (isServiceRunning(this, "yyc.xk.core.WorkshopWallpaper")) {
                Toast.makeText(this, "配置已更新", Toast.LENGTH_SHORT).show();
                startActivity(new Intent("android.intent.action.MAIN").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addCategory("android.intent.category.HOME"));
            }
        }
        // Reached for every mode, including unknown ones, so this activity never stays on screen
        // after applying settings.
        finish();
    }

    /**
     * Returns true if serviceName matches either the current live wallpaper's service or the class
     * name of any of up to 1000 running services. Only class names are compared, not package
     * names. getWallpaperInfo returns null for a static wallpaper, which skips straight to the
     * service scan.
     */
    final boolean isServiceRunning(Context context, String serviceName) {
        // Since API 26 the running services list holds only this app's own; the current live
        // wallpaper is known for any package.
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(context).getWallpaperInfo();
        if (wallpaperInfo != null && wallpaperInfo.getServiceName().equals(serviceName)) {
            return true;
        }
        // The "activity" key is the ActivityManager service; the cast depends on it.
        List runningServices = ((ActivityManager) context.getSystemService("activity")).getRunningServices(1000);
        if (runningServices.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningServices.size(); i++) {
            if (((ActivityManager.RunningServiceInfo) runningServices.get(i)).service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }
}
