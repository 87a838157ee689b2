/*
 * Replacement for the native library "audioid", which can't be had: only the natives that the
 * Java code calls, with plain rules computed from the input.
 * - Licence: registration always refuses; no key is accepted.
 * - Local worker: an in-memory reference database of PCM16 mono WAV files. A query matches a
 *   reference where the most of its samples stand equal; confidence is that percentage.
 * - Remote worker: posts the query's samples (16-bit little-endian) over HTTP and reads one
 *   "id confidence timestamp" line per match from the reply.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define PKG "com/nortaren/audioid/framework/"
#define JNI(type, cls, name) JNIEXPORT type JNICALL Java_com_nortaren_audioid_framework_##cls##_##name
#define ANCHORS 8

struct reference {
    char *id;
    short *samples;
    long count;
    int rate;
};

struct worker {
    int remote;
    /* local */
    int max_fingerprints, max_matches, count;
    struct reference *refs;
    /* remote */
    char *host, *path;
    int port, timeout;
};

struct match {
    const char *id;
    int confidence;
    long timestamp;
};

static void fail(JNIEnv *env, const char *cls, const char *message)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), message);
}

static jfieldID peer_field(JNIEnv *env)
{
    return (*env)->GetFieldID(env, (*env)->FindClass(env, PKG "SearchWorker"), "nativePeer", "J");
}

static struct worker *peer(JNIEnv *env, jobject self)
{
    return (struct worker *) (intptr_t) (*env)->GetLongField(env, self, peer_field(env));
}

static char *copy_string(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* ---- licence ---- */

JNI(jint, License, Register)(JNIEnv *env, jclass cls, jstring key, jstring user, jobject context)
{
    fail(env, PKG "LicenseException", "license refused");
    return -1;
}

JNI(jint, License, RegisterComponents)(JNIEnv *env, jclass cls, jobject components)
{
    fail(env, PKG "LicenseException", "license refused");
    return -1;
}

JNI(void, License, Deregister)(JNIEnv *env, jclass cls) {}

JNI(jint, LicenseComponent, GetExtractorId)(JNIEnv *env, jclass cls) { return 1; }
JNI(jint, LicenseComponent, GetRefdbId)(JNIEnv *env, jclass cls) { return 2; }
JNI(jint, LicenseComponent, GetAmsSessionId)(JNIEnv *env, jclass cls) { return 3; }
JNI(jint, LicenseComponent, GetCdsSessionId)(JNIEnv *env, jclass cls) { return 4; }
JNI(jint, LicenseComponent, GetPredatorId)(JNIEnv *env, jclass cls) { return 5; }

/* ---- workers ---- */

static void attach(JNIEnv *env, jobject self, struct worker *w)
{
    (*env)->SetLongField(env, self, peer_field(env), (jlong) (intptr_t) w);
}

static void dispose(JNIEnv *env, jobject self)
{
    struct worker *w = peer(env, self);
    if (w == NULL)
        return;
    for (int i = 0; i < w->count; i++) {
        free(w->refs[i].id);
        free(w->refs[i].samples);
    }
    free(w->refs);
    free(w->host);
    free(w->path);
    free(w);
    attach(env, self, NULL);
}

JNI(void, LocalSearchWorker, LocalSearchWorkerJNI)(JNIEnv *env, jobject self, jint max_fingerprints,
                                             jshort max_threads, jshort max_matches, jboolean benchmark)
{
    struct worker *w = calloc(1, sizeof *w);
    w->max_fingerprints = max_fingerprints;
    w->max_matches = max_matches;
    w->refs = calloc(max_fingerprints > 0 ? max_fingerprints : 1, sizeof *w->refs);
    attach(env, self, w);
}

JNI(void, LocalSearchWorker, disposeJNI)(JNIEnv *env, jobject self) { dispose(env, self); }

JNI(void, RemoteSearchWorker, RemoteSearchWorkerJNI)(JNIEnv *env, jobject self, jint component_id, jstring address,
                                               jshort port, jstring path, jint timeout, jboolean benchmark)
{
    struct worker *w = calloc(1, sizeof *w);
    w->remote = 1;
    w->host = copy_string(env, address);
    w->path = copy_string(env, path);
    w->port = (unsigned short) port;
    w->timeout = timeout;
    attach(env, self, w);
}

JNI(void, RemoteSearchWorker, disposeJNI)(JNIEnv *env, jobject self) { dispose(env, self); }

/* ---- reference database ---- */

static unsigned read16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long read32(const unsigned char *p) { return read16(p) | (unsigned long) read16(p + 2) << 16; }

/* Reads a PCM16 mono WAV file; returns an error message, or NULL when it is read. */
static const char *read_wav(const char *path, struct reference *ref)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return "cannot open audio file";
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    unsigned char *data = malloc(size > 0 ? size : 1);
    size = fread(data, 1, size, f);
    fclose(f);

    const char *error = "not a WAV file";
    if (size >= 12 && !memcmp(data, "RIFF", 4) && !memcmp(data + 8, "WAVE", 4)) {
        int format = 0, channels = 0, bits = 0;
        error = "WAV file without data";
        for (long at = 12; at + 8 <= size; ) {
            unsigned long length = read32(data + at + 4);
            unsigned char *body = data + at + 8;
            if (!memcmp(data + at, "fmt ", 4) && length >= 16) {
                format = read16(body);
                channels = read16(body + 2);
                ref->rate = read32(body + 4);
                bits = read16(body + 14);
            } else if (!memcmp(data + at, "data", 4)) {
                if (format != 1 || channels != 1 || bits != 16 || ref->rate <= 0) {
                    error = "only 16-bit PCM mono WAV files are supported";
                    break;
                }
                if (length > (unsigned long) (size - at - 8))
                    length = size - at - 8;
                ref->count = length / 2;
                ref->samples = malloc(ref->count * sizeof(short) + 1);
                for (long i = 0; i < ref->count; i++)
                    ref->samples[i] = (short) read16(body + 2 * i);
                error = NULL;
                break;
            }
            at += 8 + length + (length & 1);
        }
    }
    free(data);
    return error;
}

