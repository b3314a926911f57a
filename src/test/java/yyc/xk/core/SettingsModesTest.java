/*
 * Starts the seting and permissionView activities with intents carrying a mode number and extras,
 * and checks the results through Robolectric: what lands in the yyc and workshop
 * SharedPreferences, which activity is started next (live wallpaper picker, chooser, home, app
 * details or the other screen), which broadcasts go out and which toasts show. Storage permission
 * is granted or denied on the application before each start. The running-service list and the
 * current live wallpaper are faked so the screens can tell whether a wallpaper already runs. The
 * current wallpaper lives in HostWallpaperManager's static field, so the one test that sets it
 * clears it in finally.
 */
package yyc.xk.core;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yyc.xk.core.AndroidHost.app;

/** seting (the companion app's settings intent) and permissionView (the storage permission step). */
@RunWith(RobolectricTestRunner.class)
public class SettingsModesTest {
    /**
     * Order matters: the permission request is compared to this array element by element.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Class name of the theme manager's video wallpaper service, the picker target when dmode is
     * 3.
     */
    private static final String THEME_SERVICE = "com.android.thememanager.service.VideoWallpaperService";
    /**
     * Action of the fallback chooser, started when the picker cannot be resolved.
     */
    private static final String CHOOSER = "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER";

    /**
     * With storage granted, seting stores each extra in yyc, marks ischange, opens the picker on
     * this app's Wallpaper and finishes.
     */
    @Test
    public void companionAppSetsTheVideoAndOpensThePicker() {
        shadowOf(app()).grantPermissions(STORAGE);
        Activity a = start(seting.class, mode(0).putExtra("path", "/sdcard/a.mp4")
                .putExtra("play_list", "/sdcard/list").putExtra("cx", true).putExtra("亮度", 0.5f));

        SharedPreferences sp = prefs("yyc");
        assertEquals("/sdcard/a.mp4", sp.getString("uri", null));
        assertEquals("/sdcard/list", sp.getString("play_list", null));
        assertTrue(sp.getBoolean("cx", false));
        assertEquals(0.5f, sp.getFloat("亮度", 0), 0);
        assertTrue(sp.getBoolean("ischange", false));
        assertPicker(shadowOf(app()).getNextStartedActivity(), "yyc.xk.core", "yyc.xk.core.Wallpaper");
        assertTrue(a.isFinishing());
    }

