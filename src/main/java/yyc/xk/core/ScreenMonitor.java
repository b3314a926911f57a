/*
 * Reports screen-on, screen-off and unlock to a listener. start stores the listener, registers a
 * receiver for those three broadcasts, and at once reports the current screen state from
 * PowerManager, so the listener learns it without waiting for a change. stop unregisters the
 * receiver and must follow start.
 */
package yyc.xk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public class ScreenMonitor {
    private ScreenListener listener;
    private ScreenReceiver receiver;
    private Context context;


    public ScreenMonitor(Context context) {
        this.context = context;
        receiver = new ScreenReceiver();
    }


    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }


    private void dispatchScreenState() {
        PowerManager pm = (PowerManager) context
                .getSystemService(context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            if (listener != null) {
                listener.onScreenOn();
            }
        } else {
            if (listener != null) {
                listener.onScreenOff();
            }
        }
    }


    public void start(ScreenListener listener) {
        this.listener = listener;
        registerReceiver();
        // Registration comes first, so a change that happens during this check still arrives as a
        // broadcast.
        dispatchScreenState();
    }


    public void stop() {
        // Throws IllegalArgumentException if start never registered the receiver.
        context.unregisterReceiver(receiver);
    }


    private class ScreenReceiver extends BroadcastReceiver {

        private String action = null;


        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // Only the three filtered actions arrive here, and each maps to one listener method.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                listener.onUserPresent();
            }
        }
    }


    public interface ScreenListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
