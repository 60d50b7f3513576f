/*
 * Stand-in for libPMGJni (the PMG audio engine's native library, which cannot be had): the music
 * analysis, the start offsets and the smart shuffle. Not the real engine. The analysis works on
 * the 44100 Hz stereo PCM streamed to it: the level (RMS, peak, balance, quietest second) and the
 * tempo, found by autocorrelation of the onset strength of 512-frame blocks over 60 to 180 BPM.
 *
 * Feature data (FEATURE_SIZE bytes, little-endian): "PMGF", then as 32-bit floats the tempo, the
 * RMS level (dBFS), the peak (dBFS), the left/right balance (dB), the quietest second (dBFS),
 * then the frames analyzed (32-bit); the rest is 0. The work data of an analysis is "PMGW", the
 * same fields, then the onset strength of the blocks as floats, as many as fit.
 */
#include "pmgjni_stub.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK_FRAMES 512
#define SECOND_BLOCKS (OUT_RATE / BLOCK_FRAMES)
#define MIN_BPM 60.0f
#define MAX_BPM 180.0f

/* ------------------------------------------------------------------ feature data */

static void put32(unsigned char *p, unsigned int v) {
    p[0] = v & 0xff;
    p[1] = (v >> 8) & 0xff;
    p[2] = (v >> 16) & 0xff;
    p[3] = (v >> 24) & 0xff;
}

static unsigned int get32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24);
}

static void putf(unsigned char *p, float f) {
    unsigned int v;
    memcpy(&v, &f, 4);
    put32(p, v);
}

static float getf(const unsigned char *p) {
    unsigned int v = get32(p);
    float f;
    memcpy(&f, &v, 4);
    return f;
}

static void write_fields(unsigned char *data, const char *magic, const features_t *f) {
    memcpy(data, magic, 4);
    putf(data + 4, f->bpm);
    putf(data + 8, f->rms_db);
    putf(data + 12, f->peak_db);
    putf(data + 16, f->balance_db);
    putf(data + 20, f->min_db);
    put32(data + 24, (unsigned int) f->frames);
}

static int read_fields(const unsigned char *data, int len, const char *magic, features_t *f) {
    if (len < 28 || memcmp(data, magic, 4) != 0) {
        return 0;
    }
    f->bpm = getf(data + 4);
    f->rms_db = getf(data + 8);
    f->peak_db = getf(data + 12);
    f->balance_db = getf(data + 16);
    f->min_db = getf(data + 20);
    f->frames = (int) get32(data + 24);
    return 1;
}

void features_write(unsigned char *data, const features_t *f) {
    memset(data, 0, FEATURE_SIZE);
    write_fields(data, "PMGF", f);
}

int features_read(const unsigned char *data, int len, features_t *f) {
    return read_fields(data, len, "PMGF", f);
}

/* ------------------------------------------------------------------ streamed analysis */

static struct {
    int running;
    int cancelled;
    long frames;
    double energy[2];
    int peak;
    double block_energy;
    int block_frames;
    float *blocks;            /* energy of each block */
    int block_count;
    int block_capacity;
} g_analysis;

static void analysis_reset(void) {
    free(g_analysis.blocks);
    memset(&g_analysis, 0, sizeof(g_analysis));
}

JNIEXPORT jboolean JNICALL JNIFN(setStartAnalyze)(JNIEnv *env, jobject thiz, jlong position) {
    LOCK();
    analysis_reset();
    g_analysis.running = 1;
    UNLOCK();
    return JNI_TRUE;
}