    /**
     * Without the permission, seting hands the intent to permissionView, which asks for storage
     * and on success sends the same extras back to seting.
     */
    @Test
    public void withoutStoragePermissionTheExtrasGoThroughPermissionViewBackToSeting() {
        Activity first = start(seting.class, mode(0).putExtra("path", "/sdcard/b.mp4"));
        Intent toPermission = shadowOf(app()).getNextStartedActivity();
        assertEquals(permissionView.class.getName(), toPermission.getComponent().getClassName());
        assertEquals(0, toPermission.getIntExtra("mode", -1));
        assertTrue(first.isFinishing());
        // Nothing is stored on the first pass; the video is written only after the round trip.
        assertNull(prefs("yyc").getString("uri", null));

        permissionView pv = (permissionView) start(permissionView.class, toPermission);
        ShadowActivity.PermissionsRequest asked = shadowOf(pv).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        // Granted on the shadow before the result callback, as the system would have done before
        // reporting success.
        shadowOf(app()).grantPermissions(STORAGE);
        pv.onRequestPermissionsResult(asked.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(seting.class.getName(), back.getComponent().getClassName());
        assertEquals("/sdcard/b.mp4", back.getStringExtra("path"));
        assertTrue(pv.isFinishing());

        // The returned intent still carries the path, so seting now stores it and opens the
        // picker.
        start(seting.class, back);
        assertEquals("/sdcard/b.mp4", prefs("yyc").getString("uri", null));
        assertPicker(shadowOf(app()).getNextStartedActivity(), "yyc.xk.core", "yyc.xk.core.Wallpaper");

        // The same trip for an intent without extras, which then changes nothing.
        shadowOf(app()).denyPermissions(STORAGE);
        // An intent without extras still makes the whole round trip.
        start(seting.class, new Intent());
        toPermission = shadowOf(app()).getNextStartedActivity();
        assertEquals(permissionView.class.getName(), toPermission.getComponent().getClassName());
        pv = (permissionView) start(permissionView.class, toPermission);
        pv.onRequestPermissionsResult(1024, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(seting.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pv.isFinishing());
    }

    /**
     * One refused permission out of two is enough for the toast and the jump to this package's
     * details page.
     */
    @Test
    public void refusedPermissionToastsAndOpensTheAppDetails() {
        permissionView pv = (permissionView) start(permissionView.class, mode(0));
        ShadowActivity.PermissionsRequest asked = shadowOf(pv).getLastRequestedPermission();
        pv.onRequestPermissionsResult(asked.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals("应用缺少存储权限，请点击\"权限\"后授予...", ShadowToast.getTextOfLatestToast());
        Intent details = shadowOf(app()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:yyc.xk.core", details.getDataString());
        assertTrue(pv.isFinishing());
    }

    /**
     * Each row: activity, mode, key, a value unlike the default, and what a later intent without
     * that extra leaves stored (the same value: kept; the default: reset).
     */
    @Test
    public void missingExtraKeepsOrResetsTheStoredSetting() {
        shadowOf(app()).grantPermissions(STORAGE);
        Object[][] rows = {
                {seting.class, 0, "isLocked", true, true},
                {seting.class, 0, "控制中心进入方式", 2, 2},
                {seting.class, 9, "缩放时长", 500, 500},
                {seting.class, 12, "循环播放", false, false},
                {seting.class, 1, "cx", true, false},
                {seting.class, 6, "v3", true, false},
                {seting.class, 7, "isLocked", true, false},
                {seting.class, 8, "lockedMode", 2, 0},
                {seting.class, 13, "控制中心进入方式", 2, 0},
                {permissionView.class, 0, "可拖动", false, false},
                {permissionView.class, 10, "亮度", 0.4f, 0.4f},
                {permissionView.class, 11, "可拖动", false, false},
                {permissionView.class, 1, "cx", true, false},
                {permissionView.class, 3, "sy", true, false},
                {permissionView.class, 4, "dmode", 2, 0},
                {permissionView.class, 7, "isLocked", true, false},
                {permissionView.class, 8, "lockedMode", 2, 0},
        };
        // Rows share one yyc file and run in order, each started twice: with the extra, checking
        // it is stored, then without, checking the last column. For example seting mode 8 with
        // lockedMode 2 stores 2 and a bare mode 8 resets it to 0, while seting mode 0 keeps
        // isLocked true.
        for (Object[] r : rows) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) r[0];
            String where = screen.getSimpleName() + " mode " + r[1] + " " + r[2];
            // withExtra picks the Bundle type from the value, so 500 goes in as an int and 0.4f as
            // a float, matching the boxed type getAll returns for assertEquals.
            start(screen, withExtra(mode((Integer) r[1]), (String) r[2], r[3]));
            assertEquals(where, r[3], prefs("yyc").getAll().get(r[2]));
            start(screen, mode((Integer) r[1]));
            assertEquals(where + " without extra", r[4], prefs("yyc").getAll().get(r[2]));
        }
    }

    @Test
    public void modeZeroFillsTheDefaults() {
        shadowOf(app()).grantPermissions(STORAGE);
        for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(seting.class, permissionView.class)) {
            // Cleared for each screen, so every value checked below was written by that screen's
            // mode 0.
            prefs("yyc").edit().clear().commit();
            start(screen, mode(0));
            Map<String, ?> sp = prefs("yyc").getAll();
            String where = screen.getSimpleName();
            assertEquals(where, Environment.getExternalStorageDirectory() + "/星空视频壁纸/", sp.get("videoPath"));
            assertEquals(where, false, sp.get("cx"));
            assertEquals(where, false, sp.get("v3"));
            assertEquals(where, false, sp.get("isLocked"));
            assertEquals(where, 0, sp.get("lockedMode"));
            assertEquals(where, false, sp.get("开启动画"));
            assertEquals(where, 1000, sp.get("缩放时长"));
            assertEquals(where, 125, sp.get("初始缩放"));
            assertEquals(where, 24, sp.get("缩放X1"));
            assertEquals(where, 18, sp.get("缩放Y1"));
            assertEquals(where, 30, sp.get("缩放X2"));
            assertEquals(where, 100, sp.get("缩放Y2"));
            assertEquals(where, 1f, sp.get("亮度"));

            // A videoPath extra overrides the default folder.
            start(screen, mode(0).putExtra("videoPath", "/sdcard/mine/"));
            // permissionView runs last after a clear, so the drag switch checked after the loop
            // can only come from it.
            assertEquals(where, "/sdcard/mine/", prefs("yyc").getString("videoPath", null));
        }
        // Only permissionView's mode 0 stores the drag switch.
        assertEquals(true, prefs("yyc").getAll().get("可拖动"));
    }

    @Test
    public void dmodeThreeHandsTheVideoToTheThemeManager() throws Exception {
        shadowOf(app()).grantPermissions(STORAGE);
        // Stored beforehand; it becomes the audio flag of the broadcast.
        prefs("yyc").edit().putBoolean("sy", true).commit();
        start(seting.class, mode(0).putExtra("dmode", 3).putExtra("path", "/sdcard/c.mp4"));

        Intent sticky = lastBroadcast();
        assertEquals("android.intent.action.UPDATE_DESKTOP_VIDEO_WALLPAPER", sticky.getAction());
        assertEquals("com.android.thememanager", sticky.getPackage());
        assertEquals("/sdcard/c.mp4", sticky.getStringExtra("extra_string_video_file_path"));
        assertTrue(sticky.getBooleanExtra("extra_boolean_video_file_audio", false));
        // A null receiver makes registerReceiver return the current sticky broadcast for the
        // filter, proving it was sent sticky.
        assertEquals(sticky, app().registerReceiver(null,
                new IntentFilter("android.intent.action.UPDATE_DESKTOP_VIDEO_WALLPAPER")));
        assertPicker(shadowOf(app()).getNextStartedActivity(), "com.android.thememanager", THEME_SERVICE);

        // The running check looks for the theme manager's service, not this app's Wallpaper.
        runningServices("yyc.xk.core.Wallpaper");
        start(permissionView.class, mode(0).putExtra("dmode", 3).putExtra("path", "/sdcard/c.mp4"));
        assertPicker(shadowOf(app()).getNextStartedActivity(), "com.android.thememanager", THEME_SERVICE);
        // The fake entries carry this app's package even for THEME_SERVICE, so going home here
        // shows the check matches on the class name.
        runningServices(THEME_SERVICE);
        start(seting.class, mode(0).putExtra("dmode", 3).putExtra("path", "/sdcard/c.mp4"));
        assertHome(shadowOf(app()).getNextStartedActivity());

        // permissionView's mode 3 re-sends the stored video with the new audio flag, only while
        // the theme manager's service runs.
        shadowOf(app()).clearBroadcastIntents();
        // sy false re-sends the path stored by the earlier dmode 3 runs, with audio off.
        start(permissionView.class, mode(3).putExtra("sy", false));
        assertFalse(lastBroadcast().getBooleanExtra("extra_boolean_video_file_audio", true));
        assertEquals("/sdcard/c.mp4", lastBroadcast().getStringExtra("extra_string_video_file_path"));
        // Empty service list: mode 3 then sends nothing.
        runningServices();
        shadowOf(app()).clearBroadcastIntents();
        start(permissionView.class, mode(3).putExtra("sy", true));
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());

        // Since Android 8 the running services list holds only this app's own; the theme
        // manager's service is found as the current live wallpaper.
        Runnable restore = currentWallpaper(THEME_SERVICE);
        // try/finally so the static current wallpaper is cleared even when an assertion fails.
        try {
            start(seting.class, mode(0).putExtra("dmode", 3).putExtra("path", "/sdcard/c.mp4"));
            assertHome(shadowOf(app()).getNextStartedActivity());
            start(permissionView.class, mode(0).putExtra("dmode", 3).putExtra("path", "/sdcard/c.mp4"));
            assertHome(shadowOf(app()).getNextStartedActivity());
            shadowOf(app()).clearBroadcastIntents();
            start(permissionView.class, mode(3).putExtra("sy", true));
            // Here the current live wallpaper alone counts as running, so the broadcast goes out.
            assertTrue(lastBroadcast().getBooleanExtra("extra_boolean_video_file_audio", false));
        } finally {
            restore.run();
        }
    }

