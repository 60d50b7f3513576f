/*
 * Stand-in for libPMGJni (the PMG audio engine's native library, which cannot be had): the audio
 * output, the two players, the playlist, the filters, the equalizer, the time alignment and the
 * error callbacks. Not the real engine: nothing is heard. The output is paced in real time, so a
 * position advances by the samples the players were handed through setBuffer as processing plays
 * them; the effects keep the settings they are given and the tables are computed from their
 * inputs.
 */
#include "pmgjni_stub.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

short g_last_block[LAST_BLOCK_SAMPLES];
int g_last_block_len = 0;

/* ------------------------------------------------------------------ ByteBuffer access */

int buf_get(JNIEnv *env, jobject buffer, buf_t *out) {
    memset(out, 0, sizeof(*out));
    if (buffer == NULL) {
        return 0;
    }
    jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    jmethodID limit = (*env)->GetMethodID(env, bufferClass, "limit", "()I");
    out->length = (*env)->CallIntMethod(env, buffer, limit);
    void *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address != NULL) {
        out->data = (jbyte *) address;
        out->capacity = (jint) (*env)->GetDirectBufferCapacity(env, buffer);
        return 1;
    }
    jclass byteBufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID hasArray = (*env)->GetMethodID(env, byteBufferClass, "hasArray", "()Z");
    if (!(*env)->CallBooleanMethod(env, buffer, hasArray)) {
        return 0;
    }
    jmethodID array = (*env)->GetMethodID(env, byteBufferClass, "array", "()[B");
    jmethodID arrayOffset = (*env)->GetMethodID(env, byteBufferClass, "arrayOffset", "()I");
    out->array = (jbyteArray) (*env)->CallObjectMethod(env, buffer, array);
    out->offset = (*env)->CallIntMethod(env, buffer, arrayOffset);
    jbyte *elements = (*env)->GetByteArrayElements(env, out->array, NULL);
    out->data = elements + out->offset;
    out->capacity = (*env)->GetArrayLength(env, out->array) - out->offset;
    return 1;
}

void buf_release(JNIEnv *env, buf_t *b, int write_back) {
    if (b->array != NULL) {
        (*env)->ReleaseByteArrayElements(env, b->array, b->data - b->offset, write_back ? 0 : JNI_ABORT);
        b->array = NULL;
    }
}

/* ------------------------------------------------------------------ audio output and players */

#define PLAYER_COUNT 2
/* Samples a player holds before they are played. */
#define PENDING_CAPACITY 16384
/* Samples played per processing call: 10 ms of the output format. */
#define PLAY_BLOCK (OUT_RATE * OUT_CHANNELS / 100)
/* Longest crossfade of a mix style other than none, in seconds. */
#define MIX_SECONDS 5

typedef struct {
    int has_source;
    int finished;      /* was the current player and handed over to the other one */
    int media;
    float gain;
    int offset;
    int total;
    int position;      /* interleaved samples played */
    float tempo;
    short pending[PENDING_CAPACITY];
    int pending_start;
    int pending_count;
} player_t;

static struct {
    int opened;
    int playing;
    int rate;
    int channels;
    int external_mode;
    float output_level_db;
    int master;
    int mix_style;
    player_t players[PLAYER_COUNT];
} g_audio = {0, 0, OUT_RATE, OUT_CHANNELS, 0, 0.0f, 0, 0};

/* USB audio state, set by the USB calls (midi.c). */
extern int g_usb_started;

static void player_clear(player_t *p) {
    memset(p, 0, sizeof(*p));
    p->gain = 1.0f;
    p->tempo = 1.0f;
}

static void play_range(const player_t *p, int switch_type, int range[4]) {
    int in = p->offset < 0 ? 0 : (p->offset > p->total ? p->total : p->offset);
    int out = p->total;
    int mix = out;
    if (g_audio.mix_style != 0 && switch_type == 0) {
        int crossfade = (out - in) / 4;
        int longest = MIX_SECONDS * OUT_RATE * OUT_CHANNELS;
        mix = out - (crossfade < longest ? crossfade : longest);
    }
    range[0] = in;  /* ahead */
    range[1] = in;  /* in */
    range[2] = mix; /* mix */
    range[3] = out; /* out */
}