/* samples is the count of 16-bit values in the buffer (interleaved stereo). */
JNIEXPORT jboolean JNICALL JNIFN(setTrackStream)(JNIEnv *env, jobject thiz, jint samples, jobject pcm) {
    short *data = pcm != NULL ? (short *) (*env)->GetDirectBufferAddress(env, pcm) : NULL;
    if (data == NULL || samples < 0 || (jlong) samples * 2 > (*env)->GetDirectBufferCapacity(env, pcm)) {
        return JNI_FALSE;
    }
    LOCK();
    if (!g_analysis.running || g_analysis.cancelled) {
        UNLOCK();
        return JNI_FALSE;
    }
    for (int n = 0; n + 1 < samples; n += 2) {
        int l = data[n], r = data[n + 1];
        g_analysis.energy[0] += (double) l * l;
        g_analysis.energy[1] += (double) r * r;
        int al = l < 0 ? -l : l, ar = r < 0 ? -r : r;
        if (al > g_analysis.peak) g_analysis.peak = al;
        if (ar > g_analysis.peak) g_analysis.peak = ar;
        g_analysis.block_energy += ((double) l * l + (double) r * r) / 2.0;
        g_analysis.frames++;
        if (++g_analysis.block_frames == BLOCK_FRAMES) {
            if (g_analysis.block_count == g_analysis.block_capacity) {
                g_analysis.block_capacity = g_analysis.block_capacity ? g_analysis.block_capacity * 2 : 4096;
                g_analysis.blocks = realloc(g_analysis.blocks, sizeof(float) * g_analysis.block_capacity);
            }
            g_analysis.blocks[g_analysis.block_count++] = (float) (g_analysis.block_energy / BLOCK_FRAMES);
            g_analysis.block_energy = 0.0;
            g_analysis.block_frames = 0;
        }
    }
    UNLOCK();
    return JNI_TRUE;
}

