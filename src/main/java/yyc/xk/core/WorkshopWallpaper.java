/*
 * Plays a muted video as a live wallpaper, taking its path from the shared "workshop" preferences.
 * Each engine builds its MediaPlayer in startVideo, which is called by surfaceCreated, the GL
 * redraw callback, visibility changes and the unlock listener. Hiding pauses and rewinds the
 * player; showing resumes it or rebuilds it. Size fitting either resizes the wallpaper window in
 * applyLayout or hands scale factors to the GL renderer in applyLayerScale. Screen size comes from
 * display metrics or from surfaceChanged.
 */
package yyc.xk.core;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import gl.wallpaper.core.EngineRedrawer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;

public class WorkshopWallpaper extends LiveWallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new WorkshopEngine(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the whole process once the service is torn down, so no player or static state is
        // kept in memory for the next start.
        System.exit(0);
    }

    /**
     * Has two paths chosen once in onCreate: with directSurface the player draws straight into
     * the wallpaper surface and the window is resized; otherwise it draws into the WallpaperGLView
     * renderer and the picture is scaled there.
     */
    public class WorkshopEngine extends WallpaperEngine implements SurfaceHolder.Callback{
        MediaPlayer mediaPlayer;
        String videoUri;
        WallpaperService service;
        SurfaceHolder surfaceHolder;
        WallpaperGLView surfaceLayer;
        /**
         * Chosen once in onCreate from the "v3" preference; every later method branches on it.
         */
        boolean directSurface=false;
        int errorState=0;
        /**
         * On the direct path the screen size comes from real display metrics, on the GL path from
         * surfaceChanged. While these are zero, both sizing methods return early.
         */
        int videoWidth=0,videoHeight=0,screenHeight=0,screenWidth=0;
        KeyguardManager keyguardManager;
        /**
         * True until the first startVideo call; onVisibilityChanged ignores every change before
         * that.
         */
        boolean playerIdle=true;
        /**
         * Read from a preference in startVideo. When set, playback under the lock screen waits for
         * onUserPresent.
         */
        boolean unlockAnimation=false;
        boolean isMeizu=false;
        /**
         * True while the delayed pause is scheduled and has not yet run.
         */
        boolean seekPending=false;
        Timer pauseTimer;
        TimerTask seekTask;
        /**
         * Reset to 0 on each startVideo call. 0 is the fill mode, 1 the fit mode, and 2 gives the
         * surface the screen size.
         */
        int scaleMode=0;
        /**
         * Starts true; onOffsetsChanged flips it depending on whether the launcher reports page
         * steps.
         */
        boolean centered=true;
        ConfigChangeReceiver mConfigChangeReceiver;
        ScreenMonitor screenMonitor;


        public WorkshopEngine(WallpaperService service) {
            super();
            this.service = service;
        }

        @Override
        public void onCreate(final SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(false);

            keyguardManager = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
            // MODE_MULTI_PROCESS so values written by another process are read again here.
            directSurface=service.getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).getBoolean("v3",false);
            isMeizu="meizu".equalsIgnoreCase(Build.MANUFACTURER);
            seekPending=false;
            if(!directSurface){
                // GL path: the view's redraw callback rebuilds the player through startVideo.
                surfaceLayer=new WallpaperGLView(service, new EngineRedrawer() {
                    @Override
                    public void redraw() {
                        startVideo();
                    }
                });
            }else{
                // Real metrics include the system bars, so the window is fitted to the full
                // physical screen.
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(dm);
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;

                // 监听横竖屏切换
                mConfigChangeReceiver = new ConfigChangeReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                registerReceiver(mConfigChangeReceiver, intentFilter);
            }
            // The engine itself receives the surface created, changed and destroyed events.
            surfaceHolder.addCallback(this);

            // 监听解锁等系统动作
            screenMonitor = new ScreenMonitor(service);
            screenMonitor.start(new ScreenMonitor.ScreenListener() {
                @Override
                public void onScreenOff() {
                }

                @Override
                public void onScreenOn() {
                }

                @Override
                public void onUserPresent() {
                    // With the unlock setting on, onVisibilityChanged skips starting while the
                    // keyguard is up. Playback therefore begins here after unlock: an existing
                    // player resumes, or a new one is built.
                    if (unlockAnimation) {
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        } else {
                            startVideo();
                        }
                    }
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The receiver is registered only on the direct path.
            if (mConfigChangeReceiver != null) unregisterReceiver(mConfigChangeReceiver);
            screenMonitor.stop();
            if (pauseTimer != null) pauseTimer.cancel();
            releasePlayer();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            if (directSurface) {
                try {
                    // No page step from the launcher. While centered is true the fill mode pins
                    // the window top-left; here it switches to Gravity.CENTER. Either way the
                    // layout is applied again.
                    if (xOffsetStep <= 0) {
                        if (centered) {
                            centered=false;
                            if(scaleMode==0) {
                                WindowManager.LayoutParams windowLayoutParams = (WindowManager.LayoutParams) getLayoutField().get(this);
                                windowLayoutParams.gravity = Gravity.CENTER;
                                applyLayout(scaleMode);
                            }
                        }
                    } else {
                        if (!centered) {
                            centered=true;
                            if(scaleMode==0) {
                                WindowManager.LayoutParams windowLayoutParams = (WindowManager.LayoutParams) getLayoutField().get(this);
                                windowLayoutParams.gravity = Gravity.START | Gravity.TOP;
                                applyLayout(scaleMode);
                            }
                        }
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if(playerIdle) return;
            if (visible) {
                //魅族手机在延迟暂停执行前重新可见时，取消暂停
                if (isMeizu && seekPending) {
                    if (pauseTimer != null) {
                        pauseTimer.cancel();
                        pauseTimer=null;
                    }
                    if(seekTask!=null){
                        seekTask.cancel();
                        seekTask=null;
                    }
                    // Clearing the flag lets the next hide schedule a fresh pause; the player was
                    // never paused, so it keeps playing.
                    seekPending = false;
                } else {
                    // Under the lock screen with the unlock setting on, nothing starts here.
                    if (!unlockAnimation || !keyguardManager.inKeyguardRestrictedInputMode()) {
                        //如果是文件改变回调过来再启动
                        if (service.getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).getBoolean("ischange", false)) {
                            // The flag is cleared before startVideo, so only the first showing
                            // after a change rebuilds the player.
                            service.getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS).edit().putBoolean("ischange", false).commit();
                        } else {
                            // Otherwise an existing player resumes, at position 0 after a hide;
                            // with no player, a new one is built.
                            if (mediaPlayer != null) {
                                mediaPlayer.start();
                                return;
                            }
                        }
                        startVideo();
                    }
                }
            } else {
                // When isMeizu is set, the pause runs 50 ms later on a Timer thread, so a hide
                // followed quickly by a show leaves playback untouched.
                if (isMeizu) {
                    if (pauseTimer != null) {
                        pauseTimer.cancel();
                        pauseTimer=null;
                    }
                    if(seekTask!=null){
                        seekTask.cancel();
                        seekTask=null;
                    }
                    // Any earlier pending pause is cancelled first, so at most one is waiting.
                    seekTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer thread, not the main thread. The engine's lock,
                            // which releasePlayer and startVideo hold, keeps the player from
                            // being released or replaced meanwhile.
                            seekPending = false;
                            synchronized (WorkshopEngine.this) {
                                if (mediaPlayer != null) {
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                    }
                                    mediaPlayer.seekTo(0);
                                }
                            }
                        }
                    };
                    pauseTimer = new Timer();
                    pauseTimer.schedule(seekTask,50);
                    seekPending = true;
                } else {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        // Because of the rewind, every later resume starts the video from the
                        // beginning.
                        mediaPlayer.seekTo(0);
                    }
                }
            }
        }

        /**
         * Shares the engine lock with startVideo and the delayed pause. It stops only a playing
         * player, detaches the surface, resets and releases the player, and clears the field; with
         * no player it does nothing.
         */
        public synchronized void releasePlayer(){
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.setSurface(null);
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        /**
         * Direct path only: sets the window gravity and calls the reflected fixed-size method with
         * true, then gives the surface a fixed size that suits the scale mode.
         */
        public void applyLayout(int scaleMode){
            // Returns without change while the screen size or the video width is still zero.
            if(screenHeight==0 || screenWidth==0 || videoWidth==0 || screenHeight==0) return;
            try {
                WindowManager.LayoutParams windowLayoutParams = (WindowManager.LayoutParams) getLayoutField().get(this);
                // Fill mode with centered set pins the window top-left; every other case centers
                // it.
                if (scaleMode == 0 && centered) {
                    windowLayoutParams.gravity = Gravity.START | Gravity.TOP;
                } else {
                    windowLayoutParams.gravity = Gravity.CENTER;
                }
                getFixedSizeMethod().invoke(this, true);
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException |
                    NoSuchFieldException e) {
                e.printStackTrace();
            }
            try{
                // Resets to the layout size first; the branches below then set a fixed size.
                surfaceHolder.setSizeFromLayout();
                if (scaleMode == 2) {
                    surfaceHolder.setFixedSize(screenWidth, screenHeight);
                } else if (scaleMode == 0) {
                    //填充模式，铺满屏幕，超出部分裁剪
                    if (!(((float) videoHeight / videoWidth) < ((float) screenHeight / screenWidth))) {
                        surfaceHolder.setFixedSize(screenWidth, videoHeight * screenWidth / videoWidth);
                    } else {
                        surfaceHolder.setFixedSize(videoWidth * screenHeight / videoHeight, screenHeight);
                    }
                } else if (scaleMode == 1) {
                    //适应模式，完整显示视频
                    if (((float) videoHeight / videoWidth) < ((float) screenHeight / screenWidth)) {
                        surfaceHolder.setFixedSize(screenWidth, videoHeight * screenWidth / videoWidth);
                    } else {
                        surfaceHolder.setFixedSize(videoWidth * screenHeight / videoHeight, screenHeight);
                    }
                }
            }catch (Exception e){
                // Any sizing error is shown to the user as a toast.
                Toast.makeText(service,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
        /**
         * Builds a new player every time, releasing any old one first.
         */
        public synchronized void startVideo(){
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            if(!directSurface) {
                // No texture when the GL program could not be built; the player then has no picture.
                if(surfaceLayer.renderer.surfaceTexture != null) {
                    Surface surface = new Surface(surfaceLayer.renderer.surfaceTexture);
                    mediaPlayer.setSurface(surface);
                    surface.release();
                }
            }else{
                // Uses the surfaceHolder field, which is set in surfaceCreated.
                mediaPlayer.setSurface(surfaceHolder.getSurface());
            }

            try {
                SharedPreferences settings = service.getSharedPreferences("workshop", Context.MODE_MULTI_PROCESS);
                // A missing URI reads as the string "null", which is checked below.
                videoUri = settings.getString("uri","null");
                unlockAnimation = settings.getBoolean("解锁动画", false);
                scaleMode=0;

                // After the toast, the method still goes on to setDataSource with that string.
                if (videoUri.equals("null")) {
                    // Shown from the main thread: on the GL path this runs on the GL thread, which
                    // has no looper to show a toast.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(service, getString(R.string.no_video), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                mediaPlayer.setDataSource(videoUri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                // Both channels are set to 0, so the video plays muted.
                mediaPlayer.setVolume(0, 0);
                // Prepares synchronously; the video size read next is only known after this.
                mediaPlayer.prepare();
                videoHeight=mediaPlayer.getVideoHeight();
                videoWidth=mediaPlayer.getVideoWidth();
                if(!directSurface) {
                    applyLayerScale();
                }else{
                    applyLayout(scaleMode);
                }
                mediaPlayer.start();
            } catch (IllegalArgumentException | IOException | IllegalStateException e) {
                // A player that could not be prepared is dropped, so the next showing builds one.
                releasePlayer();
            }
            if(mediaPlayer!=null) mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    errorState=1;
                    // 发生错误时执行
                    return false;
                }
            });
            // Set even when preparing failed, so later visibility changes try again.
            playerIdle=false;
        }

        /**
         * GL path: gives the renderer one factor per axis, each the fitted size on that axis
         * divided by the screen size.
         */
        public void applyLayerScale(){
            if(videoWidth==0 || videoHeight==0 || screenWidth==0 || screenHeight==0) return;
            if(surfaceLayer==null) return;
            if (scaleMode == 2) {
                surfaceLayer.renderer.setVideoScale(1, 1);
            } else if (scaleMode == 0) {
                //填充模式，铺满屏幕，超出部分裁剪
                if (!(((float) videoHeight / videoWidth) < ((float) screenHeight / screenWidth))) {
                    surfaceLayer.renderer.setVideoScale(1, (float) ( videoHeight * screenWidth / videoWidth) / screenHeight);
                } else {
                    // The integer division runs before the float cast: a 1080x2340 screen and a
                    // 1920x1080 video in fill mode give 4160/1080, about 3.85, for x and 1 for y.
                    surfaceLayer.renderer.setVideoScale((float) (videoWidth * screenHeight / videoHeight) / screenWidth, 1);
                }
            } else if (scaleMode == 1) {
                //适应模式，完整显示视频
                if (((float) videoHeight / videoWidth) < ((float) screenHeight / screenWidth)) {
                    surfaceLayer.renderer.setVideoScale(1, (float) ( videoHeight * screenWidth / videoWidth) / screenHeight);
                } else {
                    surfaceLayer.renderer.setVideoScale((float) (videoWidth * screenHeight / videoHeight) / screenWidth, 1);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // On the GL path the surface size stands in for the screen size.
            if(!directSurface) {
                screenWidth = width;
                screenHeight = height;
                applyLayerScale();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if(directSurface) {
                // The surfaceHolder field is set only here; the onCreate parameter of the same
                // name does not set it, so direct-path sizing needs this call first.
                surfaceHolder = holder;
                startVideo();
            }else{
                holder.setSizeFromLayout();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // The player is released together with the surface; on the direct path the next
            // surfaceCreated starts playback again.
            releasePlayer();
        }

        // 监听横竖屏切換
        class ConfigChangeReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                //进入横竖屏会切换宽高，需要再重设大小
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(dm);
                // Either side may change: both swap on rotation, one alone on a resolution switch.
                if(screenHeight!=dm.heightPixels || screenWidth!=dm.widthPixels) {
                    screenHeight =dm.heightPixels;
                    screenWidth = dm.widthPixels;
                    // Only the window and surface are resized; the player keeps running.
                    applyLayout(scaleMode);
                }
            }
        }
    }
}
