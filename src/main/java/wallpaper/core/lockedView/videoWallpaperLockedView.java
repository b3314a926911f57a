/*
 * Shows a full-screen clock, date and shimmering hint above the keyguard, and unlocks by either an
 * upward swipe or a double tap, chosen by a shared setting. onCreate builds the views and the
 * unlock listeners, and onResume starts the clock receiver and shimmer that onPause stops.
 * onWindowFocusChanged records the laid-out positions and swipe distance that onTouchEvent and
 * updateSlide use to move and fade the text as the finger drags.
 */
package wallpaper.core.lockedView;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import gl.wallpaper.core.LockScreenManager;

public class videoWallpaperLockedView extends Activity {
    private BroadcastReceiver timeReceiver;

    private Shimmer shimmer;
    private ShimmerTextView hintText;

    private TextView timeText, dateText;
    private RelativeLayout mainLayout;

    /**
     * unlockDistance is the upward drag in pixels that unlocks, and the other three are resting
     * margins; all are set only in onWindowFocusChanged.
     */
    private int unlockDistance;
    private int timeTop, dateTop, hintBottomMargin;

    /**
     * Y of the last ACTION_DOWN, the origin for measuring each move.
     */
    private int touchStartY;
    private GestureDetector gestureDetector = null;
    private int lockedMode = 0; // 0: 上划解锁, 其他: 双击解锁

    /**
     * slide is the fraction of unlockDistance dragged and offset is the drag in pixels (zero or
     * negative). For slide 0.5 and offset -300, alpha is 255 - 127 = 128, the time and date move
     * up by 100 pixels, and the hint's bottom margin grows by 100. A slide above 1 gives a
     * negative alpha, which is clamped to 0.
     */
    private void updateSlide(float slide, int offset) {
        int alpha = 255 - (int) (255.0f * slide);
        int color = Color.argb(alpha < 0 ? 0 : alpha, 255, 255, 255);

        RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) this.timeText.getLayoutParams();
        timeParams.topMargin = this.timeTop + (offset / 3);
        this.timeText.setLayoutParams(timeParams);

        RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams) this.dateText.getLayoutParams();
        dateParams.topMargin = this.dateTop + (offset / 3);
        this.dateText.setLayoutParams(dateParams);

        RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) this.hintText.getLayoutParams();
        hintParams.bottomMargin = this.hintBottomMargin - (offset / 3);
        this.hintText.setLayoutParams(hintParams);

        this.timeText.setTextColor(color);
        this.dateText.setTextColor(color);
        this.hintText.setTextColor(color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏
        Window window = getWindow();
        // Lets this window appear over the keyguard instead of behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // 设置布局
        setContentView(R.layout.activity_wallpaper_locked_view);

        // 设置滑动解锁样式
        this.hintText = (ShimmerTextView) findViewById(R.id.scanIndicator);
        // MODE_MULTI_PROCESS makes the read pick up a value written by another process; the mode
        // is read once here, so a change applies from the next onCreate.
        this.lockedMode = getSharedPreferences("yyc", MODE_MULTI_PROCESS).getInt("lockedMode", 0);
        if (lockedMode == 0) this.hintText.setText("上划解锁");else this.hintText.setText("双击解锁");

        this.timeText = (TextView) findViewById(R.id.time);
        this.dateText = (TextView) findViewById(R.id.date);
        this.mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);

        // 双击解锁
        gestureDetector = new GestureDetector(this, new DoubleTapUnlockDetector(this));

        // 监听锁屏状态, 解锁时关闭界面
        new LockScreenManager(this).setLockStateListener(new UnlockDismissListener(this));
    }

    /**
     * Undoes what onResume set up, so both calls must stay paired: the receiver being removed is
     * the one registered in the latest onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.shimmer.cancel();
        unregisterReceiver(timeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the clock at once, since the next tick can be up to a minute away.
        updateTime();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        this.timeReceiver = new TimeTickReceiver(this);
        registerReceiver(this.timeReceiver, filter);

        this.shimmer = new Shimmer();
        this.shimmer.start(this.hintText);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (lockedMode == 0) {
            // 触摸屏幕时刻的横坐标
            float x = event.getX();
            // 触摸屏幕时刻的纵坐标
            int touchY = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.touchStartY = touchY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int offset = touchY - this.touchStartY;
                    // Downward drags are clamped to zero, so only upward movement fades or moves
                    // the text.
                    if (offset > 0) {
                        offset = 0;
                    }
                    // With a 2000-pixel-tall display, unlockDistance is 500; dragging up 250 gives
                    // slide 0.5, and dragging past 500 (offset below -500) unlocks and closes the
                    // view.
                    updateSlide(-(offset / (float) this.unlockDistance), offset);
                    if (offset < -this.unlockDistance) {
                        KeyguardManager keyguardManager = (KeyguardManager) getSystemService("keyguard");
                        if (!keyguardManager.isKeyguardSecure()) {
                            KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
                            keyguardLock.reenableKeyguard();
                            keyguardLock.disableKeyguard();
                        }
                        finish();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger before the threshold snaps the text back to its resting
                    // place and full opacity.
                    updateSlide(0, 0);
                    break;
            }

            return true;
        } else {
            // In double-tap mode, touches go only to the gesture detector, and the swipe handling
            // above is skipped.
            return this.gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService("window")).getDefaultDisplay().getRealMetrics(metrics);
        // The swipe needed to unlock is a quarter of the full display height, status and
        // navigation bars included.
        this.unlockDistance = metrics.heightPixels / 4;
        this.timeTop = this.timeText.getTop();
        this.dateTop = this.dateText.getTop();
        // Read here because positions are only valid after layout; the hint's margin is its
        // distance from the layout's bottom edge.
        this.hintBottomMargin = this.mainLayout.getHeight() - this.hintText.getBottom();
    }

    /**
     * 更新锁屏上时间
     */
    public final void updateTime() {
        Time time = new Time();
        time.setToNow();
        this.timeText.setText(String.format("%02d", time.hour) + ":" + String.format("%02d", time.minute));
        // Time.month counts from 0, so 1 is added; weekDay 0 is Sunday, and the time shows as
        // 24-hour HH:MM with zero padding.
        this.dateText.setText((time.month + 1) + "月" + time.monthDay + "日 " + (time.weekDay == 0 ? "星期日" : time.weekDay == 1 ? "星期一" : time.weekDay == 2 ? "星期二" : time.weekDay == 3 ? "星期三" : time.weekDay == 4 ? "星期四" : time.weekDay == 5 ? "星期五" : time.weekDay == 6 ? "星期六" : ""));
    }
}
