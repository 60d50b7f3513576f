/*
 * Stand-in for libPMGJni (the PMG audio engine's native library, which cannot be had): the USB
 * device (OTG), the MIDI link to the sound processor, and the recorder that measures the head
 * unit's time alignment and EQ. Not the real engine.
 *
 * MIDI sent over the USB device goes, one SysEx frame at a time, to the processor stand-in
 * jp.selvedex.mle.standin.processor.ProcessorCore (one per process, made on first use), and what
 * it answers is what getMidiMessage returns. Where that class is not on the class path, the sent
 * MIDI is only counted and nothing comes back.
 *
 * The recorder's USB audio comes back unchanged (a loopback): it records the signal it plays, for
 * as long as it runs, and the measurement compares the recording with the signal.
 */
#include "pmgjni_stub.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PROCESSOR_CLASS "jp/selvedex/mle/standin/processor/ProcessorCore"
#define MAX_FRAME 65536

int g_usb_started = 0;

static struct {
    int set;
    int fd;
    int product_id;
    int vendor_id;
    char name[256];
    unsigned char *descriptors;
    int descriptors_length;
} g_usb_device;

/* ------------------------------------------------------------------ MIDI channels */

typedef struct message {
    unsigned char *data;
    int size;
    struct message *next;
} message_t;

typedef struct {
    int started;
    message_t *head;          /* received, oldest first */
    message_t *tail;
    unsigned char frame[MAX_FRAME];
    int frame_length;
    int in_frame;
    long sent_bytes;
    long sent_frames;
} midi_channel_t;

static midi_channel_t g_player_midi;   /* the player's USB MIDI */
static midi_channel_t g_recorder_midi; /* the recorder's */

static void channel_clear(midi_channel_t *ch) {
    while (ch->head != NULL) {
        message_t *m = ch->head;
        ch->head = m->next;
        free(m->data);
        free(m);
    }
    ch->tail = NULL;
    ch->frame_length = 0;
    ch->in_frame = 0;
}

static void channel_push(midi_channel_t *ch, const unsigned char *data, int size) {
    message_t *m = malloc(sizeof(message_t));
    m->data = malloc(size > 0 ? size : 1);
    memcpy(m->data, data, size);
    m->size = size;
    m->next = NULL;
    if (ch->tail != NULL) {
        ch->tail->next = m;
    } else {
        ch->head = m;
    }
    ch->tail = m;
}

/* ------------------------------------------------------------------ processor stand-in */

static pthread_mutex_t g_core_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_core = NULL;
static jmethodID g_core_handle = NULL;
static int g_core_missing = 0;

static int ensure_core(JNIEnv *env) {
    pthread_mutex_lock(&g_core_lock);
    if (g_core == NULL && !g_core_missing) {
        jclass cls = (*env)->FindClass(env, PROCESSOR_CLASS);
        if (cls == NULL) {
            (*env)->ExceptionClear(env);
            g_core_missing = 1;
        } else {
            jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
            g_core_handle = (*env)->GetMethodID(env, cls, "handle", "([B)Ljava/util/List;");
            if (ctor == NULL || g_core_handle == NULL) {
                (*env)->ExceptionClear(env);
                g_core_missing = 1;
            } else {
                jobject core = (*env)->NewObject(env, cls, ctor);
                g_core = (*env)->NewGlobalRef(env, core);
            }
        }
    }
    int ok = g_core != NULL;
    pthread_mutex_unlock(&g_core_lock);
    return ok;
}

/* Hands one frame to the processor; its answers are queued on the channel. Lock not held. */
static void deliver_frame(JNIEnv *env, midi_channel_t *ch, const unsigned char *frame, int length) {
    if (!ensure_core(env)) {
        return;
    }
    jbyteArray request = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, request, 0, length, (const jbyte *) frame);
    jobject replies = (*env)->CallObjectMethod(env, g_core, g_core_handle, request);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return;
    }
    if (replies == NULL) {
        return;
    }
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    int count = (*env)->CallIntMethod(env, replies, size);
    for (int i = 0; i < count; i++) {
        jbyteArray reply = (jbyteArray) (*env)->CallObjectMethod(env, replies, get, i);
        int replyLength = (*env)->GetArrayLength(env, reply);
        unsigned char *bytes = malloc(replyLength > 0 ? replyLength : 1);
        (*env)->GetByteArrayRegion(env, reply, 0, replyLength, (jbyte *) bytes);
        LOCK();
        channel_push(ch, bytes, replyLength);
        UNLOCK();
        free(bytes);
        (*env)->DeleteLocalRef(env, reply);
    }
    (*env)->DeleteLocalRef(env, replies);
    (*env)->DeleteLocalRef(env, request);
}

