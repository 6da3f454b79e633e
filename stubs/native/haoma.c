/*
 * Stand-in for the number SDK's native library HAOMA (outside code that cannot be had).
 * Only the natives that a job reaches: encrypt and decrypt of the search request and its answer.
 * The envelope is this stand-in's own: each byte XOR-ed with a 16-byte key and its position,
 * so the same call both encrypts and decrypts. The local number server (NumberServer) speaks it too.
 */
#include <jni.h>
#include <string.h>

static const char KEY[16] = "hmt-stand-in-key";

static jbyteArray transform(JNIEnv *env, jbyteArray bytes, jint size) {
    jsize len = (*env)->GetArrayLength(env, bytes);
    jbyteArray out = (*env)->NewByteArray(env, size);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    jbyte *in = (*env)->GetByteArrayElements(env, bytes, NULL);
    memset(buf, 0, size);
    memcpy(buf, in, len < size ? len : size);
    for (jint i = 0; i < size; i++) {
        buf[i] ^= KEY[i % 16] ^ (i & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_evrovan_hmt_sdk_lib_Encryption_encrypt(
        JNIEnv *env, jclass cls, jbyteArray bytes, jint size) {
    return transform(env, bytes, size);
}

JNIEXPORT jbyteArray JNICALL Java_com_evrovan_hmt_sdk_lib_Encryption_decrypt(
        JNIEnv *env, jclass cls, jbyteArray bytes, jint size) {
    return transform(env, bytes, size);
}