static int find_reference(struct worker *w, const char *id)
{
    for (int i = 0; i < w->count; i++)
        if (!strcmp(w->refs[i].id, id))
            return i;
    return -1;
}

JNI(void, LocalSearchWorker, addFingerprint)(JNIEnv *env, jobject self, jstring path, jstring fp_hex_id)
{
    struct worker *w = peer(env, self);
    struct reference ref = {0};
    char *file = copy_string(env, path);
    const char *error = file ? read_wav(file, &ref) : "no audio file given";
    free(file);
    if (error) {
        fail(env, PKG "AudioidException", error);
        return;
    }
    ref.id = copy_string(env, fp_hex_id);
    if (ref.id == NULL) {
        /* FNV-1a hash of the samples */
        unsigned long long hash = 14695981039346656037ULL;
        for (long i = 0; i < ref.count; i++)
            hash = (hash ^ (unsigned short) ref.samples[i]) * 1099511628211ULL;
        ref.id = malloc(17);
        snprintf(ref.id, 17, "%016llx", hash);
    }

    int at = find_reference(w, ref.id);
    if (at < 0 && w->count >= w->max_fingerprints) {
        free(ref.id);
        free(ref.samples);
        fail(env, PKG "AudioidException", "reference database full");
        return;
    }
    if (at < 0) {
        at = w->count++;
    } else {
        free(w->refs[at].id);
        free(w->refs[at].samples);
    }
    w->refs[at] = ref;
}

JNI(void, LocalSearchWorker, removeFingerprint)(JNIEnv *env, jobject self, jstring fp_hex_id)
{
    struct worker *w = peer(env, self);
    char *id = copy_string(env, fp_hex_id);
    int at = id ? find_reference(w, id) : -1;
    free(id);
    if (at < 0) {
        fail(env, PKG "AudioidException", "unknown fingerprint id");
        return;
    }
    free(w->refs[at].id);
    free(w->refs[at].samples);
    w->refs[at] = w->refs[--w->count];
}

JNI(jlong, LocalSearchWorker, getRefDbCount)(JNIEnv *env, jobject self)
{
    return peer(env, self)->count;
}

/* ---- search ---- */

/* Number of the query's samples that stand equal at the best position in the reference. */
static long best_position(const struct reference *ref, const jshort *query, long length, long *position)
{
    long best = 0;
    if (length == 0 || ref->count < length)
        return 0;
    /* candidate positions are those where one of the anchor samples stands equal */
    for (int a = 0; a < ANCHORS && best < length; a++) {
        long j = length * a / ANCHORS;
        for (long p = j; p + length - j <= ref->count && best < length; p++) {
            if (ref->samples[p] != query[j])
                continue;
            const short *at = ref->samples + p - j;
            long equal = 0, missed = 0;
            for (long i = 0; i < length && missed < length - best; i++) {
                if (at[i] == query[i])
                    equal++;
                else
                    missed++;
            }
            if (equal > best) {
                best = equal;
                *position = p - j;
            }
        }
    }
    return best;
}

static int by_confidence(const void *a, const void *b)
{
    return ((const struct match *) b)->confidence - ((const struct match *) a)->confidence;
}

static int local_search(struct worker *w, const jshort *query, long length, struct match *matches)
{
    int found = 0;
    for (int i = 0; i < w->count; i++) {
        long position = 0;
        long equal = best_position(&w->refs[i], query, length, &position);
        if (equal == 0)
            continue;
        matches[found].id = w->refs[i].id;
        matches[found].confidence = (int) (equal * 100 / length);
        matches[found].timestamp = (long) (position * 1000LL / w->refs[i].rate);
        found++;
    }
    qsort(matches, found, sizeof *matches, by_confidence);
    return found < w->max_matches ? found : w->max_matches;
}

