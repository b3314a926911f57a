/*
 * Tests the video wallpaper engine as a host binds it, using AndroidHost to bind it, drive its GL
 * renderer and run the main looper. Each test writes settings into shared preferences and video
 * files into a temporary folder, binds the engine, and then talks to it as the control center
 * does: command broadcasts on "xk.core.news" with a "类型" extra, whose replies a receiver
 * registered by listen collects. send clears those replies before each command, so reply and data
 * only see answers to the latest one. Results the engine produces later are awaited with waitFor,
 * which polls in real time for up to two seconds.
 */
package yyc.xk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.android.internal.view.BaseSurfaceHolder;

import gl.wallpaper.core.TextureRenderer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yyc.xk.core.AndroidHost.app;
import static yyc.xk.core.AndroidHost.idle;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final AndroidHost host = new AndroidHost();
    /**
     * Every broadcast heard since the last send or listen, in arrival order.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Test
    public void playsOnTheGlPath() throws Exception {
        String a = video("a.mp4");
        // The test later expects a brightness of 0.4, which is this 0.5 times the video's own 0.8
        // stored in "单独亮度".
        prefs("yyc").edit().putString("uri", a).putFloat("亮度", 0.5f).putBoolean("开启动画", true).apply();
        prefs("单独亮度").edit().putFloat(a, 0.8f).apply();
        // The colour's green byte 0x66 is expected as the renderer's clear green, 0x66 / 255.
        prefs("背景颜色").edit().putInt(a, 0xFF336699).apply();
        // the position stored for this video at this screen ratio (1920 * 1000 / 1080)
        prefs(a.replace("/", "+") + "+1777").edit().putFloat("x", 0.2f).putFloat("y", -0.1f).putFloat("scale", 1.5f).apply();

        Wallpaper.VideoWallpaperEngine e = glEngine();
        TextureRenderer r = e.engineLayer.renderer;
        assertEquals(a, e.player.sourcePath);
        // The scale, offset and zoom are checked only after firstFrame has turned false.
        waitFor(() -> !e.player.firstFrame);
        // a 1920x1080 video fills the 1080x1920 screen's height
        assertEquals(1920f * 1920 / 1080 / 1080, r.scaleX, 1e-4);
        assertEquals(1f, r.scaleY, 0);
        assertEquals(0.2f, r.offsetX, 0);
        assertEquals(-0.1f, r.offsetY, 0);
        assertEquals(1.5f, r.zoom, 0);
        assertEquals(0.4f, ReflectionHelpers.<Float>getField(r, "brightness"), 1e-6);
        assertEquals(0x66 / 255f, ReflectionHelpers.<Float>getField(r, "clearGreen"), 1e-6);
        // the zoom-in animation starts at the default 125 %
        assertEquals(1.25f, ReflectionHelpers.<Float>callInstanceMethod(r, "animationScale"), 1e-3);
        assertTrue(host.glCalls.contains("glDrawArrays"));

        // the companion app changed the wallpaper: shown again, the engine reloads
        String b = video("b.mp4");
        // commit writes both values before the engine is shown again; "ischange" makes it reload,
        // and the engine clears it afterwards, as the last assertion checks.
        prefs("yyc").edit().putString("uri", b).putBoolean("ischange", true).commit();
        e.onVisibilityChanged(true);
        // The lambda idles the main looper on each poll because the confirming toast is posted
        // there.
        waitFor(() -> {
            idle();
            return ShadowToast.showedToast(app().getString(R.string.updata_ok));
        });
        assertEquals(b, e.player.sourcePath);
        assertFalse(prefs("yyc").getBoolean("ischange", true));
    }

    @Test
    public void playsOnTheLightweightPath() throws Exception {
        String a = video("a.mp4");
        // "v3" set to true selects the lightweight path: there is no GL layer, and the player
        // draws straight into the holder's surface.
        prefs("yyc").edit().putString("uri", a).putBoolean("v3", true).apply();
        Wallpaper.VideoWallpaperEngine e = host.bind(Wallpaper.class);
        listen();
        BaseSurfaceHolder holder = (BaseSurfaceHolder) e.getSurfaceHolder();

        assertNull(e.engineLayer);
        assertSame(holder.getSurface(), e.player.outputSurface);
        waitFor(() -> !e.player.firstFrame);
        // the window is sized so that the video fills the screen's height
        DisplayMetrics dm = new DisplayMetrics();
        app().getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(dm);
        // The width keeps the video's 1920:1080 ratio at the screen height in integer arithmetic,
        // so a 1920 px tall screen gives 1920 * 1920 / 1080 = 3413.
        assertEquals(1920 * dm.heightPixels / 1080, holder.getRequestedWidth());
        assertEquals(dm.heightPixels, holder.getRequestedHeight());

        // On this path the init replies hide the position and brightness controls and show the
        // lightweight hint, the reverse of the GL path in commandReplies.
        send(command("初始化"));
        assertTrue(types().containsAll(Arrays.asList("隐藏位置调节", "显示轻量引擎提示", "隐藏亮度调节")));
        assertEquals("a.mp4", data("返回壁纸名"));
        assertEquals("single_play", data("播放模式返回"));
        // one video, no playlist
        send(command("上一壁纸"));
        assertEquals("没有上一张壁纸了", data("提示"));
        send(command("下一壁纸"));
        assertEquals("没有下一张壁纸了", data("提示"));
        send(command("播放模式切换"));
        assertEquals("播放列表中壁纸太少", data("提示"));
    }

    @Test
    public void playlistRules() throws Exception {
        String a = video("a.mp4"), b = video("b.mp4");
        // This file is never created, so the engine drops it and writes the shortened list back.
        String gone = dir.getRoot() + "/gone.mp4";
        prefs("yyc").edit().putString("uri", "order_play").putString("play_list", json(a, gone, b)).apply();
        Wallpaper.VideoWallpaperEngine e = glEngine();

        assertEquals(json(a, b), prefs("yyc").getString("play_list", null));
        // the list is played from its last entry
        assertEquals(b, e.player.sourcePath);
        send(command("下一壁纸"));
        assertEquals("a.mp4", data("返回壁纸名"));
        send(command("下一壁纸"));
        assertEquals("b.mp4", data("返回壁纸名"));
        send(command("上一壁纸"));
        assertEquals("a.mp4", data("返回壁纸名"));
        assertEquals(a, e.player.sourcePath);
        // Index 2 is past the end of the two entries that are left.
        send(command("播放跳转").putExtra("播放项", 2));
        assertEquals("该壁纸不存在", data("提示"));

        // hidden, an order playlist moves on to the next video
        show(e, true);
        show(e, false);
        assertEquals(a, e.player.sourcePath);

        send(command("播放模式切换"));
        assertEquals("random_play", e.playMode);
        String last = new java.io.File(e.currentPath).getName();
        for (int i = 0; i < 10; i++) {
            send(command(i % 2 == 0 ? "下一壁纸" : "上一壁纸"));
            // assertNotEquals reads last before its second argument assigns the new name, so each
            // step is compared with the name before it; with two videos, random play has to switch
            // on every step.
            assertNotEquals(last, last = data("返回壁纸名"));
        }

        // hidden, a single video stays and pauses
        send(command("播放模式切换"));
        assertEquals("single_play", e.playMode);
        // Kept to prove that hiding in single play neither changes the video nor replaces the
        // player.
        String path = e.currentPath;
        VideoAudioPlayer player = e.player;
        show(e, true);
        show(e, false);
        assertEquals(path, e.currentPath);
        assertSame(player, e.player);
        assertFalse(player.isPlaying());
    }

    @Test
    public void commandReplies() throws Exception {
        String a = video("a.mp4"), b = video("b.mp4");
        prefs("yyc").edit().putString("uri", "order_play").putString("play_list", json(a, b))
                .putBoolean("磁力定位辅助", false).apply();
        Wallpaper.VideoWallpaperEngine e = glEngine();
        TextureRenderer r = e.engineLayer.renderer;

        send(command("初始化"));
        // On the GL path the init replies show the position and brightness controls and hide the
        // lightweight hint; the list plays from its last entry, so b is current.
        assertTrue(types().containsAll(Arrays.asList("显示位置调节", "隐藏轻量引擎提示", "显示亮度调节")));
        assertEquals("b.mp4", data("返回壁纸名"));
        assertTrue(reply("播放状态返回").getBooleanExtra("播放中", false));
        assertEquals("order_play", data("播放模式返回"));

        send(command("获取播放列表"));
        assertEquals(json(a, b), reply("播放列表返回").getStringExtra("列表"));
        assertEquals(0, reply("播放列表返回").getIntExtra("播放项", -1));

        // Each switch moves from order to random to single and back to order. It replies with a
        // hint and the new mode, and it stores the mode in "yyc"'s "uri", the same key that
        // otherwise holds a video path.
        String[][] cycle = {{"随机播放", "random_play"}, {"单个循环", "single_play"}, {"顺序播放", "order_play"}};
        for (String[] step : cycle) {
            send(command("播放模式切换"));
            assertEquals(step[0], data("提示"));
            assertEquals(step[1], data("播放模式返回"));
            assertEquals(step[1], prefs("yyc").getString("uri", null));
        }

        // Both values are percentages, and 50 % times 80 % gives the renderer's 0.4.
        send(command("亮度调节").putExtra("亮度", 50).putExtra("单独亮度", 80));
        assertEquals(0.4f, ReflectionHelpers.<Float>getField(r, "brightness"), 1e-6);
        send(command("背景颜色变更").putExtra("背景颜色", 0xFF102030));
        assertEquals(0xFF102030, prefs("背景颜色").getInt(b, 0));
        assertEquals(0x20 / 255f, ReflectionHelpers.<Float>getField(r, "clearGreen"), 1e-6);

        send(command("开始位置调整"));
        // The reply echoes the "磁力定位辅助" setting, which is stored as false above.
        assertFalse(reply("开始位置调整收到").getBooleanExtra("磁力定位辅助", true));
        // drag right by a screen width and up by a tenth of its height
        long t = SystemClock.uptimeMillis();
        // Down at (0, 200), then a move to (1080, 8): that is 1080 px right, a full screen width,
        // and 192 px up, a tenth of the 1920 px height.
        send(command("位置调整中").putExtra("event", MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 200, 0)));
        send(command("位置调整中").putExtra("event", MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1080, 8, 0)));
        // The expected offsets count a screen as 2 units: a full-width drag gives 2 divided by the
        // video's horizontal scale, and a tenth of the height gives 0.2.
        float x = 2f / r.scaleX, y = 0.2f;
        waitFor(() -> Math.abs(e.offsetX - x) < 1e-4 && Math.abs(e.offsetY - y) < 1e-4);
        send(command("结束位置调整"));
        assertNotNull(reply("结束位置调整收到"));
        // The position is stored per video and screen ratio, in a file named from the path with
        // "/" turned into "+" plus the ratio suffix 1777; with no pinch the scale stays 1.
        SharedPreferences position = prefs(b.replace("/", "+") + "+1777");
        assertEquals(x, position.getFloat("x", 0), 1e-4);
        assertEquals(y, position.getFloat("y", 0), 1e-4);
        assertEquals(1f, position.getFloat("scale", 0), 0);

        // the surface went and took the player with it: the volume is still taken and kept
        e.surfaceDestroyed(e.getSurfaceHolder());
        send(command("音量调节").putExtra("音量", 30));
        send(command("音量调节结束"));
        assertEquals(30, prefs("yyc").getInt("音量", 0));

        // every file of the list deleted: the next step empties the list, then there is none
        assertTrue(new java.io.File(a).delete() && new java.io.File(b).delete());
        send(command("下一壁纸"));
        send(command("下一壁纸"));
        assertEquals("没有下一张壁纸了", data("提示"));
        send(command("上一壁纸"));
        assertEquals("没有上一张壁纸了", data("提示"));
    }

    @Test
    public void screenOffOpensTheLockScreenWhenLocked() throws Exception {
        prefs("yyc").edit().putString("uri", video("a.mp4")).apply();
        Wallpaper.VideoWallpaperEngine e = host.bind(Wallpaper.class);
        listen();

        // While unlocked, the screen going off starts nothing and only reports that the screen is
        // off.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(reply("屏幕亮灭").getBooleanExtra("屏幕亮灭", true));

        prefs("yyc").edit().putBoolean("isLocked", true).apply();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(yyc.xk.core.lockedView.videoWallpaperLockedView.class.getName(), started.getComponent().getClassName());
        // The lock screen is started from outside an activity, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // a destroyed engine no longer hears the screen
        e.onDestroy();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void tripleTapOpensTheControlCenter() throws Exception {
        prefs("yyc").edit().putString("uri", video("a.mp4")).apply();
        Wallpaper.VideoWallpaperEngine e = host.bind(Wallpaper.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        tap(e);
        tap(e);
        // A 600 ms pause ends the first run after two taps, so the third tap alone opens nothing;
        // the two taps that follow complete three quick taps and open the control center.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(e);
        assertNull(shadowOf(app()).getNextStartedActivity());
        tap(e);
        tap(e);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(ControlCenterActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * The renderer is driven through its surface callbacks before listening, so any replies from
     * that start-up are dropped by listen.
     */
    private Wallpaper.VideoWallpaperEngine glEngine() {
        Wallpaper.VideoWallpaperEngine e = host.bind(Wallpaper.class);
        host.glSurface(e.engineLayer.renderer);
        listen();
        return e;
    }

    /** The control center's side: it hears every "xk.core.news" broadcast. */
    private void listen() {
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                replies.add(i);
            }
        }, new IntentFilter("xk.core.news"));
        // Runs the main looper first so broadcasts queued while binding are delivered, then drops
        // them, so the replies list starts empty.
        idle();
        replies.clear();
    }

    private static Intent command(String type) {
        return new Intent("xk.core.news").putExtra("类型", type);
    }

    private void send(Intent command) {
        // Cleared before sending so reply and data can only match answers to this command; idle
        // then delivers the command and the engine's replies.
        replies.clear();
        app().sendBroadcast(command);
        idle();
    }

    private List<String> types() {
        List<String> types = new ArrayList<>();
        for (Intent i : replies) types.add(i.getStringExtra("类型"));
        return types;
    }

    private Intent reply(String type) {
        Intent found = null;
        // Keeps the last matching reply, so a repeated type yields its latest one; if there is no
        // match, the test fails with the type's name.
        for (Intent i : replies) if (type.equals(i.getStringExtra("类型"))) found = i;
        assertNotNull("no reply " + type, found);
        return found;
    }

    private String data(String type) {
        return reply(type).getStringExtra("数据");
    }

    /**
     * A DOWN and an UP at the same time and place make one tap.
     */
    private static void tap(Wallpaper.VideoWallpaperEngine e) {
        long t = SystemClock.uptimeMillis();
        e.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        e.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The host shows or hides the wallpaper; the engine acts on it after 80 ms. */
    private static void show(Wallpaper.VideoWallpaperEngine e, boolean visible) throws InterruptedException {
        e.onVisibilityChanged(visible);
        // Waits until both isScheduled and isRefreshing are false after the visibility change.
        waitFor(() -> !e.isScheduled && !e.isRefreshing);
    }

    private String video(String name) throws IOException {
        String path = dir.newFile(name).getPath();
        // Every test video is registered as 1920x1080, the size the scale and window-size
        // assertions rely on.
        AndroidHost.registerVideo(path, 1920, 1080, false);
        return path;
    }

    private static String json(String... paths) {
        return new JSONArray(Arrays.asList(paths)).toString();
    }

    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline of two seconds, polled every 10 ms; the supplier must idle the
        // looper itself when its condition waits on main-looper work, as the toast wait does.
        long end = System.currentTimeMillis() + 2000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
