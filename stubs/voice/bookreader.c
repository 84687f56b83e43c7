/*
 * Stand-in for the built-in voice engine's native library "bookreader" (NativeEngine.java), which
 * can't be had. It speaks no words: each character of the text becomes `ms` milliseconds of 16-bit
 * mono PCM at 22050 Hz, a soft triangle tone for letters and digits and silence for the rest, so
 * the sound's length follows the text. The voice file (assets voice-irina/Irina.abs) holds the
 * tone's base frequency and the milliseconds per character as "tone <Hz> ms <ms>"; the voice root
 * and stress dictionary folder are not used. Built by build/android.sh into libbookreader.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define RATE 22050
#define BLOCK 2205

typedef struct { int tone, ms; volatile int cancelled; } Voice;

JNIEXPORT jlong JNICALL Java_ru_fenrira_speech_NativeEngine_nCreate(JNIEnv *env, jclass cls, jstring voicePath, jstring voiceRoot, jstring stressDir) {
    const char *path = (*env)->GetStringUTFChars(env, voicePath, NULL);
    FILE *file = fopen(path, "r");
    Voice *voice = calloc(1, sizeof(Voice));
    int read = file ? fscanf(file, " tone %d ms %d", &voice->tone, &voice->ms) : 0;
    if (file) fclose(file);
    (*env)->ReleaseStringUTFChars(env, voicePath, path);
    if (read != 2 || voice->tone <= 0 || voice->ms <= 0) {
        free(voice);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "voice file unreadable");
        return 0;
    }
    return (jlong) (intptr_t) voice;
}

/* Returns 1 when the whole text was delivered, 0 when cancelled or the sink answered false, -1 on
 * a bad handle or a Java exception in the sink. */
JNIEXPORT jint JNICALL Java_ru_fenrira_speech_NativeEngine_nSpeak(JNIEnv *env, jclass cls, jlong handle, jbyteArray utf8, jint rate, jobject sink) {
    Voice *voice = (Voice *) (intptr_t) handle;
    if (!voice) return -1;
    voice->cancelled = 0;
    jsize size = (*env)->GetArrayLength(env, utf8);
    jbyte *bytes = (*env)->GetByteArrayElements(env, utf8, NULL);
    int *codes = malloc(sizeof(int) * (size + 1)), count = 0;
    for (jsize i = 0; i < size; i++) {
        unsigned char b = (unsigned char) bytes[i];
        if ((b & 0xC0) == 0x80 && count) codes[count - 1] = (codes[count - 1] << 6) | (b & 0x3F);
        else codes[count++] = b < 0x80 ? b : b & (b < 0xE0 ? 0x1F : b < 0xF0 ? 0x0F : 0x07);
    }
    (*env)->ReleaseByteArrayElements(env, utf8, bytes, JNI_ABORT);
    jmethodID onPcm = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sink), "onPcm", "([S)Z");
    jshortArray array = (*env)->NewShortArray(env, BLOCK);
    long per = (long) RATE * voice->ms / 1000, total = per * count, done = 0;
    double phase = 0;
    jshort pcm[BLOCK];
    int result = onPcm && array ? 1 : -1;
    while (result == 1 && done < total) {
        int n = total - done < BLOCK ? (int) (total - done) : BLOCK;
        for (int i = 0; i < n; i++, done++) {
            int code = codes[done / per];
            int voiced = code >= 0x80 ? code > 0xBF && code < 0x2000 : (code >= '0' && code <= '9') || ((code | 0x20) >= 'a' && (code | 0x20) <= 'z');
            // A rise and fall over each character keeps the tones apart.
            double at = (double) (done % per) / per, envelope = at < 0.5 ? at * 2 : (1 - at) * 2;
            phase += (double) (voice->tone + code % 7 * 15) / RATE;
            phase -= (int) phase;
            pcm[i] = voiced ? (jshort) ((phase < 0.5 ? phase * 4 - 1 : 3 - phase * 4) * 8000 * envelope) : 0;
        }
        jshortArray out = array;
        if (n < BLOCK) out = (*env)->NewShortArray(env, n);
        (*env)->SetShortArrayRegion(env, out, 0, n, pcm);
        jboolean more = (*env)->CallBooleanMethod(env, sink, onPcm, out);
        if (out != array) (*env)->DeleteLocalRef(env, out);
        if ((*env)->ExceptionCheck(env)) result = -1;
        else if (!more || voice->cancelled) result = 0;
    }
    free(codes);
    return result;
}

JNIEXPORT void JNICALL Java_ru_fenrira_speech_NativeEngine_nCancel(JNIEnv *env, jclass cls, jlong handle) {
    ((Voice *) (intptr_t) handle)->cancelled = 1;
}

JNIEXPORT void JNICALL Java_ru_fenrira_speech_NativeEngine_nClose(JNIEnv *env, jclass cls, jlong handle) {
    free((Voice *) (intptr_t) handle);
}
