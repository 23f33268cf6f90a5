/*
 * Stand-in for the native key library libBDRC4_V1_1, which can't be had here.
 * It exports the one function that RC4 calls and returns a stand-in ASCII key,
 * so that the SDK and a test answering as the client share the same key.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_baidu_netdisk_sdk_RC4_convertToRC4Key(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return (*env)->NewStringUTF(env, "stand-in-rc4-key");
}
