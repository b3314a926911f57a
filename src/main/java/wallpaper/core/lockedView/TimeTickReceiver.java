package wallpaper.core.lockedView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onResume and unregistered in onPause.
 */
final class TimeTickReceiver extends BroadcastReceiver {
    private videoWallpaperLockedView activity;
    TimeTickReceiver(videoWallpaperLockedView activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            // Sent by the system at each minute change, and when the clock or time zone is set;
            // refreshes the clock.
            case Intent.ACTION_TIME_TICK:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
                activity.updateTime();
                break;
        }
    }
}