static int valid_player(jint id) {
    return id >= 0 && id < PLAYER_COUNT;
}

JNIEXPORT jboolean JNICALL JNIFN(audioOpen)(JNIEnv *env, jobject thiz, jint rate, jint channels, jint externalMode) {
    if (rate <= 0 || channels <= 0) {
        return JNI_FALSE;
    }
    LOCK();
    g_audio.opened = 1;
    g_audio.playing = 0;
    g_audio.rate = rate;
    g_audio.channels = channels;
    g_audio.external_mode = externalMode;
    g_audio.master = 0;
    for (int i = 0; i < PLAYER_COUNT; i++) {
        player_clear(&g_audio.players[i]);
    }
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(audioPlay)(JNIEnv *env, jobject thiz) {
    LOCK();
    int ok = g_audio.opened;
    if (ok) {
        g_audio.playing = 1;
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(audioPause)(JNIEnv *env, jobject thiz) {
    LOCK();
    int ok = g_audio.opened;
    g_audio.playing = 0;
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(audioStop)(JNIEnv *env, jobject thiz) {
    LOCK();
    int ok = g_audio.opened;
    g_audio.playing = 0;
    for (int i = 0; i < PLAYER_COUNT; i++) {
        g_audio.players[i].pending_count = 0;
        g_audio.players[i].pending_start = 0;
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(audioClose)(JNIEnv *env, jobject thiz) {
    LOCK();
    int ok = g_audio.opened;
    g_audio.opened = 0;
    g_audio.playing = 0;
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The samples handed to the current player and not yet played are dropped. */
JNIEXPORT void JNICALL JNIFN(audioBufferClean)(JNIEnv *env, jobject thiz) {
    LOCK();
    player_t *p = &g_audio.players[g_audio.master];
    p->pending_count = 0;
    p->pending_start = 0;
    UNLOCK();
}

/*
 * Same as audioBufferClean. Returns the samples that were played but not heard yet, which the
 * caller takes off the position: the stand-in has no output latency, so 0.
 */
JNIEXPORT jint JNICALL JNIFN(audioOutBufferClean)(JNIEnv *env, jobject thiz) {
    JNIFN(audioBufferClean)(env, thiz);
    return 0;
}

/*
 * Empties the player that is not the current one, for the next music. One that has handed over
 * to the current one still reports -1 until it gets music again.
 */
JNIEXPORT void JNICALL JNIFN(initializeDataSource)(JNIEnv *env, jobject thiz) {
    LOCK();
    player_t *p = &g_audio.players[1 - g_audio.master];
    int finished = p->finished;
    player_clear(p);
    p->finished = finished;
    UNLOCK();
}

JNIEXPORT jboolean JNICALL JNIFN(setDataSource)(JNIEnv *env, jobject thiz, jint id, jint media, jfloat gain,
                                                jint offset, jint total, jobject featureData) {
    if (!valid_player(id) || total <= 0) {
        return JNI_FALSE;
    }
    LOCK();
    if (!g_audio.opened) {
        UNLOCK();
        return JNI_FALSE;
    }
    player_t *p = &g_audio.players[id];
    player_clear(p);
    p->has_source = 1;
    p->media = media;
    p->gain = gain;
    p->offset = offset;
    p->total = total;
    int range[4];
    play_range(p, 0, range);
    p->position = range[0];
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(getPlayRange)(JNIEnv *env, jobject thiz, jint id, jintArray rangeArray, jint switchType) {
    if (!valid_player(id) || rangeArray == NULL || (*env)->GetArrayLength(env, rangeArray) < 4) {
        return JNI_FALSE;
    }
    int range[4];
    LOCK();
    player_t *p = &g_audio.players[id];
    int ok = p->has_source;
    if (ok) {
        play_range(p, switchType, range);
    }
    UNLOCK();
    if (ok) {
        (*env)->SetIntArrayRegion(env, rangeArray, 0, 4, range);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(isBufferAvailable)(JNIEnv *env, jobject thiz, jint id) {
    if (!valid_player(id)) {
        return JNI_FALSE;
    }
    LOCK();
    player_t *p = &g_audio.players[id];
    int ok = p->has_source && !p->finished && p->pending_count + 256 <= PENDING_CAPACITY;
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* size is in samples (16-bit values). */
JNIEXPORT jboolean JNICALL JNIFN(setBuffer)(JNIEnv *env, jobject thiz, jint id, jobject pcmBuffer, jint size) {
    if (!valid_player(id) || size < 0) {
        return JNI_FALSE;
    }
    short *samples = (short *) (*env)->GetDirectBufferAddress(env, pcmBuffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, pcmBuffer);
    if (samples == NULL || (jlong) size * 2 > capacity) {
        return JNI_FALSE;
    }
    LOCK();
    player_t *p = &g_audio.players[id];
    int stored = 0;
    if (p->has_source && !p->finished) {
        for (; stored < size && p->pending_count < PENDING_CAPACITY; stored++) {
            p->pending[(p->pending_start + p->pending_count) % PENDING_CAPACITY] = samples[stored];
            p->pending_count++;
        }
    }
    UNLOCK();
    return stored == size ? JNI_TRUE : JNI_FALSE;
}

/*
 * Moves the current player; the samples it holds belong to the old position and are dropped. A
 * move to the out point or past it, with music in the other player, hands over to that one at
 * once (this is how a track is skipped).
 */
JNIEXPORT jboolean JNICALL JNIFN(seekTo)(JNIEnv *env, jobject thiz, jint position) {
    LOCK();
    player_t *p = &g_audio.players[g_audio.master];
    int ok = p->has_source;
    if (ok) {
        p->position = position < 0 ? 0 : (position > p->total ? p->total : position);
        p->pending_count = 0;
        p->pending_start = 0;
        p->finished = 0;
        int range[4];
        play_range(p, 0, range);
        player_t *next = &g_audio.players[1 - g_audio.master];
        if (p->position >= range[3] && next->has_source && !next->finished) {
            p->finished = 1;
            g_audio.master = 1 - g_audio.master;
        }
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The interleaved samples a player has played; -1 once it has handed over to the other player. */
JNIEXPORT jint JNICALL JNIFN(getCurrentPosition)(JNIEnv *env, jobject thiz, jint id) {
    if (!valid_player(id)) {
        return -1;
    }
    LOCK();
    player_t *p = &g_audio.players[id];
    int position = p->finished ? -1 : (p->has_source ? p->position : 0);
    UNLOCK();
    return position;
}

JNIEXPORT jboolean JNICALL JNIFN(setTempoScale)(JNIEnv *env, jobject thiz, jint id, jfloat scale) {
    if (!valid_player(id) || scale <= 0.0f) {
        return JNI_FALSE;
    }
    LOCK();
    player_t *p = &g_audio.players[id];
    int ok = p->has_source;
    if (ok) {
        p->tempo = scale;
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(setMixStyle)(JNIEnv *env, jobject thiz, jint mixStyle) {
    if (mixStyle < 0) {
        return JNI_FALSE;
    }
    LOCK();
    g_audio.mix_style = mixStyle;
    UNLOCK();
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ error callbacks */

typedef struct {
    char class_name[256];
    char instance_method[64];
    char callback_method[64];
    int set;
} callback_t;

static callback_t g_player_error_cb;
static callback_t g_usb_fatal_cb;
static int g_usb_fatal_reported = 0;

static int store_callback(JNIEnv *env, callback_t *cb, jstring className, jstring instanceMethod, jstring callbackMethod) {
    if (className == NULL || instanceMethod == NULL || callbackMethod == NULL) {
        return -1;
    }
    const char *c = (*env)->GetStringUTFChars(env, className, NULL);
    const char *i = (*env)->GetStringUTFChars(env, instanceMethod, NULL);
    const char *m = (*env)->GetStringUTFChars(env, callbackMethod, NULL);
    LOCK();
    snprintf(cb->class_name, sizeof(cb->class_name), "%s", c);
    snprintf(cb->instance_method, sizeof(cb->instance_method), "%s", i);
    snprintf(cb->callback_method, sizeof(cb->callback_method), "%s", m);
    cb->set = 1;
    UNLOCK();
    (*env)->ReleaseStringUTFChars(env, className, c);
    (*env)->ReleaseStringUTFChars(env, instanceMethod, i);
    (*env)->ReleaseStringUTFChars(env, callbackMethod, m);
    return 0;
}

/* Calls ClassName.instanceMethod().callbackMethod(code) (or without the code). Lock not held. */
static void call_back(JNIEnv *env, const callback_t *stored, int with_code, int code) {
    callback_t cb;
    LOCK();
    cb = *stored;
    UNLOCK();
    if (!cb.set) {
        return;
    }
    jclass cls = (*env)->FindClass(env, cb.class_name);
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    char signature[300];
    snprintf(signature, sizeof(signature), "()L%s;", cb.class_name);
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cls, cb.instance_method, signature);
    if (getInstance == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jobject instance = (*env)->CallStaticObjectMethod(env, cls, getInstance);
    if (instance == NULL) {
        return;
    }
    jmethodID method = (*env)->GetMethodID(env, cls, cb.callback_method, with_code ? "(I)V" : "()V");
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    if (with_code) {
        (*env)->CallVoidMethod(env, instance, method, (jint) code);
    } else {
        (*env)->CallVoidMethod(env, instance, method);
    }
}

JNIEXPORT jint JNICALL JNIFN(setPlayerErrorCallBack)(JNIEnv *env, jobject thiz, jstring className,
                                                    jstring instanceMethod, jstring callbackMethod) {
    return store_callback(env, &g_player_error_cb, className, instanceMethod, callbackMethod);
}

JNIEXPORT jint JNICALL JNIFN(setUsbAudioFatalErrorCallBack)(JNIEnv *env, jobject thiz, jstring className,
                                                           jstring instanceMethod, jstring callbackMethod) {
    LOCK();
    g_usb_fatal_reported = 0;
    UNLOCK();
    return store_callback(env, &g_usb_fatal_cb, className, instanceMethod, callbackMethod);
}

/* ------------------------------------------------------------------ processing */

/* Player error code reported when processing runs without an open output. */
#define PLAYER_ERROR_NOT_OPENED 1

static void sleep_usec(long usec) {
    struct timespec ts;
    ts.tv_sec = usec / 1000000L;
    ts.tv_nsec = (usec % 1000000L) * 1000L;
    nanosleep(&ts, NULL);
}

/*
 * Plays one block of the current player in real time: the position advances by the samples
 * played. Once the current player is at its out point and the other player has music, the other
 * one takes over. Output in an external USB mode needs the USB device started, or the USB fatal
 * error is reported once.
 */
JNIEXPORT jboolean JNICALL JNIFN(processing)(JNIEnv *env, jobject thiz) {
    int played = 0;
    int not_opened = 0;
    int usb_missing = 0;
    LOCK();
    if (!g_audio.opened) {
        not_opened = 1;
    } else if (g_audio.playing) {
        if (g_audio.external_mode != 0 && !g_usb_started) {
            usb_missing = !g_usb_fatal_reported;
            g_usb_fatal_reported = 1;
        }
        player_t *p = &g_audio.players[g_audio.master];
        float gain = p->gain * powf(10.0f, g_audio.output_level_db / 20.0f);
        while (played < PLAY_BLOCK && p->pending_count > 0) {
            short s = p->pending[p->pending_start];
            p->pending_start = (p->pending_start + 1) % PENDING_CAPACITY;
            p->pending_count--;
            if (played < LAST_BLOCK_SAMPLES) {
                float v = s * gain;
                g_last_block[played] = (short) (v > 32767.0f ? 32767 : (v < -32768.0f ? -32768 : v));
            }
            played++;
        }
        if (played > 0) {
            g_last_block_len = played < LAST_BLOCK_SAMPLES ? played : LAST_BLOCK_SAMPLES;
        }
        p->position += played;
        int range[4];
        play_range(p, 0, range);
        player_t *next = &g_audio.players[1 - g_audio.master];
        if (p->has_source && p->position >= range[3] && next->has_source && !next->finished) {
            p->finished = 1;
            p->pending_count = 0;
            g_audio.master = 1 - g_audio.master;
        }
    }
    UNLOCK();
    if (not_opened) {
        call_back(env, &g_player_error_cb, 1, PLAYER_ERROR_NOT_OPENED);
        sleep_usec(5000);
        return JNI_FALSE;
    }
    if (usb_missing) {
        call_back(env, &g_usb_fatal_cb, 0, 0);
    }
    long usec = played > 0 ? (long) played * 1000000L / (OUT_RATE * OUT_CHANNELS) : 5000L;
    sleep_usec(usec);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ library and effects */

static struct {
    char library_dir[512];
    char applause_dir[512];
    int filter_functions;
    int vocal_cancel;
    int beat_blaster;
    int sound_field;
    int applause_mode;
    float applause_volume;
    unsigned char sound_field_custom[4][256];
    int sound_field_custom_size[4];
    int band_eq_type;
    float band_eq[31];
    int time_alignment[9];
    int spectrum_started;
    int spectrum_bands;
} g_fx = {"", "", 0, 0, 0, 0, 0, 1.0f};

#define OUTPUT_LEVEL_MIN_DB (-60.0f)
#define OUTPUT_LEVEL_MAX_DB 0.0f

JNIEXPORT jstring JNICALL JNIFN(getLibVersion)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "PMG stand-in 1.0");
}

JNIEXPORT jboolean JNICALL JNIFN(setLibraryDirectory)(JNIEnv *env, jobject thiz, jstring directory) {
    if (directory == NULL) {
        return JNI_FALSE;
    }
    const char *dir = (*env)->GetStringUTFChars(env, directory, NULL);
    LOCK();
    snprintf(g_fx.library_dir, sizeof(g_fx.library_dir), "%s", dir);
    UNLOCK();
    (*env)->ReleaseStringUTFChars(env, directory, dir);
    return JNI_TRUE;
}

/* Function bits: vocal cancel 1, beat blaster 2, sound field 4, applause 8. */
JNIEXPORT jboolean JNICALL JNIFN(filterInit)(JNIEnv *env, jobject thiz, jint functions) {
    if (functions < 0 || functions > 0x0F) {
        return JNI_FALSE;
    }
    LOCK();
    g_fx.filter_functions = functions;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(setVocalCancel)(JNIEnv *env, jobject thiz, jboolean enable) {
    LOCK();
    g_fx.vocal_cancel = enable ? 1 : 0;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(setBeatBlasterMode)(JNIEnv *env, jobject thiz, jint mode) {
    if (mode < 0 || mode > 2) {
        return JNI_FALSE;
    }
    LOCK();
    g_fx.beat_blaster = mode;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(setSoundFieldMode)(JNIEnv *env, jobject thiz, jint mode) {
    if (mode < 0 || mode > 4) {
        return JNI_FALSE;
    }
    LOCK();
    g_fx.sound_field = mode;
    UNLOCK();
    return JNI_TRUE;
}

/* Front and rear data are needed; the two others may be missing. */
JNIEXPORT jboolean JNICALL JNIFN(setSoundFieldCustomData)(JNIEnv *env, jobject thiz, jbyteArray front,
                                                          jbyteArray rear, jbyteArray center, jbyteArray sub) {
    if (front == NULL || rear == NULL) {
        return JNI_FALSE;
    }
    jbyteArray parts[4] = {front, rear, center, sub};
    LOCK();
    for (int i = 0; i < 4; i++) {
        int size = 0;
        if (parts[i] != NULL) {
            size = (*env)->GetArrayLength(env, parts[i]);
            if (size > 256) {
                size = 256;
            }
            (*env)->GetByteArrayRegion(env, parts[i], 0, size, (jbyte *) g_fx.sound_field_custom[i]);
        }
        g_fx.sound_field_custom_size[i] = size;
    }
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(setApplauseEffectFileFolderPath)(JNIEnv *env, jobject thiz, jstring folderPath) {
    if (folderPath == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, folderPath, NULL);
    LOCK();
    snprintf(g_fx.applause_dir, sizeof(g_fx.applause_dir), "%s", path);
    UNLOCK();
    (*env)->ReleaseStringUTFChars(env, folderPath, path);
    return JNI_TRUE;
}

/* Modes: off, arena, club, hall. A mode other than off needs the effect's folder. */
JNIEXPORT jboolean JNICALL JNIFN(setApplauseEffectMode)(JNIEnv *env, jobject thiz, jint mode) {
    LOCK();
    int ok = mode >= 0 && mode <= 3 && (mode == 0 || g_fx.applause_dir[0] != '\0');
    if (ok) {
        g_fx.applause_mode = mode;
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(setApplauseEffectVolume)(JNIEnv *env, jobject thiz, jfloat volume) {
    if (volume < 0.0f) {
        return JNI_FALSE;
    }
    LOCK();
    g_fx.applause_volume = volume;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(setOutputLevel)(JNIEnv *env, jobject thiz, jfloat levelDb) {
    if (levelDb < OUTPUT_LEVEL_MIN_DB || levelDb > OUTPUT_LEVEL_MAX_DB) {
        return JNI_FALSE;
    }
    LOCK();
    g_audio.output_level_db = levelDb;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(getOutputLevelRange)(JNIEnv *env, jobject thiz, jfloatArray levelRange) {
    if (levelRange == NULL || (*env)->GetArrayLength(env, levelRange) < 2) {
        return JNI_FALSE;
    }
    jfloat range[2] = {OUTPUT_LEVEL_MIN_DB, OUTPUT_LEVEL_MAX_DB};
    (*env)->SetFloatArrayRegion(env, levelRange, 0, 2, range);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ equalizer */

/* Equalizer types: none, 5, 13 and 31 bands. */
static int band_count(int type) {
    switch (type) {
        case 0: return 0;
        case 1: return 5;
        case 2: return 13;
        case 3: return 31;
        default: return -1;
    }
}

static const float FREQ_5[5] = {60, 250, 1000, 4000, 12000};
static const float FREQ_13[13] = {50, 80, 125, 200, 315, 500, 800, 1250, 2000, 3150, 5000, 8000, 12500};
static const float FREQ_31[31] = {20, 25, 31.5f, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630,
                                  800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000,
                                  12500, 16000, 20000};

static const float *band_freqs(int type) {
    switch (type) {
        case 1: return FREQ_5;
        case 2: return FREQ_13;
        case 3: return FREQ_31;
        default: return NULL;
    }
}

/*
 * Preset curves, as the gain in dB of a low shelf (150 Hz), a bell (1 kHz) and a high shelf
 * (5 kHz); the curve of a band is their sum at the band's frequency. Indexed by preset number.
 */
static const float PRESET_SHAPE[][3] = {
    {0, 0, 0},   /* flat */
    {8, 0, 0},   /* super bass */
    {5, -1, 4},  /* powerful */
    {2, 0, 1},   /* natural */
    {-2, 4, 1},  /* vocal */
    {7, 1, 3},   /* todoroki */
    {4, -1, 3},  /* pop rock */
    {6, 0, 4},   /* electronica */
    {4, 2, 3},   /* samba */
    {3, 3, 2},   /* sertanejo */
    {2, 1, 2},   /* pro */
    {3, 2, 1},   /* banda */
    {6, -2, 5},  /* dynamic */
    {3, 1, 5},   /* vivid */
};
#define PRESET_COUNT ((int) (sizeof(PRESET_SHAPE) / sizeof(PRESET_SHAPE[0])))

static float preset_gain(int preset, float freq) {
    float octaves_low = log2f(freq / 150.0f);
    float octaves_mid = log2f(freq / 1000.0f);
    float octaves_high = log2f(freq / 5000.0f);
    float low = 1.0f / (1.0f + expf(3.0f * octaves_low));
    float mid = expf(-octaves_mid * octaves_mid);
    float high = 1.0f / (1.0f + expf(-3.0f * octaves_high));
    return PRESET_SHAPE[preset][0] * low + PRESET_SHAPE[preset][1] * mid + PRESET_SHAPE[preset][2] * high;
}

JNIEXPORT jint JNICALL JNIFN(setBandEq)(JNIEnv *env, jobject thiz, jint type, jfloatArray levels, jint samplingRate, jfloat loudness) {
    int count = band_count(type);
    if (count < 0 || (count > 0 && (levels == NULL || (*env)->GetArrayLength(env, levels) < count))) {
        return PMG_PLY_ERR;
    }
    float values[31] = {0};
    if (count > 0) {
        (*env)->GetFloatArrayRegion(env, levels, 0, count, values);
    }
    LOCK();
    g_fx.band_eq_type = type;
    memcpy(g_fx.band_eq, values, sizeof(values));
    UNLOCK();
    return PMG_PLY_NO_ERR;
}

JNIEXPORT jint JNICALL JNIFN(getBandEq)(JNIEnv *env, jobject thiz, jint type, jint preset, jfloatArray levels) {
    int count = band_count(type);
    const float *freqs = band_freqs(type);
    if (count <= 0 || freqs == NULL || preset < 0 || preset >= PRESET_COUNT || levels == NULL
            || (*env)->GetArrayLength(env, levels) < count) {
        return PMG_PLY_ERR;
    }
    float values[31];
    for (int i = 0; i < count; i++) {
        values[i] = roundf(preset_gain(preset, freqs[i]) * 10.0f) / 10.0f;
    }
    (*env)->SetFloatArrayRegion(env, levels, 0, count, values);
    return PMG_PLY_NO_ERR;
}

/* Linear interpolation over log frequency; ends are held. */
static float interpolate(const float *freqs, const float *gains, int count, float freq) {
    if (freq <= freqs[0]) {
        return gains[0];
    }
    if (freq >= freqs[count - 1]) {
        return gains[count - 1];
    }
    for (int i = 0; i < count - 1; i++) {
        if (freq <= freqs[i + 1]) {
            float t = logf(freq / freqs[i]) / logf(freqs[i + 1] / freqs[i]);
            return gains[i] + (gains[i + 1] - gains[i]) * t;
        }
    }
    return gains[count - 1];
}

static jint convert_eq(JNIEnv *env, jfloatArray in, int inType, jfloatArray out, int outType) {
    int inCount = band_count(inType);
    int outCount = band_count(outType);
    if (in == NULL || out == NULL || (*env)->GetArrayLength(env, in) < inCount
            || (*env)->GetArrayLength(env, out) < outCount) {
        return PMG_PLY_ERR;
    }
    float gains[31];
    float result[31];
    (*env)->GetFloatArrayRegion(env, in, 0, inCount, gains);
    for (int i = 0; i < outCount; i++) {
        result[i] = interpolate(band_freqs(inType), gains, inCount, band_freqs(outType)[i]);
    }
    (*env)->SetFloatArrayRegion(env, out, 0, outCount, result);
    return PMG_CONVERT_NO_ERR;
}

JNIEXPORT jint JNICALL JNIFN(convertEQ13x31)(JNIEnv *env, jobject thiz, jfloatArray in, jfloatArray out) {
    return convert_eq(env, in, 2, out, 3);
}

JNIEXPORT jint JNICALL JNIFN(convertEQ31x13)(JNIEnv *env, jobject thiz, jfloatArray in, jfloatArray out) {
    return convert_eq(env, in, 3, out, 2);
}

/* ------------------------------------------------------------------ time alignment */

JNIEXPORT jboolean JNICALL JNIFN(setTimeAlignment)(JNIEnv *env, jobject thiz, jint l0, jint r0, jint l1, jint r1,
                                                   jint l2, jint r2, jint l3, jint r3, jint rearCenter) {
    int values[9] = {l0, r0, l1, r1, l2, r2, l3, r3, rearCenter};
    for (int i = 0; i < 9; i++) {
        if (values[i] < 0) {
            return JNI_FALSE;
        }
    }
    LOCK();
    memcpy(g_fx.time_alignment, values, sizeof(values));
    UNLOCK();
    return JNI_TRUE;
}

/*
 * Delays (in samples at 44100 Hz) that make the sound of every speaker arrive together at the
 * seat. Presets 0-2 are the front pair of cars of the sizes A, B, C; 3-5 the same sizes with the
 * front pair only and the rest off; 6-8 front and rear pairs and the rear center. Seat 0 is the
 * left seat, 1 the right one.
 */
JNIEXPORT jboolean JNICALL JNIFN(getPresetTimeAlignment)(JNIEnv *env, jobject thiz, jint preset, jint seat, jintArray out) {
    if (preset < 0 || preset > 8 || seat < 0 || seat > 1 || out == NULL || (*env)->GetArrayLength(env, out) < 9) {
        return JNI_FALSE;
    }
    int size = preset % 3;
    int group = preset / 3;            /* 0 plain, 1 front only, 2 all */
    float width = 1.30f + 0.10f * size;  /* between the doors, m */
    float length = 1.00f + 0.10f * size; /* from the front doors to the rear ones, m */
    float seatX = (seat == 0 ? -1.0f : 1.0f) * 0.35f;
    float seatY = 0.45f;
    float speakers[5][2] = {
        {-width / 2, 0.0f}, {width / 2, 0.0f}, {-width / 2, length}, {width / 2, length}, {0.0f, length + 0.4f}
    };
    int used[5] = {1, 1, group == 2, group == 2, group == 2};
    float distance[5];
    float farthest = 0.0f;
    for (int i = 0; i < 5; i++) {
        float dx = speakers[i][0] - seatX;
        float dy = speakers[i][1] - seatY;
        distance[i] = sqrtf(dx * dx + dy * dy);
        if (used[i] && distance[i] > farthest) {
            farthest = distance[i];
        }
    }
    int delays[9] = {0};
    int slot[5] = {0, 1, 2, 3, 8};
    for (int i = 0; i < 5; i++) {
        if (used[i]) {
            delays[slot[i]] = (int) lroundf((farthest - distance[i]) / 343.0f * OUT_RATE);
        }
    }
    (*env)->SetIntArrayRegion(env, out, 0, 9, delays);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ spectrum analyzer */

JNIEXPORT jboolean JNICALL JNIFN(startPostSpectrumAnalyzer)(JNIEnv *env, jobject thiz, jint channel, jint bands, jboolean withMix) {
    if (bands <= 0) {
        return JNI_FALSE;
    }
    LOCK();
    g_fx.spectrum_started = 1;
    g_fx.spectrum_bands = bands;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(stopPostSpectrumAnalyzer)(JNIEnv *env, jobject thiz) {
    LOCK();
    int was = g_fx.spectrum_started;
    g_fx.spectrum_started = 0;
    UNLOCK();
    return was ? JNI_TRUE : JNI_FALSE;
}

/*
 * Level in dB (full scale) of each band of the last block played, the bands spaced evenly over
 * log frequency from 20 Hz to 20 kHz, and the band of the peak.
 */
JNIEXPORT jboolean JNICALL JNIFN(getPostSpeAnaData)(JNIEnv *env, jobject thiz, jfloatArray levels, jintArray peak) {
    short block[LAST_BLOCK_SAMPLES];
    LOCK();
    int started = g_fx.spectrum_started;
    int bands = g_fx.spectrum_bands;
    int len = g_last_block_len;
    memcpy(block, g_last_block, sizeof(short) * len);
    UNLOCK();
    if (!started || levels == NULL || peak == NULL) {
        return JNI_FALSE;
    }
    int count = (*env)->GetArrayLength(env, levels);
    if (count > bands) {
        count = bands;
    }
    int frames = len / 2;
    float values[512];
    if (count > 512) {
        count = 512;
    }
    int best = 0;
    for (int b = 0; b < count; b++) {
        float freq = 20.0f * powf(1000.0f, (b + 0.5f) / count);
        float re = 0.0f, im = 0.0f;
        for (int n = 0; n < frames; n++) {
            float mono = (block[2 * n] + block[2 * n + 1]) / 65536.0f;
            float phase = 2.0f * (float) M_PI * freq * n / OUT_RATE;
            re += mono * cosf(phase);
            im -= mono * sinf(phase);
        }
        float magnitude = frames > 0 ? 2.0f * sqrtf(re * re + im * im) / frames : 0.0f;
        values[b] = 20.0f * log10f(magnitude + 1e-6f);
        if (values[b] > values[best]) {
            best = b;
        }
    }
    (*env)->SetFloatArrayRegion(env, levels, 0, count, values);
    jint peakBand = best;
    (*env)->SetIntArrayRegion(env, peak, 0, 1, &peakBand);
    return JNI_TRUE;
}
