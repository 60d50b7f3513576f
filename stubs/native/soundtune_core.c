/*
 * Stand-in for libsoundtune-core (the app's ASP native library, which cannot be had): only the
 * call the Java code makes, the library version. Not the real library.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_jp_selvedex_mle_soundtune_jni_AspCore__1getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "soundtune-core stand-in 1.0");
}
