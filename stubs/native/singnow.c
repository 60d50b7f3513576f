/*
 * Stand-in for libPMGJni (the PMG audio engine's native library, which cannot be had): the Sing
 * Now (guide voice) calls. Not the real engine. The stand-in has no guide voice, so it reports
 * Sing Now as not supported; the calls still keep the settings and the SA data they are given.
 */
#include "pmgjni_stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SINGNOW_ERR 601
#define SA_OFFSET_NOT_SET (-1000000)

static struct {
    int opened;
    int enabled;
    int emphasise;
    float guide_balance;
    int guide_mode[2];
    int sa_loaded[2];
    int sa_offset[2];
    int sa_size[2];
} g_singnow = {0, 0, 0, 1.0f};

JNIEXPORT jboolean JNICALL JNIFN(isSingNowSupported)(JNIEnv *env, jobject thiz) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL JNIFN(getTTSVersion)(JNIEnv *env, jobject thiz) {
    LOCK();
    int opened = g_singnow.opened;
    UNLOCK();
    return (*env)->NewStringUTF(env, opened ? "TTS stand-in 1.0" : "");
}

JNIEXPORT jint JNICALL JNIFN(saOpen)(JNIEnv *env, jobject thiz, jstring tempDir) {
    if (tempDir == NULL) {
        return SINGNOW_ERR;
    }
    LOCK();
    g_singnow.opened = 1;
    UNLOCK();
    return PMG_SINGNOW_NO_ERR;
}

JNIEXPORT jint JNICALL JNIFN(saOpenDirect)(JNIEnv *env, jobject thiz, jstring databasePath, jstring dbFile, jstring address,
                                          jobject preferences, jobject asset, jobject assetMd5) {
    if (databasePath == NULL || dbFile == NULL) {
        return SINGNOW_ERR;
    }
    LOCK();
    g_singnow.opened = 1;
    UNLOCK();
    return PMG_SINGNOW_NO_ERR;
}

JNIEXPORT jint JNICALL JNIFN(saChangeGuideVoice)(JNIEnv *env, jobject thiz, jstring language, jstring appVersion,
                                                jstring timeStamp, jobject dic1, jobject dic2, jobject dic3) {
    LOCK();
    int opened = g_singnow.opened;
    UNLOCK();
    return (opened && language != NULL) ? PMG_SINGNOW_NO_ERR : SINGNOW_ERR;
}

JNIEXPORT jint JNICALL JNIFN(saClose)(JNIEnv *env, jobject thiz) {
    LOCK();
    g_singnow.opened = 0;
    g_singnow.enabled = 0;
    UNLOCK();
    return PMG_SINGNOW_NO_ERR;
}

static jint when_opened(int *field, int value) {
    LOCK();
    int opened = g_singnow.opened;
    if (opened) {
        *field = value;
    }
    UNLOCK();
    return opened ? PMG_SINGNOW_NO_ERR : SINGNOW_ERR;
}

JNIEXPORT jint JNICALL JNIFN(singNowUse)(JNIEnv *env, jobject thiz) {
    return when_opened(&g_singnow.enabled, 1);
}

JNIEXPORT jint JNICALL JNIFN(singNowCancel)(JNIEnv *env, jobject thiz) {
    return when_opened(&g_singnow.enabled, 0);
}

JNIEXPORT jint JNICALL JNIFN(emphasiseOn)(JNIEnv *env, jobject thiz) {
    return when_opened(&g_singnow.emphasise, 1);
}

JNIEXPORT jint JNICALL JNIFN(emphasiseOff)(JNIEnv *env, jobject thiz) {
    return when_opened(&g_singnow.emphasise, 0);
}

/* The balance of guide voice and music, 0 to 1. */
JNIEXPORT jint JNICALL JNIFN(setGuideBalance)(JNIEnv *env, jobject thiz, jfloat balance) {
    if (balance < 0.0f || balance > 1.0f) {
        return SINGNOW_ERR;
    }
    LOCK();
    int opened = g_singnow.opened;
    if (opened) {
        g_singnow.guide_balance = balance;
    }
    UNLOCK();
    return opened ? PMG_SINGNOW_NO_ERR : SINGNOW_ERR;
}

JNIEXPORT jfloat JNICALL JNIFN(getGuideBalance)(JNIEnv *env, jobject thiz) {
    LOCK();
    float balance = g_singnow.guide_balance;
    UNLOCK();
    return balance;
}

JNIEXPORT jint JNICALL JNIFN(setGuideMode)(JNIEnv *env, jobject thiz, jint player, jint mode) {
    if (player < 0 || player > 1 || mode < 0) {
        return SINGNOW_ERR;
    }
    return when_opened(&g_singnow.guide_mode[player], mode);
}

JNIEXPORT jint JNICALL JNIFN(loadSADataBinDirect)(JNIEnv *env, jobject thiz, jobject buffer, jint guideMode, jint offset, jint player) {
    buf_t b;
    if (player < 0 || player > 1 || !buf_get(env, buffer, &b)) {
        return SINGNOW_ERR;
    }
    LOCK();
    g_singnow.sa_loaded[player] = 1;
    g_singnow.sa_offset[player] = offset;
    g_singnow.sa_size[player] = b.length;
    g_singnow.guide_mode[player] = guideMode;
    UNLOCK();
    buf_release(env, &b, 0);
    return PMG_SINGNOW_NO_ERR;
}

JNIEXPORT jint JNICALL JNIFN(clearSAData)(JNIEnv *env, jobject thiz, jint player) {
    if (player < 0 || player > 1) {
        return SINGNOW_ERR;
    }
    LOCK();
    g_singnow.sa_loaded[player] = 0;
    g_singnow.sa_size[player] = 0;
    UNLOCK();
    return PMG_SINGNOW_NO_ERR;
}

/* Working out the offset needs the guide voice engine: the stand-in answers "not set". */
JNIEXPORT jint JNICALL JNIFN(calcSADataOffset)(JNIEnv *env, jobject thiz, jobject data, jstring path, jstring mimeType) {
    return SA_OFFSET_NOT_SET;
}
