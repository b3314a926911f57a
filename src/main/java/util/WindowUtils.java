/*
 * Copies the given display cutout mode into the window layout parameters.
 */
package util;

import android.view.WindowManager;

public final class WindowUtils {
    public static void applyCutoutMode(WindowManager.LayoutParams layoutParams, int cutoutMode) {
        layoutParams.layoutInDisplayCutoutMode=cutoutMode;
    }
}