/*
 * Sends bytes on a channel: SysEx frames (0xF0 ... 0xF7) are put together across calls and each
 * whole frame goes to the processor; bytes outside a frame (a padding 0x00) are dropped.
 */
static jboolean channel_send(JNIEnv *env, midi_channel_t *ch, jbyteArray buffer, jint size) {
    if (buffer == NULL || size < 0 || size > (*env)->GetArrayLength(env, buffer)) {
        return JNI_FALSE;
    }
    unsigned char *bytes = malloc(size > 0 ? size : 1);
    (*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *) bytes);
    LOCK();
    if (!ch->started) {
        UNLOCK();
        free(bytes);
        return JNI_FALSE;
    }
    ch->sent_bytes += size;
    UNLOCK();
    for (int i = 0; i < size; i++) {
        unsigned char b = bytes[i];
        int complete = 0;
        LOCK();
        if (b == 0xF0) {
            ch->in_frame = 1;
            ch->frame_length = 0;
        }
        if (ch->in_frame) {
            if (ch->frame_length < MAX_FRAME) {
                ch->frame[ch->frame_length++] = b;
            }
            if (b == 0xF7) {
                ch->in_frame = 0;
                ch->sent_frames++;
                complete = ch->frame_length;
            }
        }
        unsigned char *frame = NULL;
        if (complete > 0) {
            frame = malloc(complete);
            memcpy(frame, ch->frame, complete);
        }
        UNLOCK();
        if (frame != NULL) {
            deliver_frame(env, ch, frame, complete);
            free(frame);
        }
    }
    free(bytes);
    return JNI_TRUE;
}

/* Size of the oldest received message; -1 when there is none. */
static jint channel_size(midi_channel_t *ch) {
    LOCK();
    int size = ch->head != NULL ? ch->head->size : -1;
    UNLOCK();
    return size;
}

