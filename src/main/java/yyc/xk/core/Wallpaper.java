package yyc.xk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.soltara.reflection.JJReflection;

import gl.wallpaper.core.EngineRedrawer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import yyc.xk.core.util.DeviceUtils;
import yyc.xk.core.lockedView.videoWallpaperLockedView;

public class Wallpaper extends LiveWallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoWallpaperEngine(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.exit(0);
    }

    public class VideoWallpaperEngine extends WallpaperEngine implements SurfaceHolder.Callback {

        VideoAudioPlayer player;
        WallpaperGLView engineLayer;
        WallpaperService service;
        SurfaceHolder surfaceHolder;
        GestureDetector gestureDetector;
        ScaleGestureDetector scaleDetector;
        BroadcastReceiver commandReceiver;
        BroadcastReceiver screenReceiver;
        ScreenMonitor screenMonitor;
        Surface videoSurface;
        boolean isLowTrait = false;// 轻量引擎检测
        int playerState = 0;// 播放器状态
        int videoWidth = 1080;
        int videoHeight = 1920;
        int screenHeight = 1080;
        int screenWidth = 1920;
        String playMode = "null";// 播放模式
        String playListJson = "null";
        List<String> playlist;
        boolean isLocked = false;
        boolean isFirstRun = true;
        int volume = 0;// 音量
        boolean loopPlayback = false;
        int touchMode = 0;// 控制中心进入方式
        float brightness = 1.0f;// 亮度
        float singleBrightness = -1.0f;// 单个壁纸亮度
        boolean startAnimation = false;// 开启动画
        boolean isMeizu = false;
        boolean isReady = false;
        boolean isPositioning = false;
        boolean touchEnabled = false;
        boolean loopEnabled = true;
        Timer delayTimer;
        Timer timer;
        /** 最大允许裁剪 */
        float cropRatio = 0;
        String currentPath = "";
        long playStartTime = 0;
        float offsetX;
        float offsetY;
        float scale;
        int vibrateCount = 0;
        long[] tapTimes = new long[3];
        TimerTask hintTask = null;
        int screenRatio;
        Joystick positionController;
        boolean isRefreshing = false;
        int playIndex = 0;
        boolean isPlaying = true;
        boolean isStopped = false;

        public VideoWallpaperEngine(WallpaperService service) {
            super();
            this.service = service;
        }

        void resolvePlaylistPath() {
            if (playMode.equals("null")) {
                showToast(getString(R.string.no_video), Toast.LENGTH_SHORT);
                currentPath = "null";
            } else if (playMode.equals("yycsjsjsjsj")) {
                showToast("请重新设置壁纸", Toast.LENGTH_SHORT);
                currentPath = "null";
            } else {
                if (playMode.equals("order_play") || playMode.equals("random_play") || playMode.equals("single_play")) {
                    if (playlist == null) playlist = new ArrayList<>();
                    else playlist.clear();
                    prunePlaylist();
                    SharedPreferences sp = service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
                    playListJson = sp.getString("play_list", "null");
                    if (playListJson.equals("null")) {
                        showToast("播放列表为空", Toast.LENGTH_SHORT);
                        currentPath = "null";
                    } else try {
                        JSONArray jsonArray = new JSONArray(playListJson);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            playlist.add(0, jsonArray.getString(i));
                        }
                        if (playlist.size() == 0) {
                            showToast("播放列表为空", Toast.LENGTH_SHORT);
                            currentPath = "null";
                        } else {
                            if (playMode.equals("order_play") || playMode.equals("single_play")) {
                                playIndex = 0;
                                currentPath = playlist.get(0);
                            } else if (playMode.equals("random_play")) {
                                Random rand = new Random();
                                playIndex = rand.nextInt(playlist.size());
                                currentPath = playlist.get(playIndex);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    currentPath = playMode;
                }
            }
        }

        void nextTrack() {
            if (playMode.equals("order_play") || playMode.equals("single_play")) {
                playIndex++;
                if (playIndex >= playlist.size()) playIndex = 0;
            } else if (playMode.equals("random_play")) {
                Random rand = new Random();
                int index = rand.nextInt(playlist.size());
                while (playlist.size() >= 2 && playIndex == index) {
                    index = rand.nextInt(playlist.size());
                }
                playIndex = index;
            }
            File videoFile = new File(playlist.get(playIndex));
            if (videoFile.exists()) {
                currentPath = videoFile.getPath();
            } else {
                resolvePlaylistPath();
            }
        }

        void previousTrack() {
            if (playMode.equals("order_play") || playMode.equals("single_play")) {
                playIndex--;
                if (playIndex < 0) playIndex = playlist.size() - 1;
            } else if (playMode.equals("random_play")) {
                Random rand = new Random();
                int index = rand.nextInt(playlist.size());
                while (playlist.size() >= 2 && playIndex == index) {
                    index = rand.nextInt(playlist.size());
                }
                playIndex = index;
            }
            File videoFile = new File(playlist.get(playIndex));
            if (videoFile.exists()) {
                currentPath = videoFile.getPath();
            } else {
                resolvePlaylistPath();
            }
        }

        void prunePlaylist() {
            SharedPreferences sp = service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
            String originalJson = sp.getString("play_list", "null");
            String prunedJson = "null";
            if (!originalJson.equals("null")) {
                try {
                    JSONArray originalList = new JSONArray(originalJson);
                    JSONArray existingList = new JSONArray();
                    for (int i = 0; i < originalList.length(); i++) {
                        File videoFile = new File(originalList.getString(i));
                        if (videoFile.exists()) {
                            existingList.put(originalList.getString(i));
                        }
                    }
                    prunedJson = existingList.toString();
                    if (existingList.length() == 0) prunedJson = "null";
                    if (!prunedJson.equals(originalJson)) {// 数据精修
                        service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit().putString("play_list", prunedJson).apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        int pendingIndex = 0;

        synchronized void onVisibleAction() {
            Log.d("xkxk", "可见操作");
            vibrateCount = 0;
            if (playMode.equals("yycsjsjsjsj")) showToast("请重新设置壁纸", Toast.LENGTH_SHORT);
            SharedPreferences sp = service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
            if (sp.getBoolean("ischange", false)) {
                sp.edit().putBoolean("ischange", false).commit();
                startPlayer();
                showToast(getString(R.string.updata_ok), Toast.LENGTH_SHORT);
            } else if (isPlaying) {
                if (playerState == 1 || player == null) {
                    startPlayer();
                } else {
                    int i = 0;
                    // 等待不可见时的切换处理结束，最多约 500ms
                    while (isRefreshing) {
                        i++;
                        if (i > 50) break;
                        SystemClock.sleep(10);
                    }
                    if (!player.isPlaying()) {
                        if (!isLowTrait && startAnimation) {
                            engineLayer.renderer.playAnimation();
                        }
                        player.setVolume(volume);
                        player.startVideo();
                    }
                }
            }
        }

        TimerTask visibilityTask;
        boolean isScheduled = false;

        /** 是否可见 */
        boolean isVisibleNow = false;
        boolean visibleFlag = false;// 是否可见

        public void scheduleVisibility(boolean isVisible) {
            if (isFirstRun) return;
            visibleFlag = isVisible;
            if (isVisibleNow != visibleFlag && !isScheduled) {
                isScheduled = true;
                if (visibleFlag) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onVisibleAction();
                        }
                    }).start();
                    isVisibleNow = visibleFlag;
                }
                visibilityTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (isVisibleNow != visibleFlag && !visibleFlag) {
                            isVisibleNow = visibleFlag;
                            VideoWallpaperEngine.this.onInvisibleAction();
                        }
                        if (isVisibleNow != visibleFlag && visibleFlag) {
                            isVisibleNow = visibleFlag;
                            VideoWallpaperEngine.this.onVisibleAction();
                        }
                        isScheduled = false;
                        visibilityTask = null;
                    }
                };
                if (timer == null) timer = new Timer();
                timer.schedule(visibilityTask, 80);
            } else {
                if (visibilityTask == null) return;
                visibilityTask.cancel();
                visibilityTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (isVisibleNow != visibleFlag && !visibleFlag) {
                            isVisibleNow = visibleFlag;
                            VideoWallpaperEngine.this.onInvisibleAction();
                        }
                        if (isVisibleNow != visibleFlag && visibleFlag) {
                            isVisibleNow = visibleFlag;
                            VideoWallpaperEngine.this.onVisibleAction();
                        }
                        isScheduled = false;
                        visibilityTask = null;
                    }
                };
                if (timer == null) timer = new Timer();
                timer.schedule(visibilityTask, 80);
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            this.isLocked = DeviceUtils.isTouchAdjustSupported(service);
            isLowTrait = service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).getBoolean("v3", false);
            if (!isLowTrait) {
                setTouchEventsEnabled(true);
            } else {
                setTouchEventsEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) JJReflection.unseal();
            }
            if ("meizu".equalsIgnoreCase(android.os.Build.MANUFACTURER)) isMeizu = true;
            if (!isLowTrait) {
                engineLayer = new WallpaperGLView(service, new EngineRedrawer() {
                    @Override
                    public void redraw() {
                        startPlayer();
                    }
                });
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
                screenRatio = screenHeight * 1000 / screenWidth;
                screenReceiver = new ScreenSizeReceiver();
                IntentFilter configFilter = new IntentFilter();
                configFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
                registerReceiver(screenReceiver, configFilter);
            }
            surfaceHolder.addCallback(this);
            screenMonitor = new ScreenMonitor(service);
            screenMonitor.start(new ScreenMonitor.ScreenListener() {// 屏幕监控
                @Override
                public void onScreenOn() {
                    Intent screenChange = new Intent();
                    screenChange.setAction("xk.core.news");
                    screenChange.putExtra("类型", "屏幕亮灭");
                    screenChange.putExtra("屏幕亮灭", true);
                    sendBroadcast(screenChange);
                }

                @Override
                public void onUserPresent() { }

                @Override
                public void onScreenOff() {
                    if (getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).getBoolean("isLocked", false)) {
                        Intent i = new Intent(VideoWallpaperEngine.this.service, videoWallpaperLockedView.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        VideoWallpaperEngine.this.service.startActivity(i);
                    }
                    Intent screenChange = new Intent();
                    screenChange.setAction("xk.core.news");
                    screenChange.putExtra("类型", "屏幕亮灭");
                    screenChange.putExtra("屏幕亮灭", false);
                    sendBroadcast(screenChange);
                }
            });
            gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent ev) {
                    // 500ms 内连续点击三次打开控制中心
                    System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.length - 1);
                    tapTimes[tapTimes.length - 1] = SystemClock.uptimeMillis();
                    if (tapTimes[0] >= SystemClock.uptimeMillis() - 500) {
                        tapTimes = new long[3];
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(100);
                        if (hintTask != null) hintTask.cancel();
                        hintTask = new TimerTask() {
                            @Override
                            public void run() {
                                showToast("正在展开，请稍候 (*^▽^*) ", Toast.LENGTH_SHORT);
                            }
                        };
                        delayTimer = new Timer();
                        delayTimer.schedule(hintTask, 800);
                        Intent i = new Intent();
                        i.setClass(service, ControlCenterActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }

            });
            scaleDetector = new ScaleGestureDetector(service, new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    if (d.getScaleFactor() > 2f && touchMode == 1 || d.getScaleFactor() < 0.5f & touchMode == 2) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(100);
                        if (hintTask != null) hintTask.cancel();
                        hintTask = new TimerTask() {
                            @Override
                            public void run() {
                                showToast("正在展开，请稍候 (*^▽^*) ", Toast.LENGTH_SHORT);
                            }
                        };
                        delayTimer = new Timer();
                        delayTimer.schedule(hintTask, 800);
                        Intent i = new Intent();
                        i.setClass(service, ControlCenterActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        return true;
                    } else return false;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                }
            });
            commandReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    String type = i.getStringExtra("类型");
                    switch (type) {
                        case "获取播放列表": {
                            if (playMode.equals("order_play") || playMode.equals("random_play") || playMode.equals("single_play")) {
                                String listJson = service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).getString("play_list", "null");
                                Intent listReply = new Intent();
                                listReply.setAction("xk.core.news");
                                listReply.putExtra("类型", "播放列表返回");
                                listReply.putExtra("列表", listJson);
                                listReply.putExtra("播放项", playIndex);
                                sendBroadcast(listReply);
                            } else {
                                JSONArray arr = new JSONArray();
                                arr.put(playMode);
                                Intent listReply = new Intent();
                                listReply.setAction("xk.core.news");
                                listReply.putExtra("类型", "播放列表返回");
                                listReply.putExtra("列表", arr.toString());
                                listReply.putExtra("播放项", 0);
                                sendBroadcast(listReply);
                            }
                            break;
                        }
                        case "获取调试数据": {
                            String debugInfo;
                            synchronized (VideoWallpaperEngine.this) {
                                if (player != null) {
                                    debugInfo = "播放中:" + player.isPlaying() + "\ni:" + playerState + "\n"
                                            + "锁止:" + isScheduled + "\n"
                                            + "现播放时长:" + player.getCurrentPosition() + "\n"
                                            + "总时长:" + player.getDuration() + "\n"
                                            + "视频宽度:" + player.getVideoWidth() + "\n"
                                            + "视频高度:" + player.getVideoHeight() + "\n"
                                            + "保持时间:" + ((System.currentTimeMillis() - playStartTime) / 1000) + "s";
                                } else {
                                    debugInfo = "播放器不存在";
                                }
                            }
                            Intent debugReply = new Intent();
                            debugReply.setAction("xk.core.news");
                            debugReply.putExtra("类型", "返回调试数据");
                            debugReply.putExtra("数据", debugInfo);
                            sendBroadcast(debugReply);
                            break;
                        }
                        case "上一壁纸": {
                            if ((playMode.equals("order_play") || playMode.equals("random_play")) && !playlist.isEmpty() || (playMode.equals("single_play") && playlist.size() > 1)) {
                                previousTrack();
                                File file = new File(currentPath);
                                Intent nameReply = new Intent();
                                nameReply.setAction("xk.core.news");
                                nameReply.putExtra("类型", "返回壁纸名");
                                nameReply.putExtra("数据", file.getName());
                                sendBroadcast(nameReply);
                                startPlayer();
                                if (!isLowTrait) {
                                    Intent intent = new Intent();
                                    intent.setAction("xk.core.news");
                                    intent.putExtra("类型", "显示位置调节");
                                    sendBroadcast(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("xk.core.news");
                                    intent.putExtra("类型", "隐藏位置调节");
                                    sendBroadcast(intent);
                                }
                                Intent stateReply = new Intent();
                                stateReply.setAction("xk.core.news");
                                stateReply.putExtra("类型", "播放状态返回");
                                stateReply.putExtra("播放中", isPlaying);
                                sendBroadcast(stateReply);
                            } else {
                                Intent hint = new Intent();
                                hint.setAction("xk.core.news");
                                hint.putExtra("类型", "提示");
                                hint.putExtra("数据", "没有上一张壁纸了");
                                sendBroadcast(hint);
                            }
                            break;
                        }
                        case "下一壁纸": {
                            if ((playMode.equals("order_play") || playMode.equals("random_play")) && !playlist.isEmpty() || (playMode.equals("single_play") && playlist.size() > 1)) {
                                nextTrack();
                                File file = new File(currentPath);
                                Intent nameReply = new Intent();
                                nameReply.setAction("xk.core.news");
                                nameReply.putExtra("类型", "返回壁纸名");
                                nameReply.putExtra("数据", file.getName());
                                sendBroadcast(nameReply);
                                startPlayer();
                                if (!isLowTrait) {
                                    Intent intent = new Intent();
                                    intent.setAction("xk.core.news");
                                    intent.putExtra("类型", "显示位置调节");
                                    sendBroadcast(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("xk.core.news");
                                    intent.putExtra("类型", "隐藏位置调节");
                                    sendBroadcast(intent);
                                }
                                Intent stateReply = new Intent();
                                stateReply.setAction("xk.core.news");
                                stateReply.putExtra("类型", "播放状态返回");
                                stateReply.putExtra("播放中", isPlaying);
                                sendBroadcast(stateReply);
                            } else {
                                Intent hint = new Intent();
                                hint.setAction("xk.core.news");
                                hint.putExtra("类型", "提示");
                                hint.putExtra("数据", "没有下一张壁纸了");
                                sendBroadcast(hint);
                            }
                            break;
                        }
                        case "播放跳转": {
                            int requestedIndex = i.getIntExtra("播放项", 0);
                            File file = null;
                            if (playlist != null && requestedIndex >= 0 && requestedIndex < playlist.size()) {
                                playIndex = requestedIndex;
                                file = new File(playlist.get(playIndex));
                            }
                            if (file != null && file.exists()) {
                                currentPath = file.getPath();
                            } else {
                                Intent hint = new Intent();
                                hint.setAction("xk.core.news");
                                hint.putExtra("类型", "提示");
                                hint.putExtra("数据", "该壁纸不存在");
                                sendBroadcast(hint);
                                resolvePlaylistPath();
                            }
                            File currentFile = new File(currentPath);
                            Intent nameReply = new Intent();
                            nameReply.setAction("xk.core.news");
                            nameReply.putExtra("类型", "返回壁纸名");
                            nameReply.putExtra("数据", currentFile.getName());
                            sendBroadcast(nameReply);
                            startPlayer();
                            if (!isLowTrait) {
                                Intent intent = new Intent();
                                intent.setAction("xk.core.news");
                                intent.putExtra("类型", "显示位置调节");
                                sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("xk.core.news");
                                intent.putExtra("类型", "隐藏位置调节");
                                sendBroadcast(intent);
                            }
                            Intent stateReply = new Intent();
                            stateReply.setAction("xk.core.news");
                            stateReply.putExtra("类型", "播放状态返回");
                            stateReply.putExtra("播放中", isPlaying);
                            sendBroadcast(stateReply);
                            break;
                        }
                        case "音量调节": {
                            volume = i.getIntExtra("音量", 0);
                            synchronized (VideoWallpaperEngine.this) {
                                if (player != null) player.setVolume(volume);
                            }
                            break;
                        }
                        case "音量调节开始": {
                            if (!isPlaying) {// 执行播放
                                isPlaying = true;
                                synchronized (VideoWallpaperEngine.this) {
                                    if (player != null) player.startVideo();
                                }
                            }
                            Intent volumeReply = new Intent();
                            volumeReply.setAction("xk.core.news");
                            volumeReply.putExtra("类型", "音量调节开始收到");
                            volumeReply.putExtra("音量", volume);
                            sendBroadcast(volumeReply);
                            Intent stateReply = new Intent();
                            stateReply.setAction("xk.core.news");
                            stateReply.putExtra("类型", "播放状态返回");
                            stateReply.putExtra("播放中", isPlaying);
                            sendBroadcast(stateReply);
                            break;
                        }
                        case "音量调节结束": {
                            service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit().putInt("音量", volume).commit();
                            break;
                        }
                        case "亮度调节": {
                            brightness = i.getIntExtra("亮度", 100) * 1.0f / 100f;
                            singleBrightness = i.getIntExtra("单独亮度", 100) * 1.0f / 100f;
                            engineLayer.renderer.setBrightness(brightness * singleBrightness);
                            break;
                        }
                        case "亮度调节开始": {
                            if (!isPlaying) {// 执行播放
                                isPlaying = true;
                                synchronized (VideoWallpaperEngine.this) {
                                    if (player != null) player.startVideo();
                                }
                            }
                            Intent brightnessReply = new Intent();
                            brightnessReply.setAction("xk.core.news");
                            brightnessReply.putExtra("类型", "亮度调节开始收到");
                            brightnessReply.putExtra("亮度", (int) (brightness * 100f));
                            brightnessReply.putExtra("单独亮度", (int) (singleBrightness * 100f));
                            sendBroadcast(brightnessReply);
                            Intent stateReply = new Intent();
                            stateReply.setAction("xk.core.news");
                            stateReply.putExtra("类型", "播放状态返回");
                            stateReply.putExtra("播放中", isPlaying);
                            sendBroadcast(stateReply);
                            break;
                        }
                        case "亮度调节结束": {
                            service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit().putFloat("亮度", brightness).commit();
                            service.getSharedPreferences("单独亮度", Context.MODE_MULTI_PROCESS).edit().putFloat(currentPath, singleBrightness).commit();
                            break;
                        }
                        case "播放状态切换": {
                            isPlaying = !isPlaying;
                            synchronized (VideoWallpaperEngine.this) {
                                if (isPlaying) {
                                    if (player != null) player.startVideo();
                                } else {
                                    if (player != null) player.stop();
                                }
                            }
                            Intent stateReply = new Intent();
                            stateReply.setAction("xk.core.news");
                            stateReply.putExtra("类型", "播放状态返回");
                            stateReply.putExtra("播放中", isPlaying);
                            sendBroadcast(stateReply);
                            break;
                        }
                        case "播放模式切换": {
                            if (playMode.equals("single_play")) {
                                if (playlist.size() >= 2) {
                                    playMode = "order_play";
                                    Intent intent = new Intent();
                                    intent.setAction("xk.core.news");
                                    intent.putExtra("类型", "提示");
                                    intent.putExtra("数据", "顺序播放");
                                    sendBroadcast(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("xk.core.news");
                                    intent.putExtra("类型", "提示");
                                    intent.putExtra("数据", "播放列表中壁纸太少");
                                    sendBroadcast(intent);
                                }
                            } else if (playMode.equals("order_play")) {
                                playMode = "random_play";
                                Intent intent = new Intent();
                                intent.setAction("xk.core.news");
                                intent.putExtra("类型", "提示");
                                intent.putExtra("数据", "随机播放");
                                sendBroadcast(intent);
                            } else if (playMode.equals("random_play")) {
                                playMode = "single_play";
                                Intent intent = new Intent();
                                intent.setAction("xk.core.news");
                                intent.putExtra("类型", "提示");
                                intent.putExtra("数据", "单个循环");
                                sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("xk.core.news");
                                intent.putExtra("类型", "提示");
                                intent.putExtra("数据", "播放列表中壁纸太少");
                                sendBroadcast(intent);
                            }
                            service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit().putString("uri", playMode).commit();
                            Intent modeReply = new Intent();
                            String mode = "single_play";
                            if (playMode.equals("order_play") || playMode.equals("random_play")) mode = playMode;
                            modeReply.setAction("xk.core.news");
                            modeReply.putExtra("类型", "播放模式返回");
                            modeReply.putExtra("数据", mode);
                            sendBroadcast(modeReply);
                            break;
                        }
                        case "背景颜色变更": {
                            int color = i.getIntExtra("背景颜色", -15066586);
                            service.getSharedPreferences("背景颜色", Context.MODE_MULTI_PROCESS).edit().putInt(currentPath, color).apply();
                            engineLayer.renderer.setBackgroundColor(color);
                            break;
                        }
                        case "初始化": {
                            if (delayTimer != null) {
                                delayTimer.cancel();
                                delayTimer = null;
                            }
                            if (!isLowTrait) {
                                Intent positionAdjust = new Intent();
                                positionAdjust.setAction("xk.core.news");
                                positionAdjust.putExtra("类型", "显示位置调节");
                                sendBroadcast(positionAdjust);
                            } else {
                                Intent positionAdjust = new Intent();
                                positionAdjust.setAction("xk.core.news");
                                positionAdjust.putExtra("类型", "隐藏位置调节");
                                sendBroadcast(positionAdjust);
                            }
                            if (!isLowTrait) {
                                Intent lightEngineHint = new Intent();
                                lightEngineHint.setAction("xk.core.news");
                                lightEngineHint.putExtra("类型", "隐藏轻量引擎提示");
                                sendBroadcast(lightEngineHint);
                                Intent brightnessAdjust = new Intent();
                                brightnessAdjust.setAction("xk.core.news");
                                brightnessAdjust.putExtra("类型", "显示亮度调节");
                                sendBroadcast(brightnessAdjust);
                            } else {
                                Intent lightEngineHint = new Intent();
                                lightEngineHint.setAction("xk.core.news");
                                lightEngineHint.putExtra("类型", "显示轻量引擎提示");
                                sendBroadcast(lightEngineHint);
                                Intent brightnessAdjust = new Intent();
                                brightnessAdjust.setAction("xk.core.news");
                                brightnessAdjust.putExtra("类型", "隐藏亮度调节");
                                sendBroadcast(brightnessAdjust);
                            }
                            File currentFile = new File(currentPath);
                            Intent nameReply = new Intent();
                            nameReply.setAction("xk.core.news");
                            nameReply.putExtra("类型", "返回壁纸名");
                            nameReply.putExtra("数据", currentFile.getName());
                            sendBroadcast(nameReply);
                            Intent stateReply = new Intent();
                            stateReply.setAction("xk.core.news");
                            stateReply.putExtra("类型", "播放状态返回");
                            stateReply.putExtra("播放中", isPlaying);
                            sendBroadcast(stateReply);
                            String mode = "single_play";
                            if (playMode.equals("order_play") || playMode.equals("random_play")) mode = playMode;
                            Intent modeReply = new Intent();
                            modeReply.setAction("xk.core.news");
                            modeReply.putExtra("类型", "播放模式返回");
                            modeReply.putExtra("数据", mode);
                            sendBroadcast(modeReply);
                            break;
                        }
                        case "开始位置调整": {
                            if (!isPlaying) {// 执行播放
                                isPlaying = true;
                                synchronized (VideoWallpaperEngine.this) {
                                    if (player != null) player.startVideo();
                                }
                            }
                            Intent stateReply = new Intent();
                            stateReply.setAction("xk.core.news");
                            stateReply.putExtra("类型", "播放状态返回");
                            stateReply.putExtra("播放中", isPlaying);
                            sendBroadcast(stateReply);
                            if (!isLowTrait) {
                                boolean magnetEnabled = service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).getBoolean("磁力定位辅助", true);
                                engineLayer.renderer.beginAdjust();
                                positionController = new Joystick(engineLayer, screenWidth, screenHeight, videoWidth, videoHeight, new Joystick.MoveCallback() {
                                    @Override
                                    public void onMove(float x, float y, float scale) {
                                        offsetX = x;
                                        offsetY = y;
                                        VideoWallpaperEngine.this.scale = scale;
                                        engineLayer.renderer.setOffset(x, y);
                                        engineLayer.renderer.setScale(VideoWallpaperEngine.this.scale);
                                    }
                                });
                                positionController.setEnabled(magnetEnabled);
                                positionController.start();
                                isPositioning = true;
                                Intent adjustReply = new Intent();
                                adjustReply.setAction("xk.core.news");
                                adjustReply.putExtra("类型", "开始位置调整收到");
                                adjustReply.putExtra("磁力定位辅助", magnetEnabled);
                                sendBroadcast(adjustReply);
                            }
                            break;
                        }
                        case "磁力定位辅助变更": {
                            boolean state = i.getBooleanExtra("磁力定位辅助", true);
                            positionController.setEnabled(state);
                            service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit().putBoolean("磁力定位辅助", i.getBooleanExtra("磁力定位辅助", true)).apply();
                            break;
                        }
                        case "结束位置调整": {
                            if (!isLowTrait) {
                                if (engineLayer != null) {
                                    service.getSharedPreferences(currentPath.replace("/", "+") + "+" + screenRatio, Context.MODE_MULTI_PROCESS).edit()
                                            .putFloat("x", offsetX)
                                            .putFloat("y", offsetY)
                                            .putFloat("scale", scale)
                                            .apply();
                                }
                                isPositioning = false;
                                engineLayer.renderer.endAdjust();
                                positionController.stop();
                                Intent adjustReply = new Intent();
                                adjustReply.setAction("xk.core.news");
                                adjustReply.putExtra("类型", "结束位置调整收到");
                                sendBroadcast(adjustReply);
                            }
                            break;
                        }
                        case "位置调整中": {
                            if (!isLowTrait) {
                                MotionEvent event = i.getParcelableExtra("event");
                                positionController.onTouchEvent(event);
                            }
                            break;
                        }
                        case "重置位置": {
                            if (!isLowTrait) {
                                positionController.reset();
                            }
                            break;
                        }
                        case "屏幕亮灭": {
                            if (i.getBooleanExtra("屏幕亮灭", true)) {
                                if (isVisible()) {
                                    scheduleVisibility(true);
                                }
                            } else {
                                scheduleVisibility(false);
                            }
                            break;
                        }
                        case "控制中心可见":
                            touchEnabled = true;
                            break;
                        case "控制中心不可见":
                            touchEnabled = false;
                            break;
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("xk.core.news");
            registerReceiver(commandReceiver, intentFilter);
        }

        @Override
        public void onDestroy() {
            unregisterReceiver(commandReceiver);
            if (screenReceiver != null) unregisterReceiver(screenReceiver);
            screenMonitor.stop();
            if (timer != null) timer.cancel();
            releasePlayer();
            super.onDestroy();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            if (isLowTrait) {
                if (xOffsetStep <= 0) {
                    if (!isPortrait) return;
                    isPortrait = false;
                    try {
                        Field lp = getLayoutField();
                        WindowManager.LayoutParams windowLp = (WindowManager.LayoutParams) lp.get(VideoWallpaperEngine.this);
                        windowLp.gravity = Gravity.CENTER;
                        applySurfaceSize();
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (isPortrait) return;
                    isPortrait = true;
                    try {
                        Field lp = getLayoutField();
                        WindowManager.LayoutParams windowLp = (WindowManager.LayoutParams) lp.get(VideoWallpaperEngine.this);
                        windowLp.gravity = Gravity.TOP | Gravity.START;
                        applySurfaceSize();
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onTouchEvent(MotionEvent evt) {
            super.onTouchEvent(evt);
            if (!touchEnabled) {
                if (touchMode == 0) {
                    gestureDetector.onTouchEvent(evt);
                } else if (touchMode == 1 || touchMode == 2) {
                    scaleDetector.onTouchEvent(evt);
                }
            }
            if (!isLowTrait) {
                if (isPositioning) {
                    if (!isLocked) {
                        positionController.onTouchEvent(evt);
                    }
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            scheduleVisibility(visible);
        }

        void showToast(final String content, final int duration) {
            try {
                Toast.makeText(service, content, duration).show();
            } catch (Exception e) {
                try {
                    if (Looper.getMainLooper() == null) Looper.prepare();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(service, content, duration).show();
                        }
                    });
                } catch (Exception e2) {
                }
            }
        }

        synchronized void onInvisibleAction() {
            Log.d("xkxk", "不可见操作");
            if (isPlaying) {
                if (playerState == 1) {
                    releasePlayer();
                } else if (player != null) {
                    player.stop();
                    isRefreshing = true;
                    if (playMode.equals("yycsjsjsjsj")) return;
                    if ((playMode.equals("order_play") || playMode.equals("random_play")) && playlist.size() > 1) {
                        nextTrack();
                        startPlayer();
                        player.rewind();
                    } else if (loopPlayback || !loopEnabled) {
                        startPlayer();
                        player.rewind();
                    }
                    if (!isLowTrait && startAnimation) {
                        engineLayer.renderer.resetAnimation();
                    }
                    isRefreshing = false;
                }
            }
        }

        synchronized void releasePlayer() {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                }
                player.setSurface(null);
                player.resetCodecs();
                player.release();
                player = null;
                if (videoSurface != null) {
                    videoSurface.release();
                    videoSurface = null;
                }
            }
        }

        boolean isPortrait = true;

        void applySurfaceSize() {
            if (screenHeight != 0 && videoWidth != 0 && screenWidth != 0 && screenHeight != 0) {
                try {
                    Field lp = getLayoutField();
                    WindowManager.LayoutParams windowLp = (WindowManager.LayoutParams) lp.get(VideoWallpaperEngine.this);
                    if (!isPortrait) {
                        windowLp.gravity = Gravity.CENTER;
                    } else {
                        windowLp.gravity = Gravity.TOP | Gravity.START;
                    }
                    Method setFixedSize = getFixedSizeMethod();
                    setFixedSize.invoke(this, true);
                } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | NoSuchFieldException e) {
                    e.printStackTrace();
                }
                try {
                    surfaceHolder.setSizeFromLayout();
                    if (videoHeight * 1.0f / videoWidth < screenHeight * 1.0f / screenWidth) {
                        surfaceHolder.setFixedSize((videoWidth * screenHeight) / videoHeight, screenHeight);
                    } else {
                        surfaceHolder.setFixedSize(screenWidth, (videoHeight * screenWidth) / videoWidth);
                    }
                } catch (Exception e) {
                }
            }
        }

        synchronized void startPlayer() {
            playerState = 0;
            isPlaying = true;
            playStartTime = System.currentTimeMillis();
            releasePlayer();
            player = new VideoAudioPlayer();
            player.resetCodecs();
            if (!isLowTrait) {
                // No texture when the GL program could not be built; the player then decodes without a picture.
                videoSurface = engineLayer.renderer.surfaceTexture == null ? null : new Surface(engineLayer.renderer.surfaceTexture);
                player.setSurface(videoSurface);
            } else {
                player.setSurface(surfaceHolder.getSurface());
            }
            try {
                service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit().putBoolean("ischange", false).commit();
                SharedPreferences sp = this.service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
                if (!playMode.equals(sp.getString("uri", "null")) || !playListJson.equals(sp.getString("play_list", "null"))) {
                    playMode = sp.getString("uri", "null");
                    resolvePlaylistPath();
                }
                volume = sp.getInt("音量", 0);
                loopPlayback = sp.getBoolean("cx", false);
                startAnimation = sp.getBoolean("开启动画", false);
                brightness = sp.getFloat("亮度", 1f);
                singleBrightness = service.getSharedPreferences("单独亮度", Context.MODE_MULTI_PROCESS).getFloat(currentPath, 1f);
                loopEnabled = sp.getBoolean("循环播放", true);
                touchMode = sp.getInt("控制中心进入方式", 0);
                if (loopEnabled) player.setCompletionListener(new VideoAudioPlayer.PlayerCompletionListener() {
                    @Override
                    public void onCompletion() {
                        if (((PowerManager) service.getSystemService(POWER_SERVICE)).isInteractive() && isVisible()) {
                            player.seekTo(0);
                            player.startVideo();
                        } else {
                            player.seekTo(0);
                        }
                    }
                });
                player.setSourcePath(currentPath);
                player.setSpeed(3);
                player.setVolume(volume);
                player.setErrorListener(new VideoAudioPlayer.PlayerErrorListener() {
                    @Override
                    public void onError(int code, final String error) {
                        switch (code) {
                            case 0:
                            case 555:
                                // 亮屏且可见时重试一次
                                boolean isScreenOn = ((PowerManager) service.getSystemService(POWER_SERVICE)).isInteractive();
                                if (vibrateCount < 1 && isScreenOn && isVisible()) {
                                    vibrateCount++;
                                    startPlayer();
                                } else {
                                    if (code == 0) {
                                        showToast(error, Toast.LENGTH_LONG);
                                    }
                                    playerState = 1;
                                }
                                break;
                            case 1:
                            case -1:
                                showToast(error, Toast.LENGTH_LONG);
                                break;
                        }
                        Log.d("xkxk", "err:" + error);
                    }
                });
                if (player.prepareVideo()) {
                    videoHeight = player.getVideoHeight();
                    videoWidth = player.getVideoWidth();
                    if (!isLowTrait) {
                        applyScale();
                        engineLayer.renderer.setBrightness(singleBrightness * brightness);
                        engineLayer.renderer.setBackgroundColor(service.getSharedPreferences("背景颜色", Context.MODE_MULTI_PROCESS).getInt(currentPath, -15066586));
                        SharedPreferences positionPrefs = service.getSharedPreferences(currentPath.replace("/", "+") + "+" + screenRatio, Context.MODE_MULTI_PROCESS);
                        offsetX = positionPrefs.getFloat("x", -1);
                        offsetY = positionPrefs.getFloat("y", 0);
                        scale = positionPrefs.getFloat("scale", 1);
                        if (offsetX == -1) {
                            float defaultOffset = service.getSharedPreferences("壁纸偏移", Context.MODE_PRIVATE).getFloat(currentPath, 0);
                            offsetX = defaultOffset;
                            cropRatio = (screenHeight * videoWidth / videoHeight - screenWidth) * 1.0f / screenWidth;
                            if (defaultOffset > cropRatio || defaultOffset < -cropRatio) {
                                offsetX = 0;
                            } else {
                                offsetX = defaultOffset / (1.0f * videoHeight / videoWidth < 1.0f * screenHeight / screenWidth ? videoWidth * 1.0f * screenHeight / videoHeight / screenWidth : 1);
                            }
                        }
                        engineLayer.renderer.setOffset(offsetX, offsetY);
                        engineLayer.renderer.setScale(scale);
                    } else {
                        applySurfaceSize();
                    }
                    if (!isLowTrait && startAnimation) {
                        engineLayer.renderer.setAnimation(sp.getInt("缩放时长", 1000), sp.getInt("初始缩放", 125), sp.getInt("缩放X1", 24), sp.getInt("缩放Y1", 18), sp.getInt("缩放X2", 30), sp.getInt("缩放Y2", 100));
                    } else {
                        if (!isLowTrait) {
                            engineLayer.renderer.disableAnimation();
                        }
                    }
                    player.startVideo();
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
            }
            isFirstRun = false;
        }

        void applyScale() {
            if (videoWidth != 0 && videoHeight != 0 && screenWidth != 0 && screenHeight != 0 && engineLayer != null) {
                engineLayer.renderer.setViewScale(1f, 1f);
                if (videoHeight * 1.0f / videoWidth < screenHeight * 1.0f / screenWidth) {
                    engineLayer.renderer.setVideoScale(videoWidth * 1.0f * screenHeight / videoHeight / screenWidth, 1f);
                } else {
                    engineLayer.renderer.setVideoScale(1f, videoHeight * 1.0f * screenWidth / videoWidth / screenHeight);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (!isLowTrait) {
                screenWidth = width;
                screenHeight = height;
                screenRatio = screenHeight * 1000 / screenWidth;
                applyScale();
                SharedPreferences sp = service.getSharedPreferences(currentPath.replace("/", "+") + "+" + screenRatio, Context.MODE_MULTI_PROCESS);
                offsetX = sp.getFloat("x", -1);
                offsetY = sp.getFloat("y", 0);
                scale = sp.getFloat("scale", 1);
                if (offsetX == -1) {
                    float defaultOffset = service.getSharedPreferences("壁纸偏移", Context.MODE_PRIVATE).getFloat(currentPath, 0);
                    offsetX = defaultOffset;
                    cropRatio = (screenHeight * videoWidth / videoHeight - screenWidth) * 1.0f / screenWidth;
                    if (defaultOffset > cropRatio || defaultOffset < -cropRatio) {
                        offsetX = 0;
                    } else {
                        offsetX = defaultOffset / (1.0f * videoHeight / videoWidth < 1.0f * screenHeight / screenWidth ? videoWidth * 1.0f * screenHeight / videoHeight / screenWidth : 1);
                    }
                }
                if (engineLayer != null) engineLayer.renderer.setOffset(offsetX, offsetY);
                engineLayer.renderer.setScale(scale);
                engineLayer.renderer.endAdjust();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (isLowTrait) {
                surfaceHolder = holder;
                startPlayer();
            } else {
                holder.setSizeFromLayout();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            releasePlayer();
        }

        class ScreenSizeReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
                if (VideoWallpaperEngine.this.screenHeight != dm.heightPixels || VideoWallpaperEngine.this.screenWidth != dm.widthPixels) {
                    VideoWallpaperEngine.this.screenHeight = dm.heightPixels;
                    VideoWallpaperEngine.this.screenWidth = dm.widthPixels;
                    VideoWallpaperEngine.this.screenRatio = dm.heightPixels * 1000 / dm.widthPixels;
                    VideoWallpaperEngine.this.applySurfaceSize();
                }
            }
        }

    }

}
