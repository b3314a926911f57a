/*
 * Closes the locked view when the lock state listener reports an unlock; lock events do nothing,
 * so the view stays up while the device is locked.
 */
package wallpaper.core.lockedView;

import gl.wallpaper.core.LockStateListener;

final class UnlockDismissListener implements LockStateListener{

    private videoWallpaperLockedView activity;

    UnlockDismissListener(videoWallpaperLockedView activity) {
        this.activity = activity;
    }

    @Override
    public final void onLock() {}

    @Override
    public final void onUnlock() {
        activity.finish();
    }
}
