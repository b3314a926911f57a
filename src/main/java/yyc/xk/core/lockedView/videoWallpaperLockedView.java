/*
 * Shows a full-screen view over the lock screen with the current time and date, and unlocks either
 * by swiping up or by double-tapping, chosen by the stored "lockedMode" preference. onCreate reads
 * the mode, sets the matching hint, and builds a double-tap detector and a ScreenMonitor that
 * closes the activity once the user is present. onResume starts the clock receiver and the shimmer
 * animation, and onPause stops both. onWindowFocusChanged records the laid-out positions and the
 * drag threshold, which onTouchEvent and applySlideOffset use to move and fade the texts during a
 * swipe. Both unlock paths re-enable and then disable the keyguard before finishing.
 */
package yyc.xk.core.lockedView;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import yyc.xk.core.R;
import yyc.xk.core.ScreenMonitor;

public class videoWallpaperLockedView extends Activity
{
    ShimmerTextView hintView;
    Shimmer shimmer;
    TextView timeView;
    TextView dateView;
    RelativeLayout rootLayout;
    /**
     * Y of the latest ACTION_DOWN; the swipe distance in ACTION_MOVE is measured from it.
     */
    int startY;
    /**
     * A quarter of the real screen height, set in onWindowFocusChanged; a swipe farther than this
     * unlocks, and it divides dy to get the fade scale.
     */
    int dragRange;
    /**
     * Resting positions captured after layout, so applySlideOffset always offsets from them
     * instead of adding up changes from move to move.
     */
    int timeTop;
    int dateTop;
    int bottomOffset;
    GestureDetector gestureDetector = null;
    BroadcastReceiver timeReceiver;
    /**
     * 0 means swipe-up unlocking handled directly in onTouchEvent; any other value sends touches
     * to gestureDetector for double-tap unlocking.
     */
    int lockedMode = 0;
    ScreenMonitor sm;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Lets this window appear on top of the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The window draws its own bar backgrounds, and they are made transparent so the layout
        // shows behind the status and navigation bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        setContentView(R.layout.video_wallpaper_locked_view);
        hintView = findViewById(R.id.vwl_TextView1);
        // MODE_MULTI_PROCESS makes the preference file be reread, so a mode written by another
        // process is picked up.
        SharedPreferences sp = this.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
        lockedMode = sp.getInt("lockedMode", 0);
        if (lockedMode == 0)
        {
            hintView.setText("上划解锁");
        }
        else
        {
            hintView.setText("双击解锁");
        }
        timeView = findViewById(R.id.vwl_time);
        dateView = findViewById(R.id.vwl_date);
        rootLayout = findViewById(R.id.vwl_root);
        // Only consulted when lockedMode is not 0; swipe mode handles touches itself.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Same keyguard sequence as the swipe path: re-enable, then disable, then close
                // the view.
                KeyguardManager.KeyguardLock lock = km.newKeyguardLock("unLock");
                lock.reenableKeyguard();
                lock.disableKeyguard();
                finish();
                return super.onDoubleTap(e);
            }
        });

        // Stopped in onDestroy, so it lives as long as the activity.
        sm = new ScreenMonitor(this);
        sm.start(new ScreenMonitor.ScreenListener()
        {
            @Override
            public void onScreenOn()
            {

            }

            @Override
            public void onUserPresent()
            {
                // The keyguard was dismissed some other way, so this view is no longer needed.
                finish();
            }

            @Override
            public void onScreenOff()
            {

            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        sm.stop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Undoes what onResume started; each pause matches one resume, so the receiver is
        // registered exactly once when it is removed.
        shimmer.cancel();

        unregisterReceiver(timeReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refresh at once, because time ticks arrive only once a minute and none arrive while
        // paused.
        updateTime();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        // A new receiver on each resume replaces the one removed in onPause.
        timeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Each of the three registered actions refreshes the time and date.
                switch (action)
                {
                    case Intent.ACTION_TIME_TICK:
                    case Intent.ACTION_TIME_CHANGED:
                    case Intent.ACTION_TIMEZONE_CHANGED:
                    {
                        updateTime();
                        break;
                    }
                }

            }
        };
        registerReceiver(timeReceiver, filter);
        // A fresh Shimmer each time, because the previous one was cancelled in onPause.
        shimmer = new Shimmer();
        shimmer.start(hintView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Swipe mode consumes every event itself and never reaches gestureDetector.
        if (lockedMode == 0)
        {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    startY = y;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    // Only upward movement counts; downward dy is clamped to 0, so the texts never
                    // move below their resting place. With dragRange 480 (a 1920 px screen),
                    // moving 240 px up gives dy -240 and scale 0.5.
                    int dy = y - startY;
                    if (dy > 0)
                    {
                        dy = 0;
                    }
                    float scale = -((float) dy / (float) dragRange);
                    applySlideOffset(scale, dy);
                    // Moving farther up than dragRange, for example more than 480 px, unlocks at
                    // once during the move.
                    if (dy < -dragRange)
                    {
                        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                        KeyguardManager.KeyguardLock lock = km.newKeyguardLock("unLock");
                        lock.reenableKeyguard();
                        lock.disableKeyguard();
                        finish();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    // Releasing before the threshold snaps the texts back to their resting place
                    // at full opacity.
                    applySlideOffset(0, 0);
                    break;
                }
            }
            return true;
        }
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        // For example, a 1920 px tall display gives dragRange 480.
        dragRange = dm.heightPixels / 4;
        timeTop = timeView.getTop();
        dateTop = dateView.getTop();
        // The hint's gap to the bottom of the root, reused as its resting bottom margin.
        bottomOffset = rootLayout.getHeight() - hintView.getBottom();
    }

    public void updateTime()
    {
        Time now = new Time();
        now.setToNow();
        // Hours and minutes are zero-padded, so 9:05 shows as "09:05".
        timeView.setText(String.format("%02d", now.hour) + ":" + String.format("%02d", now.minute));
        // Time.month is 0-based, so 1 is added; weekDay 0..6 goes through getWeekdayText.
        dateView.setText((now.month + 1) + "月" + now.monthDay + "日 " + getWeekdayText(now.weekDay));
    }

    public void applySlideOffset(float scale, int dy)
    {
        // Text alpha falls from 255 at scale 0 to 0 at scale 1 and is clamped past that; scale 0.5
        // gives 255 - 127 = 128.
        int alpha = 255 - ((int) (scale * 255));
        if (alpha < 0)
        {
            alpha = 0;
        }
        int textColor = Color.argb(alpha, 255, 255, 255);

        // The shadow starts at 85 and fades five times faster, reaching 0 by scale 0.2; scale 0.1
        // gives 85 - 42 = 43.
        alpha = 85 - ((int) (scale * 85 * 5));
        if (alpha < 0)
        {
            alpha = 0;
        }
        int shadowColor = Color.argb(alpha, 0, 0, 0);

        RelativeLayout.LayoutParams rlp;

        rlp = (RelativeLayout.LayoutParams) timeView.getLayoutParams();
        // The texts move a third of the finger distance: dy -240 lifts the time and date by 80 px,
        // and the hint's bottom margin grows by 80 so it rises by the same amount.
        rlp.topMargin = timeTop + (dy / 3);
        timeView.setLayoutParams(rlp);

        rlp = (RelativeLayout.LayoutParams) dateView.getLayoutParams();
        rlp.topMargin = dateTop + (dy / 3);
        dateView.setLayoutParams(rlp);

        rlp = (RelativeLayout.LayoutParams) hintView.getLayoutParams();
        rlp.bottomMargin = bottomOffset - (dy / 3);
        hintView.setLayoutParams(rlp);

        timeView.setShadowLayer(3, 3, 3, shadowColor);
        dateView.setShadowLayer(3, 3, 3, shadowColor);

        timeView.setTextColor(textColor);
        dateView.setTextColor(textColor);
        hintView.setTextColor(textColor);
    }

    /**
     * Maps Time.weekDay 0 (Sunday) through 6 to a label; any other value yields an empty string.
     */
    public String getWeekdayText(int weekday)
    {
        switch (weekday)
        {
            case 0:
                return "星期日";
            case 1:
                return "星期一";
            case 2:
                return "星期二";
            case 3:
                return "星期三";
            case 4:
                return "星期四";
            case 5:
                return "星期五";
            case 6:
                return "星期六";
        }
        return "";
    }

}
