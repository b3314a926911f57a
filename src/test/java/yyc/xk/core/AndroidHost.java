/*
 * Test fixture used by both test packages. bind creates a wallpaper service and its engine as a
 * host would, glSurface plays the GL thread's three callbacks on a renderer, and registerVideo
 * fills the media shadows with a file's tracks, duration and size. The gl proxy records the name
 * of every GL10 call in glCalls. The static app and idle helpers return the Robolectric
 * application and drain the main looper, so posted work and broadcasts run before the next
 * assertion.
 */
package yyc.xk.core;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.os.HandlerCaller;
import com.android.internal.view.BaseSurfaceHolder;

import gl.wallpaper.core.TextureRenderer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of Android that Robolectric does not play: the wallpaper host that binds a live
 * wallpaper and hands it a surface, the GL thread that calls the renderer, and the device's media
 * framework that knows a video file's tracks.
 */
public class AndroidHost {
    /**
     * Set on the default display in bind and passed to surfaceChanged and onSurfaceChanged, so the
     * engine and the renderer see the same size.
     */
    public static final int WIDTH = 1080, HEIGHT = 1920;

    /** GL10 calls that the renderer made, by method name. */
    public final List<String> glCalls = new ArrayList<>();
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                glCalls.add(method.getName());
                return null;
            });

    /** Registers a video file with the media shadows: a video track, and an audio track when asked. */
    public static void registerVideo(String path, int width, int height, boolean audio) {
        DataSource ds = DataSource.toDataSource(path);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
        // KEY_DURATION is in microseconds, so this is two seconds, the same as the 2000 ms
        // MediaInfo below.
        video.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(ds, video, new byte[]{1, 2, 3, 4});
        if (audio) {
            MediaFormat sound = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            ShadowMediaExtractor.addTrack(ds, sound, new byte[]{5, 6, 7, 8});
        }
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The create listener is static and is replaced on each call. Every player created
        // afterwards gets the size of the video registered last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
        });
    }

    /**
     * Binds a live wallpaper as the system's wallpaper host does: creates the service and its
     * engine on a WIDTH x HEIGHT screen, and gives the engine its surface holder and surface.
     */
    public <T extends WallpaperService.Engine> T bind(Class<? extends WallpaperService> service) {
        // The display is sized before the service is set up, so anything reading it during
        // creation sees 1080 × 1920.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(WIDTH);
        display.setRealHeight(HEIGHT);
        WallpaperService s = Robolectric.setupService(service);
        @SuppressWarnings("unchecked")
        T engine = (T) s.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Not attached to a window manager: give the holder the caller that attach would give it.
        ReflectionHelpers.setField(engine, "mCaller",
                new HandlerCaller(s, Looper.getMainLooper(), msg -> { }, true));
        // onCreate runs before the surface callbacks, in the same order a real attach uses.
        engine.onCreate(holder);
        // These are the callbacks the engine added to its holder during onCreate. Each one gets
        // surfaceCreated, then surfaceChanged with format 0 and the full screen size.
        for (SurfaceHolder.Callback callback : ((BaseSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, WIDTH, HEIGHT);
        }
        return engine;
    }

    /** The GL thread's calls into the renderer once the EGL surface exists. */
    public void glSurface(TextureRenderer renderer) {
        // No EGL config exists here, so null is passed. One frame is drawn, so tests begin from a
        // renderer that has already drawn.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
        renderer.onDrawFrame(gl);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every message queued on the main looper so far, including broadcast deliveries.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