/* Copies up to size bytes of the oldest received message and drops it. */
static jboolean channel_take(JNIEnv *env, midi_channel_t *ch, jbyteArray buffer, jint size) {
    if (buffer == NULL) {
        return JNI_FALSE;
    }
    LOCK();
    message_t *m = ch->head;
    if (m != NULL) {
        ch->head = m->next;
        if (ch->head == NULL) {
            ch->tail = NULL;
        }
    }
    UNLOCK();
    if (m == NULL) {
        return JNI_FALSE;
    }
    int length = (*env)->GetArrayLength(env, buffer);
    int copy = m->size;
    if (copy > size) {
        copy = size;
    }
    if (copy > length) {
        copy = length;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, copy, (const jbyte *) m->data);
    free(m->data);
    free(m);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ USB device and player MIDI */

JNIEXPORT jint JNICALL JNIFN(setUsbDevice)(JNIEnv *env, jobject thiz, jint fd, jint productId, jint vendorId,
                                          jstring deviceName, jbyteArray descriptors, jint descriptorsLength) {
    if (descriptors == NULL || descriptorsLength <= 0 || descriptorsLength > (*env)->GetArrayLength(env, descriptors)) {
        return PMG_PLY_ERR;
    }
    unsigned char *copy = malloc(descriptorsLength);
    (*env)->GetByteArrayRegion(env, descriptors, 0, descriptorsLength, (jbyte *) copy);
    const char *name = deviceName != NULL ? (*env)->GetStringUTFChars(env, deviceName, NULL) : NULL;
    LOCK();
    free(g_usb_device.descriptors);
    g_usb_device.set = 1;
    g_usb_device.fd = fd;
    g_usb_device.product_id = productId;
    g_usb_device.vendor_id = vendorId;
    snprintf(g_usb_device.name, sizeof(g_usb_device.name), "%s", name != NULL ? name : "");
    g_usb_device.descriptors = copy;
    g_usb_device.descriptors_length = descriptorsLength;
    UNLOCK();
    if (name != NULL) {
        (*env)->ReleaseStringUTFChars(env, deviceName, name);
    }
    return PMG_PLY_NO_ERR;
}

JNIEXPORT jboolean JNICALL JNIFN(startUsb)(JNIEnv *env, jobject thiz) {
    LOCK();
    int ok = g_usb_device.set;
    if (ok) {
        g_usb_started = 1;
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(stopUsb)(JNIEnv *env, jobject thiz) {
    LOCK();
    int was = g_usb_started;
    g_usb_started = 0;
    UNLOCK();
    return was ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(startMidi)(JNIEnv *env, jobject thiz) {
    LOCK();
    int ok = g_usb_started;
    if (ok) {
        g_player_midi.started = 1;
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(stopMidi)(JNIEnv *env, jobject thiz) {
    LOCK();
    g_player_midi.started = 0;
    channel_clear(&g_player_midi);
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(sendMidiMessage)(JNIEnv *env, jobject thiz, jbyteArray buffer, jint size) {
    return channel_send(env, &g_player_midi, buffer, size);
}

JNIEXPORT jint JNICALL JNIFN(getMidiMessageSize)(JNIEnv *env, jobject thiz) {
    return channel_size(&g_player_midi);
}

JNIEXPORT jboolean JNICALL JNIFN(getMidiMessage)(JNIEnv *env, jobject thiz, jbyteArray buffer, jint size) {
    return channel_take(env, &g_player_midi, buffer, size);
}

/* ------------------------------------------------------------------ recorder */

static struct {
    int opened;
    jobject signal;           /* global reference to the played signal's direct buffer */
    short *signal_samples;
    int signal_frames;
    int recording;
    struct timespec started;
    short *recorded;
    int recorded_frames;
} g_recorder;

JNIEXPORT jboolean JNICALL JNIFN(openUsbRecorder)(JNIEnv *env, jobject thiz, jobject signal, jint vocalCancelMode,
                                                  jint voiceChangerMode, jint echoMode, jint harmonyMode, jint usbOutput,
                                                  jint usbPlay, jstring deviceName, jbyteArray descriptors, jint descriptorsLength) {
    void *address = signal != NULL ? (*env)->GetDirectBufferAddress(env, signal) : NULL;
    if (address == NULL) {
        return JNI_FALSE;
    }
    jlong capacity = (*env)->GetDirectBufferCapacity(env, signal);
    LOCK();
    if (!g_usb_device.set || g_recorder.opened) {
        UNLOCK();
        return JNI_FALSE;
    }
    g_recorder.opened = 1;
    g_recorder.signal_samples = (short *) address;
    g_recorder.signal_frames = (int) (capacity / 4);
    g_recorder.recording = 0;
    g_recorder.recorded_frames = 0;
    g_recorder.recorded = NULL;
    g_recorder_midi.started = 1;
    UNLOCK();
    g_recorder.signal = (*env)->NewGlobalRef(env, signal);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(closeUsbRecorder)(JNIEnv *env, jobject thiz) {
    LOCK();
    int was = g_recorder.opened;
    jobject signal = g_recorder.signal;
    free(g_recorder.recorded);
    memset(&g_recorder, 0, sizeof(g_recorder));
    g_recorder_midi.started = 0;
    channel_clear(&g_recorder_midi);
    UNLOCK();
    if (signal != NULL) {
        (*env)->DeleteGlobalRef(env, signal);
    }
    return was ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(startUsbRecorder)(JNIEnv *env, jobject thiz) {
    LOCK();
    int ok = g_recorder.opened && !g_recorder.recording;
    if (ok) {
        g_recorder.recording = 1;
        g_recorder.recorded_frames = 0;
        clock_gettime(CLOCK_MONOTONIC, &g_recorder.started);
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The recording is the signal for as long as the recorder ran (the loopback). */
JNIEXPORT jboolean JNICALL JNIFN(stopUsbRecorder)(JNIEnv *env, jobject thiz) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    LOCK();
    int ok = g_recorder.recording;
    if (ok) {
        double seconds = (now.tv_sec - g_recorder.started.tv_sec) + (now.tv_nsec - g_recorder.started.tv_nsec) / 1e9;
        long frames = (long) (seconds * OUT_RATE);
        if (frames > g_recorder.signal_frames) {
            frames = g_recorder.signal_frames;
        }
        free(g_recorder.recorded);
        g_recorder.recorded = malloc(sizeof(short) * 2 * (frames > 0 ? frames : 1));
        memcpy(g_recorder.recorded, g_recorder.signal_samples, sizeof(short) * 2 * frames);
        g_recorder.recorded_frames = (int) frames;
        g_recorder.recording = 0;
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(sendMidiMessageRecorder)(JNIEnv *env, jobject thiz, jbyteArray buffer, jint size) {
    return channel_send(env, &g_recorder_midi, buffer, size);
}

JNIEXPORT jint JNICALL JNIFN(getMidiMessageSizeRecorder)(JNIEnv *env, jobject thiz) {
    return channel_size(&g_recorder_midi);
}

JNIEXPORT jboolean JNICALL JNIFN(getMidiMessageRecorder)(JNIEnv *env, jobject thiz, jbyteArray buffer, jint size) {
    return channel_take(env, &g_recorder_midi, buffer, size);
}

/* ------------------------------------------------------------------ measurement */

/* Pink noise (Paul Kellet's filter over a fixed-seed white noise), the same on both channels. */
JNIEXPORT jboolean JNICALL JNIFN(generatePinkNoise)(JNIEnv *env, jobject thiz, jbyteArray data, jint bytes, jfloat loudnessDb) {
    if (data == NULL || bytes <= 0 || bytes > (*env)->GetArrayLength(env, data)) {
        return JNI_FALSE;
    }
    int frames = bytes / 4;
    float *pink = malloc(sizeof(float) * (frames > 0 ? frames : 1));
    unsigned int seed = 22222u;
    float b0 = 0, b1 = 0, b2 = 0, b3 = 0, b4 = 0, b5 = 0, b6 = 0;
    double energy = 0.0;
    for (int i = 0; i < frames; i++) {
        seed = seed * 1664525u + 1013904223u;
        float white = ((seed >> 8) / 8388608.0f) - 1.0f;
        b0 = 0.99886f * b0 + white * 0.0555179f;
        b1 = 0.99332f * b1 + white * 0.0750759f;
        b2 = 0.96900f * b2 + white * 0.1538520f;
        b3 = 0.86650f * b3 + white * 0.3104856f;
        b4 = 0.55000f * b4 + white * 0.5329522f;
        b5 = -0.7616f * b5 - white * 0.0168980f;
        pink[i] = b0 + b1 + b2 + b3 + b4 + b5 + b6 + white * 0.5362f;
        b6 = white * 0.115926f;
        energy += pink[i] * pink[i];
    }
    float rms = frames > 0 ? (float) sqrt(energy / frames) : 1.0f;
    float scale = 32767.0f * powf(10.0f, loudnessDb / 20.0f) / (rms > 0 ? rms : 1.0f);
    jbyte *out = malloc(bytes);
    memset(out, 0, bytes);
    for (int i = 0; i < frames; i++) {
        float v = pink[i] * scale;
        short s = (short) (v > 32767.0f ? 32767 : (v < -32768.0f ? -32768 : v));
        for (int ch = 0; ch < 2; ch++) {
            out[i * 4 + ch * 2] = (jbyte) (s & 0xff);
            out[i * 4 + ch * 2 + 1] = (jbyte) ((s >> 8) & 0xff);
        }
    }
    (*env)->SetByteArrayRegion(env, data, 0, bytes, out);
    free(out);
    free(pink);
    return JNI_TRUE;
}

/* Error codes of the measurement. */
#define TAEQ_NO_ERROR 0
#define TAEQ_VOLUME_LOW 1
#define TAEQ_VOLUME_TOO_HIGH 2
#define TAEQ_CAN_NOT_RECORD 3
#define TAEQ_TIME_SHORT 5
#define TAEQ_ONE_SIDE_CAN_NOT_RECORD 7
#define TAEQ_ONE_SIDE_TOO_HIGH 9

#define TAEQ_BANDS 13
#define TAEQ_MAX_LAG 441      /* 10 ms */
#define TAEQ_WINDOW 8192
#define TAEQ_SILENT_DB (-60.0)

static const float TAEQ_FREQ[TAEQ_BANDS] = {50, 80, 125, 200, 315, 500, 800, 1250, 2000, 3150, 5000, 8000, 12500};

static double band_power(const short *samples, int channel, int frames, float freq) {
    double coeff = 2.0 * cos(2.0 * 3.14159265358979 * freq / OUT_RATE);
    double s1 = 0.0, s2 = 0.0;
    for (int n = 0; n < frames; n++) {
        double s0 = samples[n * 2 + channel] / 32768.0 + coeff * s1 - s2;
        s2 = s1;
        s1 = s0;
    }
    return (s1 * s1 + s2 * s2 - coeff * s1 * s2) / ((double) frames * frames) + 1e-20;
}

/*
 * Compares the recording with the signal: per channel the delay (ms) found by cross-correlation,
 * the gain correction (dB) of each of the 13 bands, left and right interleaved, and how far each
 * band was excited by the signal (0 to 1).
 */
JNIEXPORT jint JNICALL JNIFN(getFactoryTaEqCancelData)(JNIEnv *env, jobject thiz, jobject signal, jfloatArray taOut,
                                                      jfloatArray eqOut, jfloatArray softOut) {
    short *ref = signal != NULL ? (short *) (*env)->GetDirectBufferAddress(env, signal) : NULL;
    if (ref == NULL || taOut == NULL || eqOut == NULL || softOut == NULL) {
        return TAEQ_CAN_NOT_RECORD;
    }
    int refFrames = (int) ((*env)->GetDirectBufferCapacity(env, signal) / 4);
    LOCK();
    int recFrames = g_recorder.recorded_frames;
    short *rec = NULL;
    if (recFrames > 0) {
        rec = malloc(sizeof(short) * 2 * recFrames);
        memcpy(rec, g_recorder.recorded, sizeof(short) * 2 * recFrames);
    }
    UNLOCK();
    if (rec == NULL) {
        return TAEQ_CAN_NOT_RECORD;
    }
    if (recFrames < refFrames / 2) {
        free(rec);
        return TAEQ_TIME_SHORT;
    }
    double rmsDb[2];
    int clipped[2] = {0, 0};
    for (int ch = 0; ch < 2; ch++) {
        double energy = 0.0;
        for (int n = 0; n < recFrames; n++) {
            short s = rec[n * 2 + ch];
            energy += (double) s * s;
            if (s >= 32767 || s <= -32768) {
                clipped[ch] = 1;
            }
        }
        rmsDb[ch] = 10.0 * log10(energy / recFrames / (32768.0 * 32768.0) + 1e-20);
    }
    int silent = (rmsDb[0] < TAEQ_SILENT_DB) + (rmsDb[1] < TAEQ_SILENT_DB);
    int code = TAEQ_NO_ERROR;
    if (silent == 2) {
        code = TAEQ_VOLUME_LOW;
    } else if (silent == 1) {
        code = TAEQ_ONE_SIDE_CAN_NOT_RECORD;
    } else if (clipped[0] && clipped[1]) {
        code = TAEQ_VOLUME_TOO_HIGH;
    } else if (clipped[0] || clipped[1]) {
        code = TAEQ_ONE_SIDE_TOO_HIGH;
    }
    if (code != TAEQ_NO_ERROR) {
        free(rec);
        return code;
    }
    int window = recFrames - TAEQ_MAX_LAG < TAEQ_WINDOW ? recFrames - TAEQ_MAX_LAG : TAEQ_WINDOW;
    jfloat ta[2];
    for (int ch = 0; ch < 2; ch++) {
        double best = -1e300;
        int bestLag = 0;
        for (int lag = 0; lag <= TAEQ_MAX_LAG && window > 0; lag++) {
            double sum = 0.0;
            for (int n = 0; n < window; n++) {
                sum += (double) ref[n * 2 + ch] * rec[(n + lag) * 2 + ch];
            }
            if (sum > best) {
                best = sum;
                bestLag = lag;
            }
        }
        ta[ch] = bestLag * 1000.0f / OUT_RATE;
    }
    int frames = recFrames < refFrames ? recFrames : refFrames;
    jfloat eq[TAEQ_BANDS * 2];
    jfloat soft[TAEQ_BANDS];
    double refBandDb[TAEQ_BANDS];
    double loudest = -1e300;
    for (int b = 0; b < TAEQ_BANDS; b++) {
        for (int ch = 0; ch < 2; ch++) {
            double pRef = band_power(ref, ch, frames, TAEQ_FREQ[b]);
            double pRec = band_power(rec, ch, frames, TAEQ_FREQ[b]);
            eq[b * 2 + ch] = (jfloat) (10.0 * log10(pRef / pRec));
            if (ch == 0) {
                refBandDb[b] = 10.0 * log10(pRef);
                if (refBandDb[b] > loudest) {
                    loudest = refBandDb[b];
                }
            }
        }
    }
    for (int b = 0; b < TAEQ_BANDS; b++) {
        double margin = (refBandDb[b] - (loudest - 30.0)) / 30.0;
        soft[b] = (jfloat) (margin < 0.0 ? 0.0 : (margin > 1.0 ? 1.0 : margin));
    }
    free(rec);
    (*env)->SetFloatArrayRegion(env, taOut, 0, 2, ta);
    (*env)->SetFloatArrayRegion(env, eqOut, 0, TAEQ_BANDS * 2, eq);
    (*env)->SetFloatArrayRegion(env, softOut, 0, TAEQ_BANDS, soft);
    return TAEQ_NO_ERROR;
}
