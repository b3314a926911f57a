/*
 * Returns true at once below Android P; otherwise loads the jj-reflection library and returns its
 * native call's result.
 */
package com.soltara.reflection;

import android.os.Build;

public class JJReflection {

    /**
     * 解除限制
     */
    public static boolean unseal(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true;  //Android P以下无限制

        System.loadLibrary("jj-reflection");
        return unsealFromThread();
    }

    private static native boolean unsealFromThread();
}