/* control gets the frames streamed. */
JNIEXPORT jboolean JNICALL JNIFN(endTrackStream)(JNIEnv *env, jobject thiz, jintArray control) {
    LOCK();
    int ok = g_analysis.running;
    g_analysis.running = 0;
    jint frames = (jint) g_analysis.frames;
    UNLOCK();
    if (control != NULL && (*env)->GetArrayLength(env, control) > 0) {
        (*env)->SetIntArrayRegion(env, control, 0, 1, &frames);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(cancelGetLocalAnalyzeData)(JNIEnv *env, jobject thiz) {
    LOCK();
    g_analysis.cancelled = 1;
    UNLOCK();
    return JNI_TRUE;
}

static float to_db(double meanSquare) {
    return (float) (10.0 * log10(meanSquare / (32768.0 * 32768.0) + 1e-12));
}

/* Onset strength: the rise of the log energy from one block to the next. */
static float onset(const float *blocks, int i) {
    if (i == 0) {
        return 0.0f;
    }
    float d = logf(blocks[i] + 1.0f) - logf(blocks[i - 1] + 1.0f);
    return d > 0.0f ? d : 0.0f;
}

static void analysis_features(features_t *f) {
    long frames = g_analysis.frames;
    f->frames = (int) frames;
    f->rms_db = to_db(frames > 0 ? (g_analysis.energy[0] + g_analysis.energy[1]) / 2.0 / frames : 0.0);
    f->peak_db = (float) (20.0 * log10(g_analysis.peak / 32768.0 + 1e-6));
    f->balance_db = frames > 0 ? (float) (10.0 * log10((g_analysis.energy[0] + 1.0) / (g_analysis.energy[1] + 1.0))) : 0.0f;
    float quietest = 0.0f;
    int seconds = g_analysis.block_count / SECOND_BLOCKS;
    for (int s = 0; s < seconds; s++) {
        double sum = 0.0;
        for (int i = 0; i < SECOND_BLOCKS; i++) {
            sum += g_analysis.blocks[s * SECOND_BLOCKS + i];
        }
        float level = to_db(sum / SECOND_BLOCKS);
        if (s == 0 || level < quietest) {
            quietest = level;
        }
    }
    f->min_db = seconds > 0 ? quietest : f->rms_db;
    float bestBpm = 0.0f;
    double bestScore = 0.0;
    float blocksPerMinute = 60.0f * OUT_RATE / BLOCK_FRAMES;
    int minLag = (int) (blocksPerMinute / MAX_BPM);
    int maxLag = (int) (blocksPerMinute / MIN_BPM) + 1;
    for (int lag = minLag; lag <= maxLag && lag < g_analysis.block_count; lag++) {
        double score = 0.0;
        for (int i = lag; i < g_analysis.block_count; i++) {
            score += onset(g_analysis.blocks, i) * onset(g_analysis.blocks, i - lag);
        }
        score /= (g_analysis.block_count - lag);
        /* Lags run from the fastest tempo; a slower one must score clearly better (not only
         * match, as every multiple of the beat does). */
        if (score > bestScore * 1.05) {
            bestScore = score;
            bestBpm = blocksPerMinute / lag;
        }
    }
    f->bpm = roundf(bestBpm * 10.0f) / 10.0f;
}

/* Fills the work data and the feature data from what was streamed; false when nothing was or on a cancel. */
JNIEXPORT jboolean JNICALL JNIFN(getLocalAnalyzeDataDirect)(JNIEnv *env, jobject thiz, jobject work, jobject features) {
    buf_t w, b;
    int haveWork = buf_get(env, work, &w);
    int haveFeatures = buf_get(env, features, &b);
    int ok = 0;
    LOCK();
    if (!g_analysis.cancelled && g_analysis.frames > 0 && haveWork && haveFeatures
            && w.capacity >= 28 && b.capacity >= FEATURE_SIZE) {
        features_t f;
        analysis_features(&f);
        features_write((unsigned char *) b.data, &f);
        memset(w.data, 0, w.capacity);
        write_fields((unsigned char *) w.data, "PMGW", &f);
        int room = (w.capacity - 28) / 4;
        for (int i = 0; i < g_analysis.block_count && i < room; i++) {
            putf((unsigned char *) w.data + 28 + i * 4, onset(g_analysis.blocks, i));
        }
        ok = 1;
    }
    analysis_reset();
    UNLOCK();
    buf_release(env, &w, 1);
    buf_release(env, &b, 1);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Feature data from the work data of an analysis. */
JNIEXPORT jboolean JNICALL JNIFN(formatAnalyze)(JNIEnv *env, jobject thiz, jobject work, jobject features) {
    buf_t w, b;
    int haveWork = buf_get(env, work, &w);
    int haveFeatures = buf_get(env, features, &b);
    int ok = 0;
    features_t f;
    if (haveWork && haveFeatures && b.capacity >= FEATURE_SIZE
            && read_fields((unsigned char *) w.data, w.length, "PMGW", &f)) {
        features_write((unsigned char *) b.data, &f);
        ok = 1;
    }
    buf_release(env, &w, 0);
    buf_release(env, &b, 1);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------ start offsets */

#define TARGET_RMS_DB (-14.0)
#define SOUND_THRESHOLD 328 /* -40 dBFS */

/* The gain that brings the PCM (interleaved stereo, up to the limit) to the target level. */
JNIEXPORT jboolean JNICALL JNIFN(getOffsetLevel)(JNIEnv *env, jobject thiz, jobject pcm, jdoubleArray out) {
    buf_t b;
    if (!buf_get(env, pcm, &b) || out == NULL) {
        buf_release(env, &b, 0);
        return JNI_FALSE;
    }
    short *samples = (short *) b.data;
    int count = b.length / 2;
    double energy = 0.0;
    for (int i = 0; i < count; i++) {
        energy += (double) samples[i] * samples[i];
    }
    buf_release(env, &b, 0);
    if (count == 0 || energy == 0.0) {
        return JNI_FALSE;
    }
    double rmsDb = 10.0 * log10(energy / count / (32768.0 * 32768.0));
    jdouble gain = pow(10.0, (TARGET_RMS_DB - rmsDb) / 20.0);
    (*env)->SetDoubleArrayRegion(env, out, 0, 1, &gain);
    return JNI_TRUE;
}

/* The first interleaved sample louder than -40 dBFS, at a frame boundary. */
JNIEXPORT jboolean JNICALL JNIFN(getOffsetSamplePoint)(JNIEnv *env, jobject thiz, jobject pcm, jintArray out) {
    buf_t b;
    if (!buf_get(env, pcm, &b) || out == NULL) {
        buf_release(env, &b, 0);
        return JNI_FALSE;
    }
    short *samples = (short *) b.data;
    int count = b.length / 2;
    jint point = -1;
    for (int i = 0; i < count; i++) {
        if (samples[i] > SOUND_THRESHOLD || samples[i] < -SOUND_THRESHOLD) {
            point = i - (i % 2);
            break;
        }
    }
    buf_release(env, &b, 0);
    if (point < 0) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, out, 0, 1, &point);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ smart shuffle */

/*
 * Orders the tracks so that each one follows the one nearest to it in tempo, starting from the
 * base track (or the first one). order[] gets the track positions in the new order, count[0]
 * their number. With artists, a track of another artist than the one before wins over a nearer
 * one of the same artist.
 */
static int shuffle_order(JNIEnv *env, jlongArray positions, jfloatArray tempos, jlong base, jobjectArray artists,
                         jlongArray order, jshortArray count) {
    if (positions == NULL || tempos == NULL || order == NULL || count == NULL) {
        return 0;
    }
    int n = (*env)->GetArrayLength(env, positions);
    if (n == 0 || (*env)->GetArrayLength(env, tempos) < n || (*env)->GetArrayLength(env, order) < n) {
        return 0;
    }
    jlong *pos = malloc(sizeof(jlong) * n);
    jfloat *tempo = malloc(sizeof(jfloat) * n);
    jlong *result = malloc(sizeof(jlong) * n);
    char *used = calloc(n, 1);
    (*env)->GetLongArrayRegion(env, positions, 0, n, pos);
    (*env)->GetFloatArrayRegion(env, tempos, 0, n, tempo);
    int current = 0;
    for (int i = 0; i < n; i++) {
        if (pos[i] == base) {
            current = i;
        }
    }
    for (int k = 0; k < n; k++) {
        used[current] = 1;
        result[k] = pos[current];
        int next = -1;
        float bestCost = 0.0f;
        for (int i = 0; i < n; i++) {
            if (used[i]) {
                continue;
            }
            float cost = fabsf(tempo[i] - tempo[current]);
            if (artists != NULL && (*env)->GetArrayLength(env, artists) >= n) {
                jstring a = (jstring) (*env)->GetObjectArrayElement(env, artists, i);
                jstring b = (jstring) (*env)->GetObjectArrayElement(env, artists, current);
                if (a != NULL && b != NULL) {
                    const char *sa = (*env)->GetStringUTFChars(env, a, NULL);
                    const char *sb = (*env)->GetStringUTFChars(env, b, NULL);
                    if (strcmp(sa, sb) == 0) {
                        cost += 1000.0f;
                    }
                    (*env)->ReleaseStringUTFChars(env, a, sa);
                    (*env)->ReleaseStringUTFChars(env, b, sb);
                }
                (*env)->DeleteLocalRef(env, a);
                (*env)->DeleteLocalRef(env, b);
            }
            if (next < 0 || cost < bestCost) {
                next = i;
                bestCost = cost;
            }
        }
        if (next < 0) {
            break;
        }
        current = next;
    }
    (*env)->SetLongArrayRegion(env, order, 0, n, result);
    jshort total = (jshort) n;
    (*env)->SetShortArrayRegion(env, count, 0, 1, &total);
    free(pos);
    free(tempo);
    free(result);
    free(used);
    return 1;
}

/* The base is a position in the lists (the index of the base track). */
static jlong base_position(JNIEnv *env, jlongArray positions, jlong baseIndex) {
    int n = positions != NULL ? (*env)->GetArrayLength(env, positions) : 0;
    jlong base = -1;
    for (int i = 0; i < n; i++) {
        jlong p;
        (*env)->GetLongArrayRegion(env, positions, i, 1, &p);
        if (p == baseIndex) {
            base = p;
        }
    }
    return base;
}

JNIEXPORT jboolean JNICALL JNIFN(smartShuffle)(JNIEnv *env, jobject thiz, jlongArray positions, jfloatArray tempos,
                                               jshortArray balance, jshortArray peak, jshortArray quietest,
                                               jcharArray average, jlong baseIndex, jlongArray order, jshortArray count) {
    return shuffle_order(env, positions, tempos, base_position(env, positions, baseIndex), NULL, order, count)
           ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(smartShuffleDmca)(JNIEnv *env, jobject thiz, jlongArray positions, jfloatArray tempos,
                                                   jshortArray balance, jshortArray peak, jshortArray quietest,
                                                   jcharArray average, jobjectArray albums, jobjectArray artists,
                                                   jobjectArray historyAlbums, jobjectArray historyArtists,
                                                   jintArray historyTimes, jint currentTime, jlong baseIndex,
                                                   jlongArray order, jshortArray count) {
    return shuffle_order(env, positions, tempos, base_position(env, positions, baseIndex), artists, order, count)
           ? JNI_TRUE : JNI_FALSE;
}
