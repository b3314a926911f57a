/*
 * Robolectric tests of the bzsz activity, which opens from a VIEW intent for a video and lists
 * ways to set it as the wallpaper. Each test opens it through open, clicks in the ways list, and
 * checks what the click leaves behind: values in the yyc preferences, the next started activity,
 * broadcasts and toasts. Content and document uris are served by test providers registered with
 * Robolectric and the shadow package manager. Running services are set on the shadow
 * ActivityManager so that the activity's checks for a running wallpaper see them.
 */
package gl.wallpaper.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import yyc.xk.core.AndroidHost;
import yyc.xk.core.HostWallpaperManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BzszTest {
    /**
     * The picker action, and the extra naming the component the picker should preselect.
     */
    static final String PICKER = "android.service.wallpaper.CHANGE_LIVE_WALLPAPER";
    static final String COMPONENT = "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT";

    /** A media app's provider: row "1" (by uri or by _id=?) has a file path, any other row is missing. */
    public static class VideoProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            if ("1".equals(args == null ? uri.getLastPathSegment() : args[0])) c.addRow(new Object[]{"/sdcard/DCIM/v.mp4"});
            return c;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static bzsz open(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
        // setup runs create, start and resume, so the activity has read the intent and filled its
        // list before the caller looks.
        return Robolectric.buildActivity(bzsz.class, view).setup().get();
    }

    static ListView ways(bzsz a) {
        return a.findViewById(yyc.xk.core.R.id.itemlist);
    }

    /**
     * The preferences file where the activity stores the chosen path under uri and the chosen way
     * under dmode.
     */
    static SharedPreferences yyc() {
        return AndroidHost.app().getSharedPreferences("yyc", Context.MODE_PRIVATE);
    }

    static ActivityManager running(String service) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("yyc.xk.core", service);
        ActivityManager am = AndroidHost.app().getSystemService(ActivityManager.class);
        // setServices replaces the whole running list, so only the named service appears to run.
        shadowOf(am).setServices(Collections.singletonList(running));
        return am;
    }

    @Test
    public void opensThePickerForTheChosenVideo() {
        bzsz a = open(Uri.parse("file:///sdcard/Movies/a.mp4"));
        ListView ways = ways(a);
        assertEquals(3, ways.getAdapter().getCount());
        // Item 1 of three stores the plain path taken from the file uri, sets dmode to 1, opens
        // the picker for yyc.xk.core.Wallpaper and finishes.
        ways.performItemClick(null, 1, 1);

        assertEquals("/sdcard/Movies/a.mp4", yyc().getString("uri", null));
        assertEquals(1, yyc().getInt("dmode", -1));
        Intent picker = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(PICKER, picker.getAction());
        assertEquals(new ComponentName("yyc.xk.core", "yyc.xk.core.Wallpaper"), picker.getParcelableExtra(COMPONENT));
        assertTrue(a.isFinishing());
    }

    @Test
    public void resolvesThePathFromContentAndDocumentUris() {
        // Authority media.test matches the uris below; the provider answers any path under it.
        Robolectric.buildContentProvider(VideoProvider.class).create("media.test");
        assertEquals("/sdcard/DCIM/v.mp4", open(Uri.parse("content://media.test/video/1")).videoPath);
        assertNull(open(Uri.parse("content://media.test/video/2")).videoPath);

        // The system's external storage and downloads documents providers; a download's id is
        // a file path or a media store file number on recent versions.
        Uri doc = DocumentsContract.buildDocumentUri(documents("com.android.externalstorage"), "primary:Movies/b.mp4");
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/b.mp4", open(doc).videoPath);
        String downloads = documents("com.android.providers.downloads");
        assertEquals("/sdcard/Download/e.mp4",
                open(DocumentsContract.buildDocumentUri(downloads, "raw:/sdcard/Download/e.mp4")).videoPath);
        // A downloads msf: id is looked up in the provider under authority media, so one is
        // registered there before that case.
        Robolectric.buildContentProvider(VideoProvider.class).create("media");
        assertEquals("/sdcard/DCIM/v.mp4", open(DocumentsContract.buildDocumentUri(downloads, "msf:1")).videoPath);
    }

    /** Registers a system documents provider; returns its authority. */
    static String documents(String pkg) {
        PackageManager pm = AndroidHost.app().getPackageManager();
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = pkg;
        provider.name = pkg + ".Provider";
        provider.authority = pkg + ".documents";
        shadowOf(pm).addOrUpdateProvider(provider);
        // The PROVIDER_INTERFACE intent filter is what DocumentsContract checks to treat the
        // authority as a documents provider.
        shadowOf(pm).addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return provider.authority;
    }

    @Test
    public void rotationRecreatesTheScreenInTheSameProcess() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Movies/a.mp4"), "video/mp4");
        // configurationChange recreates the activity unless it declares that it handles the
        // change. The new instance must still hold the path read from the same intent.
        ActivityController<bzsz> screen = Robolectric.buildActivity(bzsz.class, view).setup();
        Configuration landscape = new Configuration(screen.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        bzsz before = screen.get();
        screen.configurationChange(landscape);
        assertNotSame(before, screen.get());
        assertEquals("/sdcard/Movies/a.mp4", screen.get().videoPath);
    }

    @Test
    public void themeManagerAddsAFourthWayAndTheSwitchSavesV3() {
        // Once the theme manager's VideoDetailActivity resolves, the list offers a fourth way.
        shadowOf(AndroidHost.app().getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.android.thememanager", "com.android.thememanager.activity.VideoDetailActivity"));
        bzsz a = open(Uri.parse("file:///sdcard/c.mp4"));
        Switch v3 = a.findViewById(yyc.xk.core.R.id.audiocontrol);
        assertFalse(v3.isChecked());
        v3.setChecked(true);
        assertTrue(yyc().getBoolean("v3", false));
        // HostWallpaperManager.cleared counts clears of the wallpaper. Toggling while none of this
        // app's wallpapers runs must not clear.
        assertEquals(0, HostWallpaperManager.cleared);
        // With the wallpaper running, the switch drops it so that the system binds it anew;
        // the workshop wallpaper is left alone.
        running("yyc.xk.core.WorkshopWallpaper");
        v3.setChecked(false);
        assertEquals(0, HostWallpaperManager.cleared);
        // Only a running yyc.xk.core.Wallpaper is dropped by the switch, so the count goes from 0
        // to 1 here and not on the workshop case above.
        running("yyc.xk.core.Wallpaper");
        v3.setChecked(true);
        assertTrue(yyc().getBoolean("v3", false));
        assertEquals(1, HostWallpaperManager.cleared);

        ListView ways = ways(a);
        assertEquals(4, ways.getAdapter().getCount());
        // The fourth way sends a sticky broadcast with the path, opens the picker for the theme
        // manager's service and stores dmode 3.
        ways.performItemClick(null, 3, 3);
        Intent sticky = shadowOf(AndroidHost.app()).getBroadcastIntents().get(0);
        assertEquals("/sdcard/c.mp4", sticky.getStringExtra("extra_string_video_file_path"));
        Intent picker = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.thememanager", "com.android.thememanager.service.VideoWallpaperService"),
                picker.getParcelableExtra(COMPONENT));
        assertEquals(3, yyc().getInt("dmode", -1));
    }

    @Test
    public void goesHomeWhenTheServiceRunsAndToastsWhenNoPickerExists() {
        ActivityManager am = running("yyc.xk.core.Wallpaper");
        ways(open(Uri.parse("file:///sdcard/d.mp4"))).performItemClick(null, 0, 0);
        // With Wallpaper already running, the first way goes to the home screen instead of the
        // picker.
        assertTrue(shadowOf(AndroidHost.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        shadowOf(am).setServices(Collections.emptyList());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // picker start then fails and the activity shows its toast.
        shadowOf(AndroidHost.app()).checkActivities(true);
        ways(open(Uri.parse("file:///sdcard/d.mp4"))).performItemClick(null, 0, 0);
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());
        assertEquals(AndroidHost.app().getString(yyc.xk.core.R.string.no_live_wallpaper_picker),
                ShadowToast.getTextOfLatestToast());
    }
}
