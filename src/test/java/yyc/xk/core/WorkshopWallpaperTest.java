/*
 * Robolectric tests that drive the workshop wallpaper engine through AndroidHost. Each test writes
 * the "workshop" preferences, and usually registers the fake video, before host.bind, then checks
 * the media player, window sizing and the engine's reaction to visibility changes and broadcasts.
 * With v3 false the engine renders through a GL surface layer, and its player only appears once
 * host.glSurface hands the renderer a surface. With v3 true it plays straight on the surface
 * holder and creates no surface layer.
 */
package yyc.xk.core;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.WindowManager;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkshopWallpaperTest {
    /**
     * The same path is stored as the "uri" preference and registered with AndroidHost, so the two
     * must stay equal or the engine finds no video.
     */
    static final String VIDEO = "/sdcard/workshop.mp4";
    /**
     * JUnit builds a new test instance per test, so each test binds against a fresh host.
     */
    final AndroidHost host = new AndroidHost();

    /**
     * commit() writes synchronously, so the preferences are in place before the engine is bound
     * and reads them.
     */
    static void workshop(boolean v3, boolean unlockAnimation) {
        AndroidHost.registerVideo(VIDEO, 1920, 1080, false);
        AndroidHost.app().getSharedPreferences("workshop", Context.MODE_PRIVATE).edit()
                .putString("uri", VIDEO).putBoolean("v3", v3).putBoolean("解锁动画", unlockAnimation).commit();
    }

    @Test
    public void playsWorkshopVideoMutedOnTheGlPath() {
        workshop(false, false);
        WorkshopWallpaper.WorkshopEngine engine = host.bind(WorkshopWallpaper.class);
        // On the GL path nothing plays until the renderer has a surface; glSurface supplies it and
        // the player is created then.
        assertNull(engine.mediaPlayer);
        host.glSurface(engine.surfaceLayer.renderer);

        MediaPlayer player = engine.mediaPlayer;
        assertTrue(player.isPlaying());
        // Both channel volumes at 0 means the player is muted.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
        // Fill mode: a 1920x1080 video on 1080x1920 is widened to keep its ratio.
        assertEquals(1920 * 1920 / 1080 / 1080f, engine.surfaceLayer.renderer.scaleX, 1e-4);
        // Height already matches the 1920 screen, so only X is scaled. The expected X is 3413/1080
        // ≈ 3.1602 because 1920*1920/1080 truncates to 3413 before the float division.
        assertEquals(1f, engine.surfaceLayer.renderer.scaleY, 0f);
    }

    @Test
    public void surfacePathSizesTheWindowAndFollowsRotation() throws Exception {
        workshop(true, false);
        WorkshopWallpaper.WorkshopEngine engine = host.bind(WorkshopWallpaper.class);
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        assertTrue(engine.mediaPlayer.isPlaying());
        // The v3 path renders on the holder, so no GL surface layer exists.
        assertNull(engine.surfaceLayer);

        // Fill mode on the 1080x1920 screen: the window is as tall as the screen, wider than it.
        assertEquals(1920 * 1920 / 1080, holder.getRequestedWidth());
        // 1920*1920/1080 = 3413 by integer division, which is wider than the 1080 screen.
        assertEquals(1920, holder.getRequestedHeight());
        // Reads the engine's window layout params through the reflected field; start|top gravity
        // pins the oversized window to the top-left corner.
        WindowManager.LayoutParams layout = (WindowManager.LayoutParams) engine.getLayoutField().get(engine);
        assertEquals(Gravity.START | Gravity.TOP, layout.gravity);

        // Turning the display to landscape and broadcasting the configuration change makes the
        // engine recompute its size. The video's ratio now equals the screen's, so the window
        // becomes exactly 1920x1080.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1920);
        display.setRealHeight(1080);
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        AndroidHost.idle();
        assertEquals(1920, holder.getRequestedWidth());
        assertEquals(1080, holder.getRequestedHeight());
    }

    @Test
    public void hidingRewindsAndUnlockAnimationWaitsForUserPresent() {
        workshop(true, true);
        WorkshopWallpaper.WorkshopEngine engine = host.bind(WorkshopWallpaper.class);
        MediaPlayer player = engine.mediaPlayer;
        // A non-zero position makes the rewind to 0 on hiding observable.
        shadowOf(player).setCurrentPosition(700);

        // Hiding pauses the player and seeks it to 0; idle runs any posted work first.
        engine.onVisibilityChanged(false);
        AndroidHost.idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(0, player.getCurrentPosition());
        engine.onVisibilityChanged(true);
        // Showing again resumes the same player rather than creating a new one.
        assertSame(player, engine.mediaPlayer);
        assertTrue(player.isPlaying());

        // Shown over the keyguard, it waits for the unlock to play the animation.
        shadowOf(AndroidHost.app().getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        // Hide then show while the keyguard restricts input: the player must stay paused until
        // USER_PRESENT arrives.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertFalse(player.isPlaying());
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AndroidHost.idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aDestroyedEngineNoLongerListens() {
        workshop(true, true);
        WorkshopWallpaper.WorkshopEngine engine = host.bind(WorkshopWallpaper.class);
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        // After onDestroy, neither broadcast may resize the window or bring the player back.
        engine.onDestroy();

        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1920);
        display.setRealHeight(1080);
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AndroidHost.idle();
        // The width is still the portrait value, 3413, so the configuration receiver did not run.
        assertEquals(1920 * 1920 / 1080, holder.getRequestedWidth());
        assertNull(engine.mediaPlayer);
    }

    @Test
    public void aVideoMissingAtStartIsTriedAgainWhenShown() {
        // The video is not registered and no unlock-animation flag is stored, so binding finds
        // nothing to play and leaves the player null.
        AndroidHost.app().getSharedPreferences("workshop", Context.MODE_PRIVATE).edit()
                .putString("uri", VIDEO).putBoolean("v3", true).commit();
        WorkshopWallpaper.WorkshopEngine engine = host.bind(WorkshopWallpaper.class);
        assertNull(engine.mediaPlayer);

        AndroidHost.registerVideo(VIDEO, 1920, 1080, false);
        // Once the video exists, becoming visible makes the engine try again and start playing.
        engine.onVisibilityChanged(true);
        assertTrue(engine.mediaPlayer.isPlaying());
    }
}
