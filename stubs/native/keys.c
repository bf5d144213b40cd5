/*
 * Stand-in for the app's native library "keys" (its source is not part of this project).
 * The real library hides the push server key; this one holds no key: getApiKey() answers
 * an empty string, so MainService loads and its push-token check fails as it does offline.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_miverel_esafemepro_services_MainService_getApiKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}
