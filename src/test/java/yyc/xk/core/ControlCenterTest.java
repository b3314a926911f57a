/*
 * Robolectric tests of the control center activity, the workshop control center, the playlist
 * dialog and two custom views, most of them against a real bound Wallpaper engine. The activities
 * and the engine exchange xk.core.news broadcasts: the 类型 extra names the message and 数据 carries
 * data. Calling idle after each action lets a broadcast and its answer run before the next
 * assertion. bindWallpaper stores a two-video order_play playlist, binds the engine, gives its
 * renderer a surface and marks the service as running, which the activity checks before it talks
 * to the engine. Tests without an engine answer in the engine's place with reply and read outgoing
 * messages with sent.
 */
package yyc.xk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ui.PlayListDialog;
import yyc.xk.core.ui.VerticalSeekBar;
import yyc.xk.core.ui.bqViewGroup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yyc.xk.core.AndroidHost.app;
import static yyc.xk.core.AndroidHost.idle;

@RunWith(RobolectricTestRunner.class)
public class ControlCenterTest {
    /**
     * A new folder for each test holds the empty video files, and JUnit removes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    final AndroidHost host = new AndroidHost();
    /**
     * Paths of a.mp4 and b.mp4, set by bindWallpaper and compared with the engine's currentPath.
     */
    String first, second;
    Wallpaper.VideoWallpaperEngine engine;

