/*
 * Runs the app's components under Robolectric and prints what a user would see. start takes the
 * -Dstart names in order. Activities are built with the prepared intent, and their visible texts
 * are printed. Wallpaper services first pass any extras through the seting screen and are then
 * bound by bindWallpaper, which registers the videos named in the stored settings and drives the
 * engine through its GL or plain surface. After each component, printOutcome reports and clears
 * toasts, started activities and both preference files, so each block of output belongs to one
 * component.
 */
package yyc.xk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.BaseSurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the manifest components named in -Dstart (comma separated, in order) as Android would,
 * with -Dextras (name=value,...) and -Ddata on the first one's intent, and prints what they show
 * and do; -Dgrant=true means the user has granted storage access. A live wallpaper takes the extras through seting, as the companion app sends them, and
 * then runs as the system's wallpaper host runs it; the videos its settings name are registered
 * with the media shadows. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = AndroidHost.app();
        // Registered before anything starts, so broadcasts sent while a component is being set up
        // are printed too; it stays registered for the whole run.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                System.out.println("[xk.core.news] " + i.getStringExtra("类型"));
            }
        }, new IntentFilter("xk.core.news"));
        // Only the first component gets these extras and data, because the intent is replaced by
        // an empty one at the end of each pass.
        Intent first = intent(System.getProperty("extras", ""), System.getProperty("data"));
        // Grows across passes: every wallpaper started is added, and the whole list goes to the
        // activity manager shadow, so later components see all earlier wallpapers as running
        // services.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (Boolean.getBoolean("grant")) {
            shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        }
        // Each name is trimmed and loaded by class name, so a name that is not a class on the test
        // classpath ends the run with ClassNotFoundException.
        for (String name : System.getProperty("start", "yyc.xk.core.seting").split(",")) {
            Class<?> component = Class.forName(name.trim());
            if (Activity.class.isAssignableFrom(component)) {
                first.setComponent(new ComponentName(app, component));
                // setup() takes the activity through create, start, resume and visible; idle then
                // runs what it posted to the main looper before its screen is read.
                Activity activity = Robolectric.buildActivity(component.asSubclass(Activity.class), first).setup().get();
                AndroidHost.idle();
                System.out.println("[screen " + name + "]" + (activity.isFinishing() ? " finished" : ""));
                printTexts(activity.getWindow().getDecorView());
            } else {
                // A wallpaper takes its extras only through the seting screen, which is given
                // storage access here whatever -Dgrant says; with no extras that screen is not
                // started at all.
                if (first.getExtras() != null) {
                    first.setComponent(new ComponentName(app, seting.class));
                    shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                    Robolectric.buildActivity(seting.class, first).setup();
                }
                bindWallpaper(name, component);
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, name);
                running.add(info);
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            }
            // A fresh intent, so extras, data and component reach the first component only.
            first = new Intent();
            printOutcome(app);
        }
    }

    private void bindWallpaper(String name, Class<?> component) throws InterruptedException {
        AndroidHost host = new AndroidHost();
        boolean workshop = component == WorkshopWallpaper.class;
        // The workshop wallpaper keeps its "uri" in the "workshop" file and the others keep it in
        // "yyc"; the playlist is read from "yyc" in both cases.
        String settings = AndroidHost.app().getSharedPreferences(workshop ? "workshop" : "yyc", Context.MODE_MULTI_PROCESS).getString("uri", "");
        // With no video registered (registerVideo sets its own listener), a player gives a call that
        // its state cannot take to the error listener, as a device's does.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Turns the stored uri and the "play_list" JSON array into paths by stripping brackets,
        // quotes and backslashes (JSON writes / as \/) and then splitting on commas. For example,
        // uri "" and play_list ["\/s\/a.mp4"] give the pieces "" and "/s/a.mp4". Empty pieces are
        // skipped, and every other piece is registered as a 1920x1080 video.
        for (String path : (settings + "," + AndroidHost.app().getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).getString("play_list", "[]")).replaceAll("[\\[\\]\"\\\\]", "").split(",")) {
            if (!path.isEmpty()) AndroidHost.registerVideo(path, 1920, 1080, true);
        }
        Object engine = host.bind(component.asSubclass(android.service.wallpaper.WallpaperService.class));
        android.service.wallpaper.WallpaperService.Engine e = (android.service.wallpaper.WallpaperService.Engine) engine;
        // The GL layer field is null when the engine took the plain surface path, and that choice
        // picks the branch below.
        LiveWallpaperService.WallpaperEngine.WallpaperGLView view = workshop
                ? ((WorkshopWallpaper.WorkshopEngine) engine).surfaceLayer : ((Wallpaper.VideoWallpaperEngine) engine).engineLayer;
        System.out.println("[wallpaper " + name + "] surface " + AndroidHost.WIDTH + "x" + AndroidHost.HEIGHT + ", " + (view != null ? "GL path" : "surface path"));
        if (view != null) {
            // host.glSurface stands in for the GL thread for this renderer; the GL calls it
            // records are printed with the scale, offset and zoom the renderer ended up with.
            host.glSurface(view.renderer);
            System.out.println("[gl thread] onSurfaceCreated, onSurfaceChanged, onDrawFrame: " + host.glCalls
                    + "; video scale " + view.renderer.scaleX + "x" + view.renderer.scaleY + ", offset " + view.renderer.offsetX + "," + view.renderer.offsetY + ", zoom " + view.renderer.zoom);
        } else {
            // On the plain path the engine sizes its window instead, and the holder reports the
            // fixed size it requested.
            BaseSurfaceHolder holder = (BaseSurfaceHolder) e.getSurfaceHolder();
            System.out.println("[window] fixed size " + holder.getRequestedWidth() + "x" + holder.getRequestedHeight());
        }
        // Shown as the host would show it; 300 ms of real time then pass before the main looper
        // runs what was posted meanwhile, so the player report below sees the state after
        // start-up.
        e.onVisibilityChanged(true);
        System.out.println("[host] visible");
        Thread.sleep(300);
        AndroidHost.idle();
        // The workshop engine holds a MediaPlayer whose shadow gives its state; the other engine
        // holds a VideoAudioPlayer that reports whether it is prepared.
        if (workshop) {
            MediaPlayer player = ((WorkshopWallpaper.WorkshopEngine) engine).mediaPlayer;
            System.out.println("[player] " + (player == null ? "none" : ((WorkshopWallpaper.WorkshopEngine) engine).videoUri + " " + player.getVideoWidth() + "x" + player.getVideoHeight() + " " + shadowOf(player).getState()));
        } else {
            VideoAudioPlayer player = ((Wallpaper.VideoWallpaperEngine) engine).player;
            System.out.println("[player] " + (player == null ? "none" : player.sourcePath + " " + player.getVideoWidth() + "x" + player.getVideoHeight() + (player.prepared ? " prepared" : " not prepared")));
        }
    }

    private static Intent intent(String extras, String data) {
        Intent intent = new Intent(data == null ? null : Intent.ACTION_VIEW);
        if (data != null) intent.setDataAndType(Uri.parse(data), "video/*");
        for (String pair : extras.split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else if (value.matches("-?\\d+\\.\\d+")) intent.putExtra(key, Float.parseFloat(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        return intent;
    }

    /**
     * Walks the view tree depth-first and prints each shown, non-empty TextView in layout order;
     * hidden or empty ones are skipped, but their siblings are still visited.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The text of a toast that shows its own view. */
    private static CharSequence toastText(View view) {
        // Returns the first TextView met depth-first, even if its text is empty; null means the
        // tree holds no TextView.
        if (view instanceof TextView) return ((TextView) view).getText();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CharSequence text = toastText(((ViewGroup) view).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    private static void printOutcome(Application app) {
        for (android.widget.Toast toast : shadowOf(app).getShownToasts()) {
            // The shadow's "text" field holds a plain toast's text; when it is null, the text is
            // looked up in the toast's view instead.
            Object text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(toast), "text");
            System.out.println("[toast] " + (text != null ? text : toastText(toast.getView())));
        }
        // Cleared so the next component's report does not repeat these toasts; the loop below
        // drains started activities for the same reason.
        shadowOf(app).getShownToasts().clear();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("[started] " + started + " " + (started.getExtras() == null ? "" : started.getExtras()));
        }
        for (String file : new String[]{"yyc", "workshop"}) {
            // The TreeMap sorts the keys so each report prints in a stable order; an empty file
            // prints nothing.
            TreeMap<String, ?> values = new TreeMap<>(app.getSharedPreferences(file, Context.MODE_MULTI_PROCESS).getAll());
            if (!values.isEmpty()) System.out.println("[settings " + file + "] " + values);
        }
    }
}
