/*
 * Stand-in for the game's native library "engine" (libengine.so), which Binder loads and whose
 * functions hand out strings kept out of the Java/Kotlin sources. The real values are not
 * rebuilt: every function returns an empty string.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_veldenix_connect4fourinarowfourinaline_android_utils_Binder_broadcastAccount(JNIEnv *env, jobject thiz) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_veldenix_connect4fourinarowfourinaline_android_utils_Binder_broadcastContainer(JNIEnv *env, jobject thiz) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_veldenix_connect4fourinarowfourinaline_android_utils_Binder_broadcastImage(JNIEnv *env, jobject thiz) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_veldenix_connect4fourinarowfourinaline_android_utils_Binder_broadcastVideo(JNIEnv *env, jobject thiz) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_veldenix_connect4fourinarowfourinaline_android_utils_Binder_unity(JNIEnv *env, jobject thiz) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_veldenix_connect4fourinarowfourinaline_android_utils_Binder_artsCreator(JNIEnv *env, jobject thiz) {
    return empty(env);
}