/* Posts the query; returns the reply's body (to free), or NULL with the error in message. */
static char *post_query(struct worker *w, const jshort *query, long length, char *message, size_t size)
{
    char port[8];
    struct addrinfo hints = {0}, *address;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof port, "%d", w->port);
    if (w->host == NULL || getaddrinfo(w->host, port, &hints, &address) != 0) {
        snprintf(message, size, "cannot resolve server %s", w->host ? w->host : "(none)");
        return NULL;
    }
    int fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
    struct timeval timeout = { w->timeout / 1000, (w->timeout % 1000) * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    int connected = fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) == 0;
    freeaddrinfo(address);
    if (!connected) {
        snprintf(message, size, "cannot connect to %s:%d: %s", w->host, w->port, strerror(errno));
        if (fd >= 0)
            close(fd);
        return NULL;
    }

    size_t body_length = length * 2;
    char header[512];
    int header_length = snprintf(header, sizeof header,
        "POST %s HTTP/1.1\r\nHost: %s:%d\r\nContent-Type: application/octet-stream\r\n"
        "Content-Length: %zu\r\nConnection: close\r\n\r\n", w->path ? w->path : "/", w->host, w->port, body_length);
    unsigned char *request = malloc(header_length + body_length);
    memcpy(request, header, header_length);
    for (long i = 0; i < length; i++) {
        request[header_length + 2 * i] = query[i] & 0xff;
        request[header_length + 2 * i + 1] = (query[i] >> 8) & 0xff;
    }
    size_t sent = 0, total = header_length + body_length;
    ssize_t n = 1;
    while (sent < total && (n = send(fd, request + sent, total - sent, MSG_NOSIGNAL)) > 0)
        sent += n;
    free(request);

    size_t capacity = 4096, received = 0;
    char *reply = malloc(capacity + 1);
    while (n > 0 && (n = recv(fd, reply + received, capacity - received, 0)) > 0) {
        received += n;
        if (received == capacity)
            reply = realloc(reply, (capacity *= 2) + 1);
    }
    close(fd);
    reply[received] = 0;

    int status = 0;
    char *body = strstr(reply, "\r\n\r\n");
    if (n < 0 || sscanf(reply, "HTTP/%*s %d", &status) != 1 || status != 200 || body == NULL) {
        if (n < 0)
            snprintf(message, size, "no reply from %s:%d: %s", w->host, w->port, strerror(errno));
        else
            snprintf(message, size, "server %s:%d replied with status %d", w->host, w->port, status);
        free(reply);
        return NULL;
    }
    memmove(reply, body + 4, strlen(body + 4) + 1);
    return reply;
}

JNI(jobjectArray, SearchWorker, search)(JNIEnv *env, jobject self, jshortArray samples)
{
    struct worker *w = peer(env, self);
    long length = (*env)->GetArrayLength(env, samples);
    jshort *query = (*env)->GetShortArrayElements(env, samples, NULL);
    struct match *matches = NULL;
    char *reply = NULL, message[256];
    int found = 0;

    if (!w->remote) {
        matches = malloc((w->count + 1) * sizeof *matches);
        found = local_search(w, query, length, matches);
    } else if ((reply = post_query(w, query, length, message, sizeof message)) != NULL) {
        int capacity = 8;
        matches = malloc(capacity * sizeof *matches);
        for (char *line = strtok(reply, "\n"); line != NULL; line = strtok(NULL, "\n")) {
            char *id = line, *space = strchr(line, ' ');
            if (space == NULL)
                continue;
            *space = 0;
            if (sscanf(space + 1, "%d %ld", &matches[found].confidence, &matches[found].timestamp) != 2)
                continue;
            matches[found++].id = id;
            if (found == capacity)
                matches = realloc(matches, (capacity *= 2) * sizeof *matches);
        }
    }
    (*env)->ReleaseShortArrayElements(env, samples, query, JNI_ABORT);

    jobjectArray results = NULL;
    if (w->remote && reply == NULL) {
        fail(env, PKG "AudioidException", message);
    } else {
        jclass cls = (*env)->FindClass(env, PKG "IdentifyResult");
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;SJ)V");
        results = (*env)->NewObjectArray(env, found, cls, NULL);
        for (int i = 0; i < found; i++) {
            jobject result = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, matches[i].id),
                                               (jshort) matches[i].confidence, (jlong) matches[i].timestamp);
            (*env)->SetObjectArrayElement(env, results, i, result);
        }
    }
    free(matches);
    free(reply);
    return results;
}
