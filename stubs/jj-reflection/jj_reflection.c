/*
 * Stand-in for the native library "jj-reflection" that com.soltara.reflection.JJReflection loads.
 * On a device it lifts the runtime's hidden-API limits for the calling thread. Robolectric's JVM
 * has no such limits, so there is nothing to lift and the call reports success.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_soltara_reflection_JJReflection_unsealFromThread(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return JNI_TRUE;
}
