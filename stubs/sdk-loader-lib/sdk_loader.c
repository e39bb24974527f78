/*
 * Stands in for the SDK's native library "sdk-loader-lib" (LoaderSDK.tp411, LoaderSDK.xz12), which
 * is not in the repository. It holds no values of its own: xz12(n) returns the bytes (UTF-8) of the
 * Java system property "sdk.loader.<n>" and tp411() the property "sdk.loader.native"; an unset
 * property gives an empty value.
 */
#include <jni.h>
#include <stdio.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring empty = (*env)->NewStringUTF(env, "");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, name), empty);
}

JNIEXPORT jstring JNICALL
Java_uk_co_ixtetix_android_smartcard_sdk_LoaderSDK_tp411(JNIEnv *env, jclass cls) {
    return property(env, "sdk.loader.native");
}

JNIEXPORT jbyteArray JNICALL
Java_uk_co_ixtetix_android_smartcard_sdk_LoaderSDK_xz12(JNIEnv *env, jclass cls, jint n) {
    char name[32];
    snprintf(name, sizeof name, "sdk.loader.%d", (int) n);
    jstring value = property(env, name);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, value, getBytes,
            (*env)->NewStringUTF(env, "UTF-8"));
}
