/*
 * Reports whether touch adjustment goes through the control center, by SDK level alone; the
 * context argument is not read.
 */
package yyc.xk.core.util;

import android.content.Context;
import android.os.Build;

public final class DeviceUtils {

    /**
     * From Android 10 on, the control center window takes the touches while the position is
     * adjusted and forwards them to the engine; before that, the engine gets them itself.
     */
    public static boolean isTouchAdjustSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
