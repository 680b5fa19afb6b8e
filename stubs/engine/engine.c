/*
 * Stand-in for the game's C++ engine: it receives the bridge's call_cpp_back events and prints
 * each as one line on stderr.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_wj_utils_WJUtils_native_1call_1cpp_1back(
        JNIEnv *env, jclass cls, jint result, jstring msg, jint code) {
    const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
    fprintf(stderr, "engine: event %d, result %d, message \"%s\"\n", code, result, text ? text : "");
    fflush(stderr);
    if (text) {
        (*env)->ReleaseStringUTFChars(env, msg, text);
    }
}
