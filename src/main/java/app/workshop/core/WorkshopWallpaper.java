/*
 * Plays a muted video file as a live wallpaper, choosing one of two rendering paths per engine
 * from a stored preference flag. On the GL path the player feeds a view's renderer texture and the
 * renderer's scale is set from the video and surface sizes. On the direct-surface path the player
 * draws into the wallpaper surface, whose fixed size and window gravity are set instead. The video
 * location, lock-screen option and a change flag come from the "workshop" shared preferences, and
 * visibility changes pause and rewind the player or resume or rebuild it; start, release and the
 * delayed pause all take the engine's lock, so those steps never overlap.
 */
package app.workshop.core;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hands each new engine this service and ends the whole process once the service is destroyed.
 */
public class WorkshopWallpaper extends LiveWallpaperService {

    @Override
    public Engine onCreateEngine() {
        // The engine keeps this service as its context, because onCreate reads system services and
        // preferences through it.
        return new WallpaperEngine(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // System.exit(0) after super.onDestroy ends the process, so no state held in this class
        // outlives the service.
        System.exit(0);
    }

    /**
     * One wallpaper instance: it builds the player on demand, keeps it sized to the screen, pauses
     * or resumes it on visibility and keyguard events, and serves as the callback of its own
     * SurfaceHolder.
     */
    public class WallpaperEngine extends LiveWallpaperService.BaseEngine implements SurfaceHolder.Callback {
        MediaPlayer mediaPlayer;
        KeyguardManager keyguardManager;
        String videoUri;
        /**
         * Set to 1 by the player's error listener; nothing in this class resets it.
         */
        int errorState = 0;
        /**
         * Read from the player after prepare, so they stay 0 until a prepare succeeds, and both
         * scaling methods return early while they are 0.
         */
        int videoWidth = 0;
        int videoHeight = 0;
        /**
         * Screen size in pixels: taken from the display's real metrics on the direct-surface path
         * and from surfaceChanged on the GL path.
         */
        int surfaceHeight = 0;
        int surfaceWidth = 0;
        LiveWallpaperService.BaseEngine.WallpaperGlView videoView;
        /**
         * Read once in onCreate from the "v3" preference; true selects the direct-surface path,
         * false the GL view.
         */
        boolean isV3 = false;
        /**
         * Starts true and is cleared by the first startPlayback, so onVisibilityChanged ignores
         * every event until playback has been attempted once.
         */
        boolean isPaused = true;
        /**
         * Reloaded on each startPlayback; when true, playback is held back while the keyguard is
         * up and resumed by the dismiss callback.
         */
        boolean unlockAnimEnabled = false;
        boolean isMeizu = false;
        /**
         * True from when a delayed pause is scheduled until its task runs or a new showing cancels
         * it.
         */
        boolean pauseScheduled = false;

        WallpaperService service;
        SurfaceHolder surfaceHolder;
        ScreenChangeReceiver screenChangeReceiver;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(false);
            keyguardManager = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
            // Every preference read here uses MODE_MULTI_PROCESS, so values written by another
            // process are picked up on the next read.
            isV3 = service.getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).getBoolean("v3", false);
            isMeizu = false;
            pauseScheduled = false;
            if ("meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
                isMeizu = true;
            }
            if (!isV3) {
                // On the GL path nothing plays until the view reports ready, because startPlayback
                // builds a Surface from that view's renderer texture.
                videoView = new LiveWallpaperService.BaseEngine.WallpaperGlView(service, new OnReadyListener() {
                    @Override
                    public void onReady() {
                        startPlayback();
                    }
                });
            } else {
                // This path gets no sizes from surfaceChanged, so it reads the real display size
                // up front and listens for configuration changes to catch rotations and resolution
                // switches.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((WindowManager) WorkshopWallpaper.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
                surfaceWidth = displayMetrics.widthPixels;
                surfaceHeight = displayMetrics.heightPixels;
                screenChangeReceiver = new ScreenChangeReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                WorkshopWallpaper.this.registerReceiver(screenChangeReceiver, intentFilter);
            }
            // Registers the surface callbacks; on the direct-surface path surfaceCreated is what
            // starts playback.
            surfaceHolder.addCallback(this);

            // When the keyguard is dismissed with the lock-screen option on, the existing player
            // resumes or, if there is none, a new one is built; failure and cancel leave playback
            // untouched.
            new ScreenLockHelper(service).requestDismiss(new ScreenLockHelper.DismissListener() {
                @Override
                public void onDismissed() {
                    if (unlockAnimEnabled) {
                        if (mediaPlayer != null) mediaPlayer.start();
                        else startPlayback();
                    }
                }

                @Override
                public void onDismissFailed() {
                }

                @Override
                public void onDismissCancelled() {
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The receiver exists only on the direct-surface path, so the null check skips
            // unregistering on the GL path.
            if (screenChangeReceiver != null) WorkshopWallpaper.this.unregisterReceiver(screenChangeReceiver);
            // Cancelling the timer drops any pending delayed pause and ends the timer's thread.
            if (hideTimer != null) hideTimer.cancel();
            releasePlayer();
        }

        /**
         * Flipped only by onOffsetsChanged; in crop mode true pins the window to the top-left
         * corner and false centres it, as applyScaleMode also enforces.
         */
        boolean centered = true;
        int scaleMode = 0; // 0 居中裁剪, 1 适应, 2 拉伸

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                                     float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Only the direct-surface path reacts. A non-positive xOffsetStep flips centered to
            // false and centres the window; a positive one flips it back and pins the top-left
            // corner. The guards act once per change of sign, and the layout is changed only in
            // crop mode.
            if (isV3) {
                if (xOffsetStep <= 0) {
                    if (!centered) return;
                    centered = false;
                    if (scaleMode != 0) return;
                    try {
                        // getLayoutField gives a reflective field whose value on this engine is
                        // the window's LayoutParams; its gravity is changed in place before the
                        // surface size is re-applied.
                        Object layout = getLayoutField().get(this);
                        ((WindowManager.LayoutParams) layout).gravity = Gravity.CENTER;
                        applyScaleMode(scaleMode);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (centered) return;
                    centered = true;
                    if (scaleMode != 0) return;
                    try {
                        Object layout = getLayoutField().get(this);
                        ((WindowManager.LayoutParams) layout).gravity = Gravity.START | Gravity.TOP;
                        applyScaleMode(scaleMode);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // 魅族设备上延迟 50ms 暂停，期间再次可见则取消暂停
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Events arriving before the first startPlayback are dropped.
            if (!isPaused) {
                // Playing
                if (visible) {
                    // A showing while a delayed pause is still pending just cancels it, so the
                    // player keeps running from where it was.
                    if (isMeizu && pauseScheduled) {
                        // Meizu - Regret to pause
                        if (this.hideTimer != null) {
                            this.hideTimer.cancel();
                            this.hideTimer = null;
                        }
                        if (this.pauseTask != null) {
                            this.pauseTask.cancel();
                            this.pauseTask = null;
                        }
                        pauseScheduled = false;
                    } else {
                        // With the keyguard up and the lock-screen option on, playback is left to
                        // the dismiss callback set in onCreate.
                        if (unlockAnimEnabled && keyguardManager.inKeyguardRestrictedInputMode()) {
                            return;
                        }
                        // A true "ischange" flag is cleared and the player rebuilt from the stored
                        // uri; otherwise the existing player resumes, and a new one is built only
                        // when none exists.
                        if (service.getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).getBoolean("ischange", false)) {
                            service.getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).edit().putBoolean("ischange", false).commit();
                        } else if (mediaPlayer != null) {
                            mediaPlayer.start();
                            return;
                        }
                        startPlayback();
                    }
                } else {
                    // On isMeizu devices any earlier pause is cancelled and a new one is deferred
                    // 50ms on a fresh Timer, so a quick hide-and-show does not stop the video.
                    if (isMeizu) {
                        // Meizu - Plan to pause
                        if (this.hideTimer != null) {
                            this.hideTimer.cancel();
                            this.hideTimer = null;
                        }
                        if (this.pauseTask != null) {
                            this.pauseTask.cancel();
                            this.pauseTask = null;
                        }
                        this.pauseTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own thread 50ms after the hide. Rewinding
                                // after the pause makes the next resume start from the first
                                // frame. The engine's lock, which releasePlayer and startPlayback
                                // hold, keeps the player from being released or replaced meanwhile.
                                pauseScheduled = false;
                                synchronized (WallpaperEngine.this) {
                                    if (mediaPlayer != null) {
                                        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                                        mediaPlayer.seekTo(0);
                                    }
                                }
                            }
                        };
                        this.hideTimer = new Timer();    //开始计时
                        this.hideTimer.schedule(this.pauseTask, 50);
                        pauseScheduled = true;
                    } else {
                        // Stop
                        if (mediaPlayer != null) {
                            // Other devices pause at once and rewind, so the next resume starts
                            // from the first frame.
                            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                            mediaPlayer.seekTo(0);
                        }
                    }
                }
            }
        }

        /**
         * Hold the pending delayed pause; both are cancelled and nulled by a new showing or a new
         * hide.
         */
        Timer hideTimer;
        TimerTask pauseTask;

        /**
         * Sets the GL renderer's scale from the video and surface aspect ratios, doing nothing
         * until all four sizes are known and the view exists; mode 2 fills the surface with scale
         * (1, 1).
         */
        public void updateScale() {
            if (videoWidth == 0 || videoHeight == 0 || surfaceWidth == 0 || surfaceHeight == 0) return;
            if (videoView == null) return;
            if (scaleMode == 2) {
                // 拉伸
                videoView.renderer.setScale(1, 1);
            } else if (scaleMode == 0) { // 中心裁剪（模拟）
                // Crop: a video relatively wider than the surface is widened past the surface
                // width. A 1920x1080 video on a 1080x2340 surface gives 0.5625 < 2.1667,
                // scaledWidth = 1920*2340/1080 = 4160 and an x scale of 4160/1080 ≈ 3.85;
                // otherwise the height is stretched instead.
                if (videoHeight / (float) videoWidth < surfaceHeight / (float) surfaceWidth) {
                    int scaledWidth = videoWidth * surfaceHeight / videoHeight;
                    float scale = scaledWidth / (float) surfaceWidth;
                    videoView.renderer.setScale(scale, 1);
                } else {
                    int scaledHeight = videoHeight * surfaceWidth / videoWidth;
                    float scale = scaledHeight / (float) surfaceHeight;
                    videoView.renderer.setScale(1, scale);
                }
            } else if (scaleMode == 1) {
                // Fit takes the opposite branch so the whole frame stays visible: the same
                // 1920x1080 video on 1080x2340 gives scaledHeight = 1080*1080/1920 = 607 after
                // integer division and a y scale of 607/2340 ≈ 0.26.
                if (videoHeight / (float) videoWidth < surfaceHeight / (float) surfaceWidth) {
                    int scaledHeight = videoHeight * surfaceWidth / videoWidth;
                    float scale = scaledHeight / (float) surfaceHeight;
                    videoView.renderer.setScale(1, scale);
                } else {
                    int scaledWidth = videoWidth * surfaceHeight / videoHeight;
                    float scale = scaledWidth / (float) surfaceWidth;
                    videoView.renderer.setScale(scale, 1);
                }
            }
        }

        /**
         * Replaces any player with a new one built from the stored uri, prepared synchronously and
         * started muted, under the engine lock. The target surface must already exist: the GL
         * renderer's texture on one path, the holder stored by surfaceCreated on the other.
         */
        public synchronized void startPlayback() {
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            if (!isV3) {
                final Surface surface = new Surface(videoView.renderer.surfaceTexture);
                mediaPlayer.setSurface(surface);
                surface.release();
            } else {
                mediaPlayer.setSurface(surfaceHolder.getSurface());
            }
            try {
                SharedPreferences sharedPreferences = service.getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS);
                // A missing uri entry reads as the string "null", which triggers the toast.
                videoUri = sharedPreferences.getString("uri", "null");
                unlockAnimEnabled = sharedPreferences.getBoolean("解锁动画", false);
                // Every start resets the scale mode to crop.
                scaleMode = 0;
                if (videoUri.equals("null")) {
                    Toast.makeText(service, WorkshopWallpaper.this.getString(R.string.file_disappeared), Toast.LENGTH_SHORT).show();
                }
                mediaPlayer.setDataSource(videoUri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                //设置静音
                mediaPlayer.setVolume(0, 0);
                mediaPlayer.prepare();
                // The video size is known only after prepare, so scaling is applied here, before
                // start, on whichever path is active.
                videoHeight = mediaPlayer.getVideoHeight();
                videoWidth = mediaPlayer.getVideoWidth();
                if (!isV3) {
                    updateScale();
                } else {
                    applyScaleMode(scaleMode);
                }
                mediaPlayer.start();
            } catch (IllegalArgumentException | IOException | IllegalStateException e) {
                //视频播放异常
                // A player that could not be prepared is dropped, so the next showing builds one.
                releasePlayer();
            }
            // isPaused is cleared even after a failure, so the next showing tries again. Returning
            // false lets MediaPlayer go on to its completion listener.
            if (mediaPlayer != null) mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    errorState = 1;
                    return false;
                }
            });
            isPaused = false;
        }

        /**
         * Stops, detaches, resets and releases the player, then nulls the reference so later
         * checks see no player; a repeat call does nothing. It shares the engine lock with
         * startPlayback and the delayed pause task.
         */
        public synchronized void releasePlayer() {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.setSurface(null);
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        /**
         * Registered only on the direct-surface path; on each configuration change it re-reads the
         * real display size and re-applies the surface size only if that size moved.
         */
        class ScreenChangeReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) WorkshopWallpaper.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
                // Either side may differ: both on a rotation from 1080x2340 to 2340x1080, one alone
                // on a resolution switch.
                if (surfaceHeight != dm.heightPixels || surfaceWidth != dm.widthPixels) {
                    surfaceHeight = dm.heightPixels;
                    surfaceWidth = dm.widthPixels;
                    applyScaleMode(scaleMode);
                }
            }
        }

        /**
         * Sets window gravity through the reflective layout field, invokes the reflective
         * fixed-size method with true, then sizes the holder for the given mode; it returns early
         * until screen and video widths are known. Gravity follows the scaleMode field and size
         * follows mode, and every caller passes scaleMode.
         */
        public void applyScaleMode(int mode) {
            if (surfaceHeight == 0 || surfaceWidth == 0 || videoWidth == 0) return;
            try {
                Object layout = getLayoutField().get(this);
                if (scaleMode == 0 && centered) {
                    ((WindowManager.LayoutParams) layout).gravity = Gravity.START | Gravity.TOP;
                } else {
                    ((WindowManager.LayoutParams) layout).gravity = Gravity.CENTER;
                }
                // Reflection failures are only printed, and the sizing below still runs.
                getFixedSizeMethod().invoke(this, true);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            try {
                surfaceHolder.setSizeFromLayout();
                if (mode == 2) {
                    surfaceHolder.setFixedSize(surfaceWidth, surfaceHeight);
                } else if (mode == 0) {
                    // Crop enlarges the surface past the screen on one axis: a 1920x1080 video on
                    // 1080x2340 gives setFixedSize(4160, 2340).
                    if (videoHeight / (float) videoWidth < surfaceHeight / (float) surfaceWidth) {
                        int scaledWidth = videoWidth * surfaceHeight / videoHeight;
                        surfaceHolder.setFixedSize(scaledWidth, surfaceHeight);
                    } else {
                        int scaledHeight = videoHeight * surfaceWidth / videoWidth;
                        surfaceHolder.setFixedSize(surfaceWidth, scaledHeight);
                    }
                } else if (mode == 1) {
                    // Fit shrinks the surface on the other axis instead: the same input gives
                    // setFixedSize(1080, 607).
                    if (videoHeight / (float) videoWidth < surfaceHeight / (float) surfaceWidth) {
                        int scaledHeight = videoHeight * surfaceWidth / videoWidth;
                        surfaceHolder.setFixedSize(surfaceWidth, scaledHeight);
                    } else {
                        int scaledWidth = videoWidth * surfaceHeight / videoHeight;
                        surfaceHolder.setFixedSize(scaledWidth, surfaceHeight);
                    }
                }
            } catch (Exception e) {
                // Any failure while resizing is shown as a long toast with the exception's
                // message.
                Toast.makeText(service, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Only the GL path tracks the surface size here; the direct-surface path takes it from
            // display metrics.
            if (isV3) return;
            this.surfaceHeight = height;
            this.surfaceWidth = width;
            updateScale();
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // The holder is stored first because startPlayback hands its surface to the player on
            // this path; the GL path only resets the holder to layout size and waits for the
            // view's ready callback.
            if (isV3) {
                this.surfaceHolder = surfaceHolder;
                startPlayback();
            } else {
                surfaceHolder.setSizeFromLayout();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // The player goes with the surface; the next showing or surface creation builds a new
            // one.
            super.onSurfaceDestroyed(surfaceHolder);
            releasePlayer();
        }

        public WallpaperEngine(WallpaperService service) {
            super();
            // Set at construction because onCreate and every later preference read, system service
            // lookup and toast go through it.
            this.service = service;
        }
    }
}