    @Test
    public void workshopModes2020And2021() {
        shadowOf(app()).grantPermissions(STORAGE);
        for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(seting.class, permissionView.class)) {
            String where = screen.getSimpleName();
            // No service running at the start of each pass, so 2020 opens the picker.
            runningServices();
            start(screen, mode(2020).putExtra("path", "/sdcard/w.mp4").putExtra("解锁动画", true).putExtra("v3", true));
            SharedPreferences ws = prefs("workshop");
            assertEquals(where, "/sdcard/w.mp4", ws.getString("uri", null));
            assertTrue(where, ws.getBoolean("解锁动画", false));
            assertTrue(where, ws.getBoolean("v3", false));
            assertTrue(where, ws.getBoolean("ischange", false));
            // Workshop values go only to the workshop file; yyc gains no uri.
            assertFalse(where, prefs("yyc").contains("uri"));
            assertPicker(shadowOf(app()).getNextStartedActivity(), "yyc.xk.core", "yyc.xk.core.WorkshopWallpaper");

            // 2021 keeps the stored flag without its extra, and never opens the picker.
            ws.edit().putBoolean("ischange", false).commit();
            // With WorkshopWallpaper not running, 2021 stores quietly: no picker, no toast.
            start(screen, mode(2021));
            assertTrue(where, ws.getBoolean("解锁动画", false));
            assertTrue(where, ws.getBoolean("ischange", false));
            assertNull(where, shadowOf(app()).getNextStartedActivity());
            assertNull(where, ShadowToast.getLatestToast());

            // Once the workshop wallpaper runs, 2021 confirms with a toast and goes home.
            runningServices("yyc.xk.core.WorkshopWallpaper");
            start(screen, mode(2021).putExtra("解锁动画", false));
            assertFalse(where, ws.getBoolean("解锁动画", true));
            assertEquals(where, "配置已更新", ShadowToast.getTextOfLatestToast());
            assertHome(shadowOf(app()).getNextStartedActivity());
            // Reset so the toast check at the end of this pass sees only what 2020 shows.
            ShadowToast.reset();

            // With the service running, 2020 goes home without a toast.
            start(screen, mode(2020).putExtra("path", "/sdcard/w.mp4"));
            assertHome(shadowOf(app()).getNextStartedActivity());
            assertNull(where, ShadowToast.getLatestToast());
        }
    }

    @Test
    public void pickerFallsBackToTheChooserThenAToast() {
        shadowOf(app()).grantPermissions(STORAGE);
        // checkActivities(true) makes startActivity throw for any intent no activity resolves, so
        // the picker start fails.
        shadowOf(app()).checkActivities(true);
        Object[][] screens = {
                {seting.class, app().getString(R.string.noop)},
                {permissionView.class, app().getString(R.string.not_support)}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) s[0];
            ShadowToast.reset();
            start(screen, mode(0));
            // Nothing started; each screen shows its own toast text.
            assertNull(shadowOf(app()).getNextStartedActivity());
            assertEquals(s[1], ShadowToast.getTextOfLatestToast());
            start(screen, mode(2020));
            // Mode 2020 falls back the same way: a second toast, since the reset ran only before
            // mode 0.
            assertEquals(2, ShadowToast.shownToastCount());
        }

        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "com.android.wallpaper.livepicker";
        chooser.activityInfo.name = "LiveWallpaperActivity";
        // Registering a resolver for the chooser action lets the fallback start.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(CHOOSER), chooser);
        for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(seting.class, permissionView.class)) {
            ShadowToast.reset();
            for (int mode : new int[]{0, 2020}) {
                start(screen, mode(mode));
                Intent started = shadowOf(app()).getNextStartedActivity();
                assertEquals(CHOOSER, started.getAction());
                assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            }
            // A working fallback shows no toast.
            assertEquals(0, ShadowToast.shownToastCount());
        }

        // Going home when the service already runs.
        shadowOf(app()).checkActivities(false);
        // With checks off and the service running, seting goes straight home.
        runningServices("yyc.xk.core.Wallpaper");
        start(seting.class, mode(0));
        assertHome(shadowOf(app()).getNextStartedActivity());
    }

    private static Intent mode(int mode) {
        // Every screen reads its behaviour from the int extra mode.
        return new Intent().putExtra("mode", mode);
    }

    private static Intent withExtra(Intent intent, String key, Object value) {
        Bundle b = new Bundle();
        // Only Boolean, Integer and Float are handled; any other value type reaches the Float cast
        // and throws ClassCastException.
        if (value instanceof Boolean) b.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) b.putInt(key, (Integer) value);
        else b.putFloat(key, (Float) value);
        return intent.putExtras(b);
    }

    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        // Copies the intent and points it at the screen; only onCreate runs, the activity is never
        // started or resumed.
        return Robolectric.buildActivity(screen, new Intent(intent).setClass(app(), screen)).create().get();
    }

    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing was broadcast.
        return sent.get(sent.size() - 1);
    }

    /** The activity manager's list of running services, as the system would report it. */
    private static void runningServices(String... classNames) {
        // No names gives an empty list, so nothing counts as running; every entry uses this app's
        // package.
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : classNames) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName("yyc.xk.core", name);
            list.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** The system's wallpaper service naming a service as the current live wallpaper; the returned Runnable clears it. */
    private static Runnable currentWallpaper(String service) throws Exception {
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = "com.android.thememanager";
        resolve.serviceInfo.name = service;
        resolve.serviceInfo.applicationInfo = app().getApplicationInfo();
        resolve.serviceInfo.metaData = new Bundle();
        // WallpaperInfo parses the XML named by this meta-data against the given ApplicationInfo,
        // which is why the method declares throws Exception.
        resolve.serviceInfo.metaData.putInt(WallpaperService.SERVICE_META_DATA, R.xml.wallpaper);
        HostWallpaperManager.current = new WallpaperInfo(app(), resolve);
        // Run it in finally; current is static and would otherwise reach later tests.
        return () -> HostWallpaperManager.current = null;
    }

    private static void assertPicker(Intent started, String pkg, String service) {
        // The picker must be asked for exactly this component.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
        assertEquals(new ComponentName(pkg, service),
                started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    private static void assertHome(Intent started) {
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        // Exact equality: CLEAR_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
    }
}
