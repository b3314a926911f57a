/*
 * Robolectric tests that run the same scenarios against two lock screen activities, YYC and CORE,
 * each with its own view ids. show stores lockedMode in the "yyc" preferences before the activity
 * is built, then brings it up focused. broadcast and touch feed it system broadcasts and synthetic
 * touches. The tests check the hint text, the date and time formats, closing on USER_PRESENT, the
 * swipe threshold in mode 0 and the double tap in mode 1. isFinishing is the signal that the
 * screen unlocked.
 */
package yyc.xk.core.lockedView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.romainpiel.shimmer.ShimmerTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yyc.xk.core.AndroidHost;
import yyc.xk.core.R;

import static org.junit.Assert.*;

/** Both lock screens: this version's and wallpaper.core.lockedView's. */
@RunWith(RobolectricTestRunner.class)
public class LockedViewTest {
    /**
     * Both activities share a simple name, so CORE must be spelled with its package.
     */
    static final Class<videoWallpaperLockedView> YYC = videoWallpaperLockedView.class;
    static final Class<wallpaper.core.lockedView.videoWallpaperLockedView> CORE =
            wallpaper.core.lockedView.videoWallpaperLockedView.class;

    static Activity show(Class<? extends Activity> screen, int lockedMode) {
        AndroidHost.app().getSharedPreferences("yyc", Context.MODE_PRIVATE).edit()
                .putInt("lockedMode", lockedMode).commit();
        // setup() runs the activity through create, start, resume and visible; window focus is
        // then delivered as a shown lock screen would get it.
        return Robolectric.buildActivity(screen).setup().windowFocusChanged(true).get();
    }

    /**
     * Idling after sending lets the receivers run on the main looper before the caller asserts.
     */
    static void broadcast(String action) {
        AndroidHost.app().sendBroadcast(new Intent(action));
        AndroidHost.idle();
    }

    /**
     * The down time is always 0 and x is fixed at 200; only the event time and y vary.
     */
    static void touch(Activity a, int action, long time, float y) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 200, y, 0));
    }

    @Test
    public void yycLockScreenShowsTimeAndClosesOnUnlock() {
        showsTimeAndClosesOnUnlock(YYC, R.id.vwl_time, R.id.vwl_date, R.id.vwl_TextView1);
    }

    @Test
    public void coreLockScreenShowsTimeAndClosesOnUnlock() {
        showsTimeAndClosesOnUnlock(CORE, R.id.time, R.id.date, R.id.scanIndicator);
    }

    void showsTimeAndClosesOnUnlock(Class<? extends Activity> screen, int timeId, int dateId, int hintId) {
        Activity a = show(screen, 0);
        TextView time = a.findViewById(timeId), date = a.findViewById(dateId);
        ShimmerTextView hint = a.findViewById(hintId);
        assertEquals("上划解锁", hint.getText().toString());
        // The shimmer swept across the hint (Robolectric ends endless animators after two rounds).
        assertTrue(hint.getWidth() > 0);
        // A gradient X equal to the hint's width means the sweep ended at the far edge.
        assertEquals(hint.getWidth(), hint.getGradientX(), 0f);
        // The month and day take one or two digits, followed by one of the seven weekday
        // characters.
        assertTrue(date.getText().toString().matches("\\d{1,2}月\\d{1,2}日 星期[日一二三四五六]"));
        // Blanking the time first shows that the TIME_TICK refresh is what fills it, in two-digit
        // hour:minute form.
        time.setText("");
        broadcast(Intent.ACTION_TIME_TICK);
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));

        // Screen off alone keeps the screen open; only USER_PRESENT closes it.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(a.isFinishing());
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(a.isFinishing());
    }

    @Test
    public void swipeUnlocksOnlyPastAQuarterOfTheScreen() {
        swipe(YYC, R.id.vwl_time);
        swipe(CORE, R.id.time);
    }

    void swipe(Class<? extends Activity> screen, int timeId) {
        Activity a = show(screen, 0);
        TextView time = a.findViewById(timeId);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) a.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        // range is a quarter of the real screen height, and the swipe starts 10 px above the
        // bottom edge.
        int range = dm.heightPixels / 4, y = dm.heightPixels - 10;

        touch(a, MotionEvent.ACTION_DOWN, 0, y);
        // Half the threshold partly fades the time text, leaving its alpha strictly between 0 and
        // 255.
        touch(a, MotionEvent.ACTION_MOVE, 10, y - range / 2);
        int faded = Color.alpha(time.getCurrentTextColor());
        assertTrue(faded > 0 && faded < 255);
        // Releasing short of the threshold restores full opacity and does not unlock.
        touch(a, MotionEvent.ACTION_UP, 20, y - range / 2);
        assertEquals(255, Color.alpha(time.getCurrentTextColor()));
        assertFalse(a.isFinishing());

        touch(a, MotionEvent.ACTION_DOWN, 30, y);
        // Moving one pixel past range unlocks on the MOVE itself, with no UP needed.
        touch(a, MotionEvent.ACTION_MOVE, 40, y - range - 1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void doubleTapUnlocksInMode1() {
        doubleTap(YYC, R.id.vwl_TextView1);
        doubleTap(CORE, R.id.scanIndicator);
    }

    void doubleTap(Class<? extends Activity> screen, int hintId) {
        Activity a = show(screen, 1);
        assertEquals("双击解锁", ((TextView) a.findViewById(hintId)).getText().toString());
        // A swipe does nothing in this mode, nor does one tap.
        touch(a, MotionEvent.ACTION_DOWN, 0, 400);
        touch(a, MotionEvent.ACTION_MOVE, 10, 10);
        touch(a, MotionEvent.ACTION_UP, 20, 10);
        // This tap starts 980 ms after the swipe's UP, so it is not paired with it. The next DOWN
        // at 1150 comes 100 ms after this UP, and that second tap unlocks.
        touch(a, MotionEvent.ACTION_DOWN, 1000, 200);
        touch(a, MotionEvent.ACTION_UP, 1050, 200);
        assertFalse(a.isFinishing());
        touch(a, MotionEvent.ACTION_DOWN, 1150, 200);
        assertTrue(a.isFinishing());
    }
}
