/*
 * Stand-in for the app's native AMR-NB codec library "amr-codec": the JNI functions of
 * com.symera.tiemu.utils.AmrDecoder and AmrEncoder (the voice recorder), handed on to Debian's
 * libopencore-amrnb. One decoder and one encoder at a time, 12.2 kbit/s frames of 32 bytes to
 * 160 samples of 8 kHz PCM.
 */
#include <jni.h>
#include <opencore-amrnb/interf_dec.h>
#include <opencore-amrnb/interf_enc.h>

static void *decoder;
static void *encoder;

JNIEXPORT void JNICALL Java_com_symera_tiemu_utils_AmrDecoder_init(JNIEnv *env, jobject self)
{
    if (decoder == NULL)
        decoder = Decoder_Interface_init();
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_utils_AmrDecoder_exit(JNIEnv *env, jobject self)
{
    if (decoder != NULL)
        Decoder_Interface_exit(decoder);
    decoder = NULL;
}

JNIEXPORT jint JNICALL Java_com_symera_tiemu_utils_AmrDecoder_decode(JNIEnv *env, jobject self, jbyteArray raw, jshortArray pcm)
{
    if (decoder == NULL || (*env)->GetArrayLength(env, pcm) < 160)
        return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, raw, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    Decoder_Interface_Decode(decoder, (const unsigned char *) in, out, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    (*env)->ReleaseByteArrayElements(env, raw, in, JNI_ABORT);
    return 160;
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_utils_AmrEncoder_init(JNIEnv *env, jobject self)
{
    if (encoder == NULL)
        encoder = Encoder_Interface_init(0);
}

JNIEXPORT void JNICALL Java_com_symera_tiemu_utils_AmrEncoder_exit(JNIEnv *env, jobject self)
{
    if (encoder != NULL)
        Encoder_Interface_exit(encoder);
    encoder = NULL;
}

/* 160 samples in, one 32-byte frame out; returns the frame's length. */
JNIEXPORT jint JNICALL Java_com_symera_tiemu_utils_AmrEncoder_encode(JNIEnv *env, jobject self, jshortArray pcm, jbyteArray amr)
{
    if (encoder == NULL || (*env)->GetArrayLength(env, pcm) < 160 || (*env)->GetArrayLength(env, amr) < 32)
        return -1;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, amr, NULL);
    int n = Encoder_Interface_Encode(encoder, MR122, in, (unsigned char *) out, 0);
    (*env)->ReleaseByteArrayElements(env, amr, out, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    return n;
}
