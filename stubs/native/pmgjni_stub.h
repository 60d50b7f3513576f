/*
 * Stand-in for libPMGJni (the PMG audio engine's native library, which cannot be had): shared
 * declarations of the stand-in's C files. Not the real engine.
 */
#ifndef PMGJNI_STUB_H
#define PMGJNI_STUB_H

#include <jni.h>
#include <pthread.h>

#define JNIFN(name) Java_jp_selvedex_mle_pmg_jni_PMGJni_##name

/* One lock for all the engine state; never held while calling into Java. */
extern pthread_mutex_t g_lock;
#define LOCK() pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

/* Result codes the Java side compares with. */
#define PMG_PLY_NO_ERR 100
#define PMG_PLY_ERR 101
#define PMG_PLY_TIME_OUT 103
#define PMG_SINGNOW_NO_ERR 600
#define PMG_CONVERT_NO_ERR 600
#define PMG_PLAYLIST_NO_ERR 700
#define PMG_PLAYLIST_ERR 701

/* Output format of the engine. */
#define OUT_RATE 44100
#define OUT_CHANNELS 2

/* Bytes of a ByteBuffer: direct buffers are used in place, heap buffers through their array. */
typedef struct {
    jbyte *data;
    jint length;      /* limit of the buffer */
    jint capacity;
    jbyteArray array; /* set for a heap buffer; released by buf_release */
    jint offset;
} buf_t;

int buf_get(JNIEnv *env, jobject buffer, buf_t *out);
void buf_release(JNIEnv *env, buf_t *b, int write_back);

/* Feature data of an analyzed music (see analyze.c). */
#define FEATURE_SIZE 64
typedef struct {
    float bpm;
    float rms_db;
    float peak_db;
    float balance_db;
    float min_db;
    int frames;
} features_t;
int features_read(const unsigned char *data, int len, features_t *f);
void features_write(unsigned char *data, const features_t *f);

/* Samples of the last block played (interleaved stereo), for the spectrum analyzer. */
#define LAST_BLOCK_SAMPLES 2048
extern short g_last_block[LAST_BLOCK_SAMPLES];
extern int g_last_block_len;

#endif
