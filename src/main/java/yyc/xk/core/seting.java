/*
 * Headless Activity that applies wallpaper settings passed as intent extras, choosing what to do
 * from the integer extra "mode". onCreate checks storage permissions on API 23 and newer; if any
 * is missing it forwards the intent to permissionView, and otherwise handleModeIntent runs. Each
 * mode branch writes its extras into the "yyc" or "workshop" shared preferences, and most of them
 * also set "ischange" to true. Modes 0 and 2020 then use isServiceRunning to decide between
 * opening the live wallpaper picker and going to the home screen. handleModeIntent ends by calling
 * finish(), so the activity never stays on screen.
 */
package yyc.xk.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class seting extends Activity {
    /**
     * Collects whichever of the two storage permissions are not granted. If both are granted the
     * mode is handled here at once; otherwise the whole job moves to permissionView and this
     * activity closes without touching any preferences.
     */
    @TargetApi(23)
    private void requestStoragePermissions() {
        List<String> needPermissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // An empty list means both checks passed.
        if (needPermissions.size() == 0) {

            handleModeIntent();
        } else {

            Intent intent = new Intent();
            intent.setClass(this,permissionView.class);
            // Copies every extra of the launching intent, including "mode" and "path", so
            // permissionView gets the same request this activity received.
            intent.putExtras(getIntent());
            startActivity(intent);

            // Closing here keeps this activity out of the back stack while permissionView runs.
            finish();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 23 permissions are granted at install time, so no runtime check is needed and
        // the mode is handled directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermissions();
        } else {
            handleModeIntent();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Runs at most one mode branch, because the mode values it tests are all distinct. An absent
     * "mode" extra reads as 999, which matches no branch, so only finish() runs. Modes 0, 2020 and
     * 2021 can also start another activity.
     */
    protected void handleModeIntent() {
        Intent seting_intent = getIntent();
        int mode = seting_intent.getIntExtra("mode", 999);
        String service_name = "yyc.xk.core.Wallpaper";
        // Mode 0 stores the full configuration for the "yyc.xk.core.Wallpaper" service, or for the
        // theme manager's video service when "dmode" is 3, and then asks for that wallpaper.
        if (mode == 0) {
            SharedPreferences globle_sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            String package_name = "yyc.xk.core";
            {
                // "dmode" defaults to 0, so without that extra the package and service stay the
                // ones set above.
                int dta = getIntent().getIntExtra("dmode", 0);
                if (dta == 3) {
                    // Hand the video over to the system theme manager's wallpaper service
                    package_name = "com.android.thememanager";
                    String name = "com.android.thememanager.service.VideoWallpaperService";
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.UPDATE_DESKTOP_VIDEO_WALLPAPER");
                    intent.setPackage(package_name);
                    intent.putExtra("extra_string_video_file_path", seting_intent.getStringExtra("path"));
                    // The audio flag comes from the stored "sy" preference, not from the intent.
                    intent.putExtra("extra_boolean_video_file_audio", globle_sp.getBoolean("sy", false));
                    // A sticky broadcast stays around after delivery, so a receiver that registers
                    // later still gets the video path.
                    sendStickyBroadcast(intent);
                    package_name = "com.android.thememanager";
                    // From here on package_name and service_name point at the theme manager
                    // service, so the running check and the picker below target it instead of this
                    // app's service.
                    service_name = name;
                }
                SharedPreferences sp = globle_sp;
                Editor se = sp.edit();
                // "uri" and "play_list" are copied as given; a missing extra stores null.
                se.putString("uri", seting_intent.getStringExtra("path"));
                se.putString("play_list", seting_intent.getStringExtra("play_list"));
                String path_video = seting_intent.getStringExtra("videoPath");
                // Without a "videoPath" extra the default is the external storage root plus
                // "/星空视频壁纸/".
                se.putString("videoPath", path_video == null
                        ? (Environment.getExternalStorageDirectory()
                        + "/星空视频壁纸/")
                        : path_video);
                // Each setting takes the extra if present, else the stored value, else a fixed
                // default. For example, with "缩放X1" stored as 40 and absent from the intent, 40 is
                // written back; with neither present, 24 is written.
                se.putBoolean("cx", seting_intent.getBooleanExtra("cx", sp.getBoolean("cx", false)));
                se.putBoolean("v3", seting_intent.getBooleanExtra("v3", sp.getBoolean("v3", false)));
                se.putBoolean("sj", seting_intent.getBooleanExtra("sj", sp.getBoolean("sj", false)));
                se.putBoolean("isLocked", seting_intent.getBooleanExtra("isLocked", sp.getBoolean("isLocked", false)));
                se.putBoolean("循环播放", seting_intent.getBooleanExtra("循环播放", sp.getBoolean("循环播放", true)));
                se.putInt("lockedMode", seting_intent.getIntExtra("lockedMode", sp.getInt("lockedMode", 0)));
                se.putBoolean("开启动画", seting_intent.getBooleanExtra("开启动画", sp.getBoolean("开启动画", false)));
                se.putInt("缩放时长", seting_intent.getIntExtra("缩放时长", sp.getInt("缩放时长", 1000)));
                se.putInt("初始缩放", seting_intent.getIntExtra("初始缩放", sp.getInt("初始缩放", 125)));
                se.putInt("缩放X1", seting_intent.getIntExtra("缩放X1", sp.getInt("缩放X1", 24)));
                se.putInt("缩放Y1", seting_intent.getIntExtra("缩放Y1", sp.getInt("缩放Y1", 18)));
                se.putInt("缩放X2", seting_intent.getIntExtra("缩放X2", sp.getInt("缩放X2", 30)));
                se.putInt("缩放Y2", seting_intent.getIntExtra("缩放Y2", sp.getInt("缩放Y2", 100)));
                se.putFloat("亮度", seting_intent.getFloatExtra("亮度", sp.getFloat("亮度", 1f)));
                se.putInt("控制中心进入方式", seting_intent.getIntExtra("控制中心进入方式", sp.getInt("控制中心进入方式", 0)));
                // Set on every mode 0 run, regardless of whether any value changed.
                se.putBoolean("ischange", true);
                // commit() writes synchronously, so the values are saved before the picker or home
                // screen is started and before finish().
                se.commit();
            }


            // If the chosen service is not already running, the system live wallpaper preview is
            // opened with that component preselected.
            if (!isServiceRunning(this, service_name)) {
                ComponentName componengName = new ComponentName(
                        package_name,
                        service_name);
                Intent it = new Intent(
                        WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                it.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        componengName);
                try {
                    startActivity(it);
                } catch (Exception e) {
                    // Reached when no activity handles ACTION_CHANGE_LIVE_WALLPAPER; the generic
                    // live wallpaper chooser is tried next, in a new task.
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                    try {
                        startActivity(intent);
                    } catch (Exception e1) {
                        // Both intents failed, so the user is only shown the R.string.noop
                        // message.
                        Toast.makeText(this, getString(R.string.noop),
                                Toast.LENGTH_SHORT).show();
                    }

                }
            } else {
                // The service is already running, so no picker is needed and the home screen is
                // brought forward instead.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);

            }

        }
        // Unlike mode 0, a missing "cx" extra here stores false, not the previous value.
        if (mode == 1) {
            SharedPreferences sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            Editor se = sp.edit();
            se.putBoolean("cx", seting_intent.getBooleanExtra("cx", false));
            se.putBoolean("ischange", true);
            se.commit();
        }
        // Writes a fixed provider authority into the system settings table; no preferences change
        // in this mode.
        if (mode == 5) {
            Settings.System.putString(
                    getContentResolver(),
                    "lock_wallpaper_provider_authority",
                    "com.android.thememanager.theme_lock_live_wallpaper");
        }
        // Updates only "v3" and does not set "ischange".
        if (mode == 6) {
            SharedPreferences sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            Editor se = sp.edit();
            se.putBoolean("v3", seting_intent.getBooleanExtra("v3", false));
            se.commit();
        }
        // Stores the lock flag and marks the settings as changed; a missing extra stores false.
        if (mode == 7) {
            SharedPreferences sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            Editor se = sp.edit();
            se.putBoolean("isLocked", seting_intent.getBooleanExtra(
                    "isLocked", false));
            se.putBoolean("ischange", true);
            se.commit();
        }
        // A missing "lockedMode" extra stores 0.
        if (mode == 8) {
            SharedPreferences sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            Editor se = sp.edit();
            se.putInt("lockedMode", seting_intent.getIntExtra("lockedMode", 0));
            se.putBoolean("ischange", true);
            se.commit();
        }
        // sp and globle_sp open the same "yyc" file, so each value falls back to its own stored
        // value, as in mode 0.
        if (mode == 9) {
            SharedPreferences sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences globle_sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            Editor se = globle_sp.edit();
            se.putBoolean("开启动画", seting_intent.getBooleanExtra(
                    "开启动画", sp.getBoolean("开启动画", false)));
            se.putInt("缩放时长", seting_intent.getIntExtra(
                    "缩放时长", sp.getInt("缩放时长", 1000)));
            se.putInt("初始缩放", seting_intent.getIntExtra(
                    "初始缩放", sp.getInt("初始缩放", 125)));
            se.putInt("缩放X1", seting_intent.getIntExtra(
                    "缩放X1", sp.getInt("缩放X1", 24)));

            se.putInt("缩放Y1", seting_intent.getIntExtra(
                    "缩放Y1", sp.getInt("缩放Y1", 18)));
            se.putInt("缩放X2", seting_intent.getIntExtra(
                    "缩放X2", sp.getInt("缩放X2", 30)));
            se.putInt("缩放Y2", seting_intent.getIntExtra(
                    "缩放Y2", sp.getInt("缩放Y2", 100)));
            se.putBoolean("ischange", true);
            se.commit();
        }
        // A missing "循环播放" extra keeps the stored value, which defaults to true.
        if (mode == 12) {
            SharedPreferences sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences globle_sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            Editor se = globle_sp.edit();

            se.putBoolean("循环播放", seting_intent.getBooleanExtra(
                    "循环播放", sp.getBoolean("循环播放", true)));
            se.putBoolean("ischange", true);
            se.commit();
        }
        if (mode == 13) {
            SharedPreferences globle_sp = getSharedPreferences("yyc",
                    Context.MODE_MULTI_PROCESS);
            Editor se = globle_sp.edit();
            // A missing extra stores 0 rather than the previous value.
            se.putInt("控制中心进入方式", getIntent().getIntExtra("控制中心进入方式", 0));
            se.putBoolean("ischange", true);
            se.commit();
        }
        // Modes 2020 and 2021 use the separate "workshop" preferences and the
        // "yyc.xk.core.WorkshopWallpaper" service.
        if (mode == 2020 || mode == 2021) {

            final String final_service_name = "yyc.xk.core.WorkshopWallpaper";
            if (mode == 2020) {
                // Mode 2020 stores the path and its flags, then selects the workshop wallpaper the
                // same way mode 0 does.
                SharedPreferences sp = getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS);
                Editor se = sp.edit();
                se.putString("uri", seting_intent.getStringExtra("path"));
                // The fallback reads "解锁动画" through a second getSharedPreferences call on the same
                // "workshop" file that sp refers to.
                se.putBoolean("解锁动画", seting_intent.getBooleanExtra(
                        "解锁动画", getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).getBoolean("解锁动画", false)));
                se.putBoolean("ischange", true);
                se.putBoolean("v3", seting_intent.getBooleanExtra("v3", sp.getBoolean("v3", false)));
                se.commit();
                // The running check uses the same service name that the picker component is built
                // from.
                if (!isServiceRunning(this, final_service_name)) {
                    final String package_name = "yyc.xk.core";
                    ComponentName componengName = new ComponentName(package_name, final_service_name);
                    Intent it = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    it.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componengName);
                    try {
                        startActivity(it);
                    } catch (Exception e) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                        try {
                            startActivity(intent);
                        } catch (Exception e1) {
                            Toast.makeText(this, getString(R.string.noop),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            }
            // Mode 2021 only updates "解锁动画". The toast and the home screen appear only when the
            // workshop service is already running; otherwise the values are just saved.
            if (mode == 2021) {
                SharedPreferences globle_sp = getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS);
                Editor se = globle_sp.edit();
                se.putBoolean("解锁动画", seting_intent.getBooleanExtra(
                        "解锁动画", getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).getBoolean("解锁动画", false)));

                se.putBoolean("ischange", true);
                se.commit();
                if (isServiceRunning(this, final_service_name)) {
                    Toast.makeText(this, "配置已更新",
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            }
        }
        // Runs after every mode, including unknown ones, so the activity never stays open.
        finish();
    }


    /**
     * Returns true if serviceName equals the class name of the current live wallpaper or of any
     * service in the running list. Only class names are compared, never package names.
     */
    final boolean isServiceRunning(Context context, String serviceName) {
        // The current live wallpaper counts as running, whichever package it comes from.
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(context).getWallpaperInfo();
        // getWallpaperInfo() returns null when the current wallpaper is a static image, so this
        // test then falls through to the service list.
        if (wallpaperInfo != null && wallpaperInfo.getServiceName().equals(serviceName)) {
            return true;
        }
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Results are capped at 1000 services. Since API 26 this call returns only the caller's
        // own services, so another package's wallpaper is found by the check above.
        List<ActivityManager.RunningServiceInfo> list = mActivityManager.getRunningServices(1000);
        // An empty list returns false right away; the loop below would give the same result.
        if (list.size() <= 0) {
            return false;
        }
        // Checks the entries in order and stops at the first class name that matches.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).service.getClassName().equals(serviceName) == true) {
                return true;
            }
        }
        return false;
    }
}
