/*
 * Stand-in for libPMGJni (the PMG audio engine's native library, which cannot be had): the music
 * databases and the playlist. Not the real engine. A database is kept in memory for the life of
 * the process, one per path: the paths, music IDs, feature data, offsets and Sing Now data it is
 * given. Music IDs start at 1; a full database gives up its oldest music for a new one.
 */
#include "pmgjni_stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Not set: the SA data offset of a music that has none yet. */
#define SA_OFFSET_NOT_SET (-1000000)

typedef struct {
    int id;
    char *path;
    long order;               /* insertion order, for eviction */
    unsigned char feature[FEATURE_SIZE];
    int has_feature;
    float sound_level;        /* linear gain */
    int offset_sample;
    int offset_time;
    unsigned char *sa_data;
    int sa_size;
    int sa_offset;
} music_t;

typedef struct {
    int id;
    char *path;
    int max_records;          /* 0 or less: no limit */
    int next_music_id;
    long next_order;
    music_t *musics;
    int count;
    int capacity;
} musicdb_t;

static musicdb_t *g_dbs = NULL;
static int g_db_count = 0;

static musicdb_t *db_find(int id) {
    for (int i = 0; i < g_db_count; i++) {
        if (g_dbs[i].id == id) {
            return &g_dbs[i];
        }
    }
    return NULL;
}

static music_t *music_find(musicdb_t *db, int id) {
    if (db == NULL) {
        return NULL;
    }
    for (int i = 0; i < db->count; i++) {
        if (db->musics[i].id == id) {
            return &db->musics[i];
        }
    }
    return NULL;
}

static music_t *lookup(int db_id, int music_id) {
    return music_find(db_find(db_id), music_id);
}

static void music_free(music_t *m) {
    free(m->path);
    free(m->sa_data);
}

static void music_remove(musicdb_t *db, int index) {
    music_free(&db->musics[index]);
    memmove(&db->musics[index], &db->musics[index + 1], sizeof(music_t) * (db->count - index - 1));
    db->count--;
}

JNIEXPORT jboolean JNICALL JNIFN(createMusicDB)(JNIEnv *env, jobject thiz, jstring dbPath, jint maxRecords, jintArray dbIdOut) {
    if (dbPath == NULL || dbIdOut == NULL || (*env)->GetArrayLength(env, dbIdOut) < 1) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, dbPath, NULL);
    LOCK();
    musicdb_t *db = NULL;
    for (int i = 0; i < g_db_count; i++) {
        if (strcmp(g_dbs[i].path, path) == 0) {
            db = &g_dbs[i];
        }
    }
    if (db == NULL) {
        g_dbs = realloc(g_dbs, sizeof(musicdb_t) * (g_db_count + 1));
        db = &g_dbs[g_db_count];
        memset(db, 0, sizeof(*db));
        db->id = g_db_count + 1;
        db->path = strdup(path);
        db->next_music_id = 1;
        g_db_count++;
    }
    db->max_records = maxRecords;
    jint id = db->id;
    UNLOCK();
    (*env)->ReleaseStringUTFChars(env, dbPath, path);
    (*env)->SetIntArrayRegion(env, dbIdOut, 0, 1, &id);
    return JNI_TRUE;
}

/*
 * Gives the path a music ID, the one it has if it is there already. evictedOut gets the music
 * that made room in a full database, or 0.
 */
