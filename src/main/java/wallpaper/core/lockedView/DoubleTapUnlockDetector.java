/*
 * Turns a double tap on the locked view into an unlock: when the keyguard has no secure PIN,
 * pattern or password, it is disabled, and the activity is then closed in every case.
 */
package wallpaper.core.lockedView;

import android.app.KeyguardManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class DoubleTapUnlockDetector extends GestureDetector.SimpleOnGestureListener {

    private videoWallpaperLockedView activity;

    DoubleTapUnlockDetector(videoWallpaperLockedView activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService("keyguard");
        // A secure keyguard is left alone; for a non-secure one, re-enabling this named lock
        // before disabling it makes the disable take effect.
        if (!keyguardManager.isKeyguardSecure()) {
            KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
            keyguardLock.reenableKeyguard();
            keyguardLock.disableKeyguard();
        }

        activity.finish();

        return super.onDoubleTap(e);
    }
}
