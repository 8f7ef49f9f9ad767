/*
 * Stand-in for the native game engine (libfuse.so), which is not part of this project. It has the
 * native methods that Fuse, MyLazyTouch and FuseAudio declare, logs each call under the tag
 * FuseEngine through android.util.Log, and plays a tiny engine: it opens audio on create (which
 * fails when the package at the code path can't be read), quits when BACK is released, and mixes a
 * square wave while a key is held.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jobject g_audio;        /* the FuseAudio handed to FuseAudioUpdate */
static int g_audio_created;    /* AudioCreate was called on g_audio */
static volatile int g_frames;  /* frames drawn in this session */
static volatile int g_keys;    /* keys held */
static volatile int g_quit;    /* BACK released: the next draw quits */
static int g_phase;            /* position in the square wave */

static void say(JNIEnv *env, const char *fmt, ...)
{
    char text[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(text, sizeof text, fmt, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "FuseEngine");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static jmethodID audio_method(JNIEnv *env, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, g_audio);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return m;
}

JNIEXPORT jboolean JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnCreate(JNIEnv *env, jclass cls,
        jstring code_path, jstring store_path, jint width, jint height)
{
    const char *code = (*env)->GetStringUTFChars(env, code_path, NULL);
    const char *store = (*env)->GetStringUTFChars(env, store_path, NULL);

    /* an engine reads its data from the package at the code path, so without it creation fails */
    FILE *package = fopen(code, "rb");
    jboolean ok = package != NULL;
    g_frames = 0;
    g_keys = 0;
    g_quit = 0;
    if (ok) {
        fclose(package);
        if (g_audio) {
            (*env)->CallIntMethod(env, g_audio, audio_method(env, "AudioCreate", "(IIII)I"), 22050, 1, 16, 4096);
            g_audio_created = 1;
            (*env)->CallIntMethod(env, g_audio, audio_method(env, "AudioStart", "()I"));
        }
    }

    /* logged once the session is set up, so that a reader of the log can go on from here */
    say(env, ok ? "FuseOnCreate %s %s %d %d" : "FuseOnCreate %s %s %d %d failed: no package", code, store, width, height);
    (*env)->ReleaseStringUTFChars(env, store_path, store);
    (*env)->ReleaseStringUTFChars(env, code_path, code);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnDraw(JNIEnv *env, jclass cls)
{
    if (g_quit) {
        say(env, "FuseOnDraw %d", g_frames);
        return 2;
    }
    g_frames++;
    return 0;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnPause(JNIEnv *env, jclass cls)
{
    say(env, "FuseOnPause");
    if (g_audio_created)
        (*env)->CallVoidMethod(env, g_audio, audio_method(env, "AudioStop", "()V"));
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnResume(JNIEnv *env, jclass cls)
{
    say(env, "FuseOnResume");
    if (g_audio_created)
        (*env)->CallVoidMethod(env, g_audio, audio_method(env, "AudioPlay", "()V"));
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnResize(JNIEnv *env, jclass cls, jint width, jint height)
{
    say(env, "FuseOnResize %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnLeave(JNIEnv *env, jclass cls)
{
    say(env, "FuseOnLeave");
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnInput(JNIEnv *env, jclass cls, jint keycode, jint action)
{
    say(env, "FuseOnInput %d %d", keycode, action);
    if (action)
        g_keys++;
    else if (g_keys > 0)
        g_keys--;
    if (keycode == 4 && action == 0)
        g_quit = 1;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_Fuse_FuseOnEvent(JNIEnv *env, jclass cls,
        jint event, jint param1, jint param2, jint param3)
{
    say(env, "FuseOnEvent %d %d %d %d", event, param1, param2, param3);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MyLazyTouch_FuseOnTouch(JNIEnv *env, jclass cls,
        jint cmd, jint x, jint y, jint pointer_events)
{
    say(env, "FuseOnTouch %d %d %d %d", cmd, x, y, pointer_events);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseAudio_FuseAudioUpdate(JNIEnv *env, jclass cls, jobject audio)
{
    say(env, "FuseAudioUpdate");
    if (g_audio)
        (*env)->DeleteGlobalRef(env, g_audio);
    g_audio = (*env)->NewGlobalRef(env, audio);
    g_audio_created = 0;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseAudio_FuseAudioMix(JNIEnv *env, jclass cls, jobject buffer, jint frames)
{
    short *samples = (*env)->GetDirectBufferAddress(env, buffer);
    say(env, "FuseAudioMix %d", frames);
    for (int i = 0; i < frames; i++) {
        samples[i] = 0;
        if (g_keys > 0)
            samples[i] = (g_phase++ % 50) < 25 ? 8000 : -8000;
    }
}