    @Test
    public void controlCenterDrivesTheRunningWallpaper() throws Exception {
        bindWallpaper();
        ControlCenterActivity cc = Robolectric.buildActivity(ControlCenterActivity.class).setup().get();
        // Lets the activity's first request reach the engine and its answers come back.
        idle();
        // The engine's answers to 初始化; it plays the stored list from its last entry.
        assertEquals("b.mp4", cc.wallpaperNameText.getText().toString());
        assertIcon(R.drawable.pause, cc.playStatusIcon);
        assertIcon(R.drawable.order_play, cc.playModeIcon);
        assertEquals(View.VISIBLE, cc.positionAdjustIcon.getVisibility());
        assertEquals(View.GONE, cc.lightEngineTipIcon.getVisibility());
        assertTrue(engine.touchEnabled);

        // The list plays b.mp4, its last entry, so next moves on to a.mp4, the first.
        cc.nextWallpaperLayout.performClick();
        idle();
        assertEquals(first, engine.currentPath);
        assertEquals("a.mp4", cc.wallpaperNameText.getText().toString());
        cc.playStatusLayout.performClick();
        idle();
        assertFalse(engine.isPlaying);
        assertIcon(R.drawable.play, cc.playStatusIcon);
        cc.playModeLayout.performClick();
        idle();
        assertEquals("random_play", engine.playMode);
        assertIcon(R.drawable.random_play, cc.playModeIcon);
        assertHint("随机播放", cc.hintText);

        // Adjusting resumes playback; with the magnet off a drag moves the picture and stays.
        cc.positionAdjustIcon.performClick();
        idle();
        assertTrue(engine.isPositioning && engine.isPlaying);
        assertIcon(R.drawable.pause, cc.playStatusIcon);
        assertEquals(View.VISIBLE, cc.secondaryContainer.getVisibility());
        assertEquals(View.VISIBLE, cc.alignLine.getVisibility());
        assertEquals(View.GONE, cc.mainContainer.getVisibility());
        cc.magnetSwitchIcon.performClick();
        idle();
        assertIcon(R.drawable.magnetism_off, cc.magnetSwitchIcon);
        assertFalse(prefs("yyc").getBoolean("磁力定位辅助", true));
        // A 108 px drag is a tenth of the 1080 px width, and the x offset is expected to end just
        // above 0.19.
        touch(cc, MotionEvent.ACTION_DOWN, 500);
        touch(cc, MotionEvent.ACTION_MOVE, 608);
        touch(cc, MotionEvent.ACTION_UP, 608);
        // Polls for up to two seconds, idling between tries, because the offset may land after the
        // touch's own idle.
        await(() -> engine.engineLayer.renderer.offsetX > 0.19f);
        cc.positionConfirmIcon.performClick();
        idle();
        assertFalse(engine.isPositioning);
        assertEquals(View.GONE, cc.secondaryContainer.getVisibility());
        assertEquals(View.VISIBLE, cc.mainContainer.getVisibility());
        // Each video's position is kept in a preferences file named from its path, with / turned
        // into + and +1777 appended.
        assertEquals(0.2f, prefs(first.replace("/", "+") + "+1777").getFloat("x", 0), 0.01f);

        // The playlist marks what plays; picking another entry plays it.
        cc.playlistLayout.performClick();
        idle();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.播放列表);
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.播放列表图标).getVisibility());
        // Clicking a row other than the marked one switches the video and closes the dialog.
        rows.performItemClick(null, 0, 0);
        idle();
        assertEquals(second, engine.currentPath);
        assertEquals("b.mp4", cc.wallpaperNameText.getText().toString());
        assertFalse(list.isShowing());
    }

    @Test
    public void panelsAndColourDialogSetTheWallpaper() throws Exception {
        bindWallpaper();
        ControlCenterActivity cc = Robolectric.buildActivity(ControlCenterActivity.class).setup().get();
        idle();
        // Opening brightness hides the play controls, and the bar starts at progress 90.
        cc.brightnessIcon.performClick();
        idle();
        assertEquals(View.VISIBLE, cc.brightnessContainer.getVisibility());
        assertEquals(View.GONE, cc.playControlContainer.getVisibility());
        assertEquals(90, cc.globalBrightnessBar.getProgress());
        // Progress 40 shows as 50% and is stored as 0.5, ten points above the raw progress.
        cc.globalBrightnessBar.setProgress(40);
        idle();
        assertEquals("50%", cc.brightnessTip.getText().toString());
        // A tap on the open panel closes it and saves 亮度.
        cc.brightnessContainer.performClick();
        idle();
        assertEquals(View.GONE, cc.brightnessContainer.getVisibility());
        assertEquals(0.5f, prefs("yyc").getFloat("亮度", 0), 0.001f);

        cc.volumeIcon.performClick();
        idle();
        assertEquals(View.VISIBLE, cc.volumeContainer.getVisibility());
        cc.volumeBar.setProgress(40);
        idle();
        assertEquals(40, engine.volume);
        assertEquals("40%", cc.volumeTip.getText().toString());
        // Back with a panel open closes only that panel, and the volume is saved as 音量.
        cc.onBackPressed();
        idle();
        assertEquals(View.GONE, cc.volumeContainer.getVisibility());
        assertEquals(40, prefs("yyc").getInt("音量", 0));

        // Custom colour: spaces and a missing # are forgiven; what does not parse keeps the dialog.
        cc.backgroundColorIcon.performClick();
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = colours.findViewById(R.id.颜色自定义输入框);
        TextView confirm = colours.findViewById(R.id.颜色自定义确认);
        input.setText("no colour");
        confirm.performClick();
        idle();
        assertTrue(colours.isShowing());
        assertFalse(prefs("背景颜色").contains(second));
        input.setText("ff 00 00");
        confirm.performClick();
        idle();
        assertFalse(colours.isShowing());
        // ff 00 00 is stored as 0xFFFF0000 with full alpha, keyed by the playing video's path.
        assertEquals(0xFFFF0000, prefs("背景颜色").getInt(second, 0));
        cc.backgroundColorIcon.performClick();
        colours = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) colours.findViewById(R.id.颜色选择容器)).getChildAt(1).performClick();
        idle();
        assertEquals(0xFF000000, prefs("背景颜色").getInt(second, 0));
    }

    @Test
    public void swatchesWrapIntoRowsAndBarsInAScrollerWaitForTheTouchSlop() {
        bqViewGroup swatches = new bqViewGroup(app(), null);
        for (int i = 0; i < 10; i++) {
            TextView swatch = new TextView(app());
            swatch.setWidth(100);
            swatch.setHeight(100);
            swatches.addView(swatch);
        }
        swatches.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Four 100 px swatches and their 8 px gaps fit in 500 px: three rows of 108 px.
        assertEquals(3 * (100 + swatches.dpToPx(8)), swatches.getMeasuredHeight());

        VerticalSeekBar bar = new VerticalSeekBar(app(), null);
        bar.setInScrollingContainer(true);
        // The bar is never attached to a window, so layout gives it its 40 × 200 bounds directly.
        bar.layout(0, 0, 40, 200);
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        // A 2 px move stays inside the touch slop, so the bar is neither pressed nor moved. The
        // later 50 px move is past it.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 98, 0));
        assertFalse(bar.isPressed());
        assertEquals(0, bar.getProgress());
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 50, 0));
        assertTrue(bar.isPressed());
        assertTrue(bar.getProgress() > 0);
    }

    @Test
    public void repliesSetIconsHintsAndPanels() {
        // Only the running-service check is set here, and no engine answers, so each reply call
        // plays the engine's part.
        markServiceRunning();
        ActivityController<ControlCenterActivity> screen = Robolectric.buildActivity(ControlCenterActivity.class).setup();
        ControlCenterActivity cc = screen.get();
        reply("播放模式返回", "single_play");
        assertIcon(R.drawable.single_play, cc.playModeIcon);
        reply("提示", "没有下一张壁纸了");
        assertHint("没有下一张壁纸了", cc.hintText);
        reply("返回调试数据", "播放器不存在");
        assertEquals(View.VISIBLE, cc.debugText.getVisibility());
        assertEquals("播放器不存在", cc.debugText.getText().toString());
        // Messages with null data still switch visibility, since only their type matters.
        reply("隐藏位置调节", null);
        reply("隐藏亮度调节", null);
        reply("显示轻量引擎提示", null);
        assertEquals(View.GONE, cc.positionAdjustIcon.getVisibility());
        assertEquals(View.GONE, cc.brightnessIcon.getVisibility());
        assertEquals(View.VISIBLE, cc.lightEngineTipIcon.getVisibility());
        cc.lightEngineTipIcon.performClick();
        assertHint("使用轻量引擎时，亮度和显示布局调节不可用", cc.hintText);

        // Touches go to the engine only while adjusting; leaving the screen ends adjusting.
        touch(cc, MotionEvent.ACTION_DOWN, 500);
        assertEquals(0, sent("位置调整中").size());
        cc.positionAdjustIcon.performClick();
        // The engine's acknowledgement that adjusting has started, carrying the magnet setting the
        // activity shows.
        Intent start = new Intent("xk.core.news").putExtra("类型", "开始位置调整收到").putExtra("磁力定位辅助", false);
        app().sendBroadcast(start);
        idle();
        assertIcon(R.drawable.magnetism_off, cc.magnetSwitchIcon);
        assertEquals(View.VISIBLE, cc.positionResetIcon.getVisibility());
        MotionEvent down = touch(cc, MotionEvent.ACTION_DOWN, 500);
        // The forwarded event keeps the raw x of the touch the activity received.
        assertEquals(down.getX(), ((MotionEvent) sent("位置调整中").get(0).getParcelableExtra("event")).getX(), 0);
        cc.positionResetIcon.performClick();
        assertHint("重置", cc.hintText);
        assertEquals(1, sent("重置位置").size());
        // Pausing the activity sends 结束位置调整 once and restores the main panel.
        screen.pause();
        assertEquals(1, sent("结束位置调整").size());
        assertEquals(View.GONE, cc.positionResetIcon.getVisibility());
        assertEquals(View.VISIBLE, cc.mainContainer.getVisibility());
        // With no panel open, back finishes the activity.
        cc.onBackPressed();
        assertTrue(cc.isFinishing());
    }

    @Test
    public void withoutTheWallpaperItSendsTheUserToTheAppOrItsPage() {
        // Another service runs, not the wallpaper; the companion app is not installed.
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName(app(), "yyc.xk.core.WorkshopWallpaper");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(other));
        Activity cc = Robolectric.buildActivity(ControlCenterActivity.class).setup().get();
        assertEquals("请先安装星空视频壁纸哦", toastText());
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Without the companion app, the user is sent to a web page through an http VIEW intent.
        assertEquals("http", page.getData().getScheme());
        assertTrue(cc.isFinishing());

        ComponentName companion = new ComponentName("yyc.xk", "yyc.xk.MainActivity");
        // A launcher filter makes the companion resolvable, so the activity opens it and shows a
        // different toast.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(companion);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(companion, launcher);
        cc = Robolectric.buildActivity(ControlCenterActivity.class).setup().get();
        assertEquals("请先设置视频壁纸哦", toastText());
        assertEquals(companion, shadowOf(app()).getNextStartedActivity().getComponent());
        assertTrue(cc.isFinishing());
    }

    @Test
    public void playListMarksTheCurrentEntryAndJumpsToAnother() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PlayListDialog().showPlayList(activity, Arrays.asList("/v/a.mp4", "/v/b.mp4", "/v/c.mp4"), 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(R.id.播放列表);
        assertEquals("c.mp4", ((TextView) row(rows, 2).findViewById(R.id.播放列表文本)).getText().toString());
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.播放列表图标).getVisibility());
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.播放列表图标).getVisibility());
        rows.performItemClick(null, 1, 1);
        assertTrue(dialog.isShowing());
        // Clicking the marked row sends no 播放跳转 and leaves the dialog open.
        assertEquals(0, sent("播放跳转").size());
        rows.performItemClick(null, 2, 2);
        // The 播放项 extra carries the clicked row's position.
        assertEquals(2, sent("播放跳转").get(0).getIntExtra("播放项", -1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void workshopControlCenterDrivesTheRunningWallpaper() throws Exception {
        bindWallpaper();
        // The workshop activity is checked through view ids, since its fields and icons differ
        // from the main control center.
        Activity cc = Robolectric.buildActivity(app.workshop.core.ControlCenterActivity.class).setup().get();
        idle();
        assertEquals("b.mp4", ((TextView) cc.findViewById(R.id.wallpaperName)).getText().toString());
        assertIcon(R.drawable.mode_order, cc.findViewById(R.id.playModeIcon));
        cc.findViewById(R.id.playMode).performClick();
        idle();
        assertIcon(R.drawable.mode_random, cc.findViewById(R.id.playModeIcon));
        assertHint("随机播放", cc.findViewById(R.id.toastText));

        cc.findViewById(R.id.brightnessIcon).performClick();
        idle();
        assertEquals(View.VISIBLE, cc.findViewById(R.id.brightnessPanel).getVisibility());
        assertEquals(View.GONE, cc.findViewById(R.id.mainPanel).getVisibility());
        cc.onBackPressed();
        assertEquals(View.GONE, cc.findViewById(R.id.brightnessPanel).getVisibility());

        cc.findViewById(R.id.backgroundColor).performClick();
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) colours.findViewById(R.id.ColorInput)).setText("#00ff00");
        colours.findViewById(R.id.textView2).performClick();
        idle();
        // #00ff00 is stored with full alpha under b.mp4, the video still playing.
        assertEquals(0xFF00FF00, prefs("背景颜色").getInt(second, 0));

        cc.findViewById(R.id.Playlist).performClick();
        idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.播放列表)).performItemClick(null, 1, 1);
        idle();
        assertEquals(first, engine.currentPath);
        assertEquals("a.mp4", ((TextView) cc.findViewById(R.id.wallpaperName)).getText().toString());
    }

    /** Two videos as an order_play playlist on the GL path, bound and running. */
    private void bindWallpaper() throws Exception {
        first = video("a.mp4");
        second = video("b.mp4");
        // The uri value order_play sets the play mode, and play_list is a JSON array of the two
        // paths. commit writes them before the engine reads them.
        prefs("yyc").edit().putString("uri", "order_play")
                .putString("play_list", new JSONArray().put(first).put(second).toString()).commit();
        // The engine is bound first, and the service is marked as running only afterwards, when
        // the activity may look for it.
        engine = host.bind(Wallpaper.class);
        host.glSurface(engine.engineLayer.renderer);
        markServiceRunning();
    }

    private String video(String name) throws Exception {
        String path = dir.newFile(name).getPath();
        // Registered at screen size with no audio track.
        AndroidHost.registerVideo(path, AndroidHost.WIDTH, AndroidHost.HEIGHT, false);
        return path;
    }

    private static void markServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), Wallpaper.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
    }

    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    private static void reply(String type, String data) {
        // Sends, as the engine would, a reply with its type and data, then idles so the activity
        // handles it.
        app().sendBroadcast(new Intent("xk.core.news").putExtra("类型", type).putExtra("数据", data));
        idle();
    }

    private static List<Intent> sent(String type) {
        // Idling first records broadcasts queued by the last action. The shadow keeps every
        // broadcast since the test began, so counts add up across calls.
        idle();
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (type.equals(i.getStringExtra("类型"))) found.add(i);
        }
        return found;
    }

    private static MotionEvent touch(Activity activity, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // y stays at 300; the tests vary only x.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 300, 0);
        activity.dispatchTouchEvent(event);
        idle();
        return event;
    }

    private static View row(ListView list, int position) {
        // Builds the row straight from the adapter, because ListView children exist only after a
        // layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    private static void assertIcon(int drawable, View image) {
        // Compares the resource id the drawable was created from, which the shadow keeps.
        assertEquals(drawable, shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
    }

    private static void assertHint(String hint, View text) {
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(hint, ((TextView) text).getText().toString());
    }

    private static String toastText() {
        View view = ShadowToast.getLatestToast().getView();
        // The app's toasts use a custom view whose text sits in toast提示.
        return ((TextView) view.findViewById(R.id.toast提示)).getText().toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Uses a two-second wall-clock deadline, retried every 5 ms with the looper idled each
        // time. The last assert turns a timeout into a failure.
        long end = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