JNIEXPORT jboolean JNICALL JNIFN(insertMusicPath)(JNIEnv *env, jobject thiz, jint dbId, jintArray musicIdOut,
                                                  jstring musicPath, jintArray evictedOut) {
    if (musicPath == NULL || musicIdOut == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, musicPath, NULL);
    jint id = -1;
    jint evicted = 0;
    LOCK();
    musicdb_t *db = db_find(dbId);
    if (db != NULL) {
        for (int i = 0; i < db->count; i++) {
            if (strcmp(db->musics[i].path, path) == 0) {
                id = db->musics[i].id;
            }
        }
        if (id < 0) {
            if (db->max_records > 0 && db->count >= db->max_records) {
                int oldest = 0;
                for (int i = 1; i < db->count; i++) {
                    if (db->musics[i].order < db->musics[oldest].order) {
                        oldest = i;
                    }
                }
                evicted = db->musics[oldest].id;
                music_remove(db, oldest);
            }
            if (db->count == db->capacity) {
                db->capacity = db->capacity ? db->capacity * 2 : 64;
                db->musics = realloc(db->musics, sizeof(music_t) * db->capacity);
            }
            music_t *m = &db->musics[db->count++];
            memset(m, 0, sizeof(*m));
            m->id = db->next_music_id++;
            m->path = strdup(path);
            m->order = db->next_order++;
            m->sound_level = 1.0f;
            m->sa_offset = SA_OFFSET_NOT_SET;
            id = m->id;
        }
    }
    UNLOCK();
    (*env)->ReleaseStringUTFChars(env, musicPath, path);
    if (id < 0) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, musicIdOut, 0, 1, &id);
    if (evictedOut != NULL && (*env)->GetArrayLength(env, evictedOut) > 0) {
        (*env)->SetIntArrayRegion(env, evictedOut, 0, 1, &evicted);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(deleteMusic)(JNIEnv *env, jobject thiz, jint dbId, jint musicId) {
    int ok = 0;
    LOCK();
    musicdb_t *db = db_find(dbId);
    if (db != NULL) {
        for (int i = 0; i < db->count; i++) {
            if (db->musics[i].id == musicId) {
                music_remove(db, i);
                ok = 1;
                break;
            }
        }
    }
    UNLOCK();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(getMusicID)(JNIEnv *env, jobject thiz, jint dbId, jstring musicPath, jintArray out) {
    if (musicPath == NULL || out == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, musicPath, NULL);
    jint id = -1;
    LOCK();
    musicdb_t *db = db_find(dbId);
    for (int i = 0; db != NULL && i < db->count; i++) {
        if (strcmp(db->musics[i].path, path) == 0) {
            id = db->musics[i].id;
        }
    }
    UNLOCK();
    (*env)->ReleaseStringUTFChars(env, musicPath, path);
    if (id < 0) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, out, 0, 1, &id);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL JNIFN(getMusicPath)(JNIEnv *env, jobject thiz, jint dbId, jint musicId) {
    char *copy = NULL;
    LOCK();
    music_t *m = lookup(dbId, musicId);
    if (m != NULL) {
        copy = strdup(m->path);
    }
    UNLOCK();
    if (copy == NULL) {
        return NULL;
    }
    jstring result = (*env)->NewStringUTF(env, copy);
    free(copy);
    return result;
}

JNIEXPORT jint JNICALL JNIFN(getNumMusicIDs)(JNIEnv *env, jobject thiz, jint dbId) {
    LOCK();
    musicdb_t *db = db_find(dbId);
    int count = db != NULL ? db->count : 0;
    UNLOCK();
    return count;
}

/* The music IDs in the order they were registered. */
JNIEXPORT jboolean JNICALL JNIFN(getMusicIDList)(JNIEnv *env, jobject thiz, jint dbId, jintArray out) {
    if (out == NULL) {
        return JNI_FALSE;
    }
    int length = (*env)->GetArrayLength(env, out);
    LOCK();
    musicdb_t *db = db_find(dbId);
    if (db == NULL || length < db->count) {
        UNLOCK();
        return JNI_FALSE;
    }
    int count = db->count;
    jint *ids = malloc(sizeof(jint) * (count + 1));
    for (int i = 0; i < count; i++) {
        ids[i] = db->musics[i].id;
    }
    UNLOCK();
    (*env)->SetIntArrayRegion(env, out, 0, count, ids);
    free(ids);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ per-music data */

JNIEXPORT jint JNICALL JNIFN(getMusicFeatureDataSize)(JNIEnv *env, jobject thiz) {
    return FEATURE_SIZE;
}

JNIEXPORT jboolean JNICALL JNIFN(setFeatureData)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jobject data) {
    buf_t b;
    if (!buf_get(env, data, &b) || b.capacity < FEATURE_SIZE) {
        buf_release(env, &b, 0);
        return JNI_FALSE;
    }
    features_t f;
    int valid = features_read((unsigned char *) b.data, FEATURE_SIZE, &f);
    LOCK();
    music_t *m = lookup(dbId, musicId);
    if (m != NULL && valid) {
        memcpy(m->feature, b.data, FEATURE_SIZE);
        m->has_feature = 1;
    }
    UNLOCK();
    buf_release(env, &b, 0);
    return (m != NULL && valid) ? JNI_TRUE : JNI_FALSE;
}

/* size gets FEATURE_SIZE when the music has feature data, 0 when not. */
JNIEXPORT jboolean JNICALL JNIFN(getMusicFeatureData)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jobject data, jintArray size) {
    jint copied = 0;
    unsigned char feature[FEATURE_SIZE];
    LOCK();
    music_t *m = lookup(dbId, musicId);
    int has = m != NULL && m->has_feature;
    if (has) {
        memcpy(feature, m->feature, FEATURE_SIZE);
    }
    UNLOCK();
    if (m == NULL) {
        return JNI_FALSE;
    }
    buf_t b;
    memset(&b, 0, sizeof(b));
    if (has && buf_get(env, data, &b) && b.capacity >= FEATURE_SIZE) {
        memcpy(b.data, feature, FEATURE_SIZE);
        copied = FEATURE_SIZE;
    }
    buf_release(env, &b, 1);
    if (size != NULL) {
        (*env)->SetIntArrayRegion(env, size, 0, 1, &copied);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(getHasMusicFeatureData)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jintArray out) {
    LOCK();
    music_t *m = lookup(dbId, musicId);
    jint has = m != NULL && m->has_feature;
    UNLOCK();
    if (m == NULL || out == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, out, 0, 1, &has);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(getBpm)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jfloatArray out) {
    features_t f;
    LOCK();
    music_t *m = lookup(dbId, musicId);
    int ok = m != NULL && m->has_feature && features_read(m->feature, FEATURE_SIZE, &f);
    UNLOCK();
    if (!ok || out == NULL) {
        return JNI_FALSE;
    }
    jfloat bpm = f.bpm;
    (*env)->SetFloatArrayRegion(env, out, 0, 1, &bpm);
    return JNI_TRUE;
}

/*
 * From the feature data: the tempo, the left/right balance (dB x 100), the average level
 * (-dBFS), the peak (dBFS x 100) and the quietest second (-dBFS).
 */
JNIEXPORT jboolean JNICALL JNIFN(getMusicDataForSmartShuffle)(JNIEnv *env, jobject thiz, jint dbId, jint musicId,
                                                              jfloatArray bpm, jshortArray balance, jcharArray average,
                                                              jshortArray peak, jcharArray quietest) {
    features_t f;
    LOCK();
    music_t *m = lookup(dbId, musicId);
    int ok = m != NULL && m->has_feature && features_read(m->feature, FEATURE_SIZE, &f);
    UNLOCK();
    if (!ok) {
        return JNI_FALSE;
    }
    jfloat tempo = f.bpm;
    jshort lr = (jshort) (f.balance_db * 100.0f);
    jchar avg = (jchar) (f.rms_db < -255.0f ? 255 : (f.rms_db > 0.0f ? 0 : -f.rms_db));
    jshort max = (jshort) (f.peak_db * 100.0f);
    jchar min = (jchar) (f.min_db < -255.0f ? 255 : (f.min_db > 0.0f ? 0 : -f.min_db));
    (*env)->SetFloatArrayRegion(env, bpm, 0, 1, &tempo);
    (*env)->SetShortArrayRegion(env, balance, 0, 1, &lr);
    (*env)->SetCharArrayRegion(env, average, 0, 1, &avg);
    (*env)->SetShortArrayRegion(env, peak, 0, 1, &max);
    (*env)->SetCharArrayRegion(env, quietest, 0, 1, &min);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(setSoundLevel)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jfloat gain) {
    if (gain < 0.0f) {
        return JNI_FALSE;
    }
    LOCK();
    music_t *m = lookup(dbId, musicId);
    if (m != NULL) {
        m->sound_level = gain;
    }
    UNLOCK();
    return m != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(getSoundLevel)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jfloatArray out) {
    LOCK();
    music_t *m = lookup(dbId, musicId);
    jfloat gain = m != NULL ? m->sound_level : 1.0f;
    UNLOCK();
    if (m == NULL || out == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetFloatArrayRegion(env, out, 0, 1, &gain);
    return JNI_TRUE;
}

/* Level (gain), start offset in samples and the same offset in ms; a music starts at 1.0, 0, 0. */
JNIEXPORT jboolean JNICALL JNIFN(setMusicOffsetData)(JNIEnv *env, jobject thiz, jint dbId, jint musicId,
                                                     jfloat level, jint offsetSample, jint offsetTime) {
    LOCK();
    music_t *m = lookup(dbId, musicId);
    if (m != NULL) {
        m->sound_level = level;
        m->offset_sample = offsetSample;
        m->offset_time = offsetTime;
    }
    UNLOCK();
    return m != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(getMusicOffsetData)(JNIEnv *env, jobject thiz, jint dbId, jint musicId,
                                                     jfloatArray level, jintArray offsetSample, jintArray offsetTime) {
    LOCK();
    music_t *m = lookup(dbId, musicId);
    jfloat gain = m != NULL ? m->sound_level : 1.0f;
    jint sample = m != NULL ? m->offset_sample : 0;
    jint time = m != NULL ? m->offset_time : 0;
    UNLOCK();
    if (m == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetFloatArrayRegion(env, level, 0, 1, &gain);
    (*env)->SetIntArrayRegion(env, offsetSample, 0, 1, &sample);
    (*env)->SetIntArrayRegion(env, offsetTime, 0, 1, &time);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ Sing Now (SA) data */

JNIEXPORT jboolean JNICALL JNIFN(setSAData)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jobject data, jint size) {
    buf_t b;
    if (!buf_get(env, data, &b) || size < 0 || size > b.capacity) {
        buf_release(env, &b, 0);
        return JNI_FALSE;
    }
    unsigned char *copy = malloc(size > 0 ? size : 1);
    memcpy(copy, b.data, size);
    buf_release(env, &b, 0);
    LOCK();
    music_t *m = lookup(dbId, musicId);
    if (m != NULL) {
        free(m->sa_data);
        m->sa_data = copy;
        m->sa_size = size;
        copy = NULL;
    }
    UNLOCK();
    free(copy);
    return m != NULL ? JNI_TRUE : JNI_FALSE;
}

/* Copies what fits of the SA data; formatId gets 3 for the full form, 2 for the compact one. */
JNIEXPORT jboolean JNICALL JNIFN(getSAData)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jobject data,
                                            jintArray size, jintArray formatId) {
    buf_t b;
    if (!buf_get(env, data, &b)) {
        return JNI_FALSE;
    }
    jint copied = 0;
    jint format = 0;
    LOCK();
    music_t *m = lookup(dbId, musicId);
    if (m != NULL && m->sa_data != NULL) {
        copied = m->sa_size < b.capacity ? m->sa_size : b.capacity;
        memcpy(b.data, m->sa_data, copied);
        /* The full form starts with its length less 4; the compact one with its payload size. */
        int head = m->sa_size >= 4 ? (m->sa_data[0] | (m->sa_data[1] << 8) | (m->sa_data[2] << 16) | (m->sa_data[3] << 24)) : 0;
        format = (head == m->sa_size - 4 && m->sa_size > 2838) ? 3 : 2;
    }
    UNLOCK();
    buf_release(env, &b, 1);
    if (size != NULL) {
        (*env)->SetIntArrayRegion(env, size, 0, 1, &copied);
    }
    if (formatId != NULL) {
        (*env)->SetIntArrayRegion(env, formatId, 0, 1, &format);
    }
    return m != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(getHasSAData)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jintArray out) {
    LOCK();
    music_t *m = lookup(dbId, musicId);
    jint has = m != NULL && m->sa_data != NULL && m->sa_size > 0;
    UNLOCK();
    if (m == NULL || out == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, out, 0, 1, &has);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIFN(setSADataOffset)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jint offset) {
    LOCK();
    music_t *m = lookup(dbId, musicId);
    if (m != NULL) {
        m->sa_offset = offset;
    }
    UNLOCK();
    return m != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIFN(getSADataOffset)(JNIEnv *env, jobject thiz, jint dbId, jint musicId, jintArray out) {
    LOCK();
    music_t *m = lookup(dbId, musicId);
    jint offset = m != NULL ? m->sa_offset : SA_OFFSET_NOT_SET;
    UNLOCK();
    if (m == NULL || out == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, out, 0, 1, &offset);
    return JNI_TRUE;
}

/*
 * Guide modes in the SA data: the compact form holds one, the full form one per variable block
 * (the 16-bit block count at byte 2836).
 */
JNIEXPORT jint JNICALL JNIFN(getSADataModeNum)(JNIEnv *env, jobject thiz, jint dbId, jint musicId) {
    int modes = 0;
    LOCK();
    music_t *m = lookup(dbId, musicId);
    if (m != NULL && m->sa_data != NULL && m->sa_size > 0) {
        modes = 1;
        if (m->sa_size > 2838) {
            int head = m->sa_data[0] | (m->sa_data[1] << 8) | (m->sa_data[2] << 16) | (m->sa_data[3] << 24);
            if (head == m->sa_size - 4) {
                modes = m->sa_data[2836] | (m->sa_data[2837] << 8);
            }
        }
    }
    UNLOCK();
    return modes;
}

/* ------------------------------------------------------------------ playlist */

static struct {
    int opened;
    int *ids;
    int count;
} g_playlist = {0, NULL, 0};

JNIEXPORT jint JNICALL JNIFN(openPlaylist)(JNIEnv *env, jobject thiz) {
    LOCK();
    g_playlist.opened = 1;
    UNLOCK();
    return PMG_PLAYLIST_NO_ERR;
}

JNIEXPORT void JNICALL JNIFN(closePlaylist)(JNIEnv *env, jobject thiz) {
    LOCK();
    g_playlist.opened = 0;
    free(g_playlist.ids);
    g_playlist.ids = NULL;
    g_playlist.count = 0;
    UNLOCK();
}

/* Replaces the playlist with the given music IDs. */
JNIEXPORT jint JNICALL JNIFN(setPlaylist)(JNIEnv *env, jobject thiz, jintArray musicIds) {
    if (musicIds == NULL) {
        return PMG_PLAYLIST_ERR;
    }
    int count = (*env)->GetArrayLength(env, musicIds);
    int *ids = malloc(sizeof(int) * (count + 1));
    (*env)->GetIntArrayRegion(env, musicIds, 0, count, (jint *) ids);
    LOCK();
    if (!g_playlist.opened) {
        UNLOCK();
        free(ids);
        return PMG_PLAYLIST_ERR;
    }
    free(g_playlist.ids);
    g_playlist.ids = ids;
    g_playlist.count = count;
    UNLOCK();
    return PMG_PLAYLIST_NO_ERR;
}

JNIEXPORT jint JNICALL JNIFN(clearPlaylist)(JNIEnv *env, jobject thiz) {
    LOCK();
    int opened = g_playlist.opened;
    if (opened) {
        free(g_playlist.ids);
        g_playlist.ids = NULL;
        g_playlist.count = 0;
    }
    UNLOCK();
    return opened ? PMG_PLAYLIST_NO_ERR : PMG_PLAYLIST_ERR;
}

JNIEXPORT jint JNICALL JNIFN(getPlaylistSize)(JNIEnv *env, jobject thiz) {
    LOCK();
    int count = g_playlist.count;
    UNLOCK();
    return count;
}

JNIEXPORT jint JNICALL JNIFN(getPlaylist)(JNIEnv *env, jobject thiz, jintArray out) {
    if (out == NULL) {
        return PMG_PLAYLIST_ERR;
    }
    int length = (*env)->GetArrayLength(env, out);
    LOCK();
    int count = g_playlist.count;
    if (!g_playlist.opened || length < count) {
        UNLOCK();
        return PMG_PLAYLIST_ERR;
    }
    int *ids = malloc(sizeof(int) * (count + 1));
    memcpy(ids, g_playlist.ids, sizeof(int) * count);
    UNLOCK();
    (*env)->SetIntArrayRegion(env, out, 0, count, (jint *) ids);
    free(ids);
    return PMG_PLAYLIST_NO_ERR;
}

/* The music ID at a position of the playlist; -1 outside it. */
JNIEXPORT jint JNICALL JNIFN(getPlayIDinPlaylist)(JNIEnv *env, jobject thiz, jint index) {
    LOCK();
    int id = (index >= 0 && index < g_playlist.count) ? g_playlist.ids[index] : -1;
    UNLOCK();
    return id;
}
