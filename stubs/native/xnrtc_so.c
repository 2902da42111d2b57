/*
 * Stand-in for the native call-media engine libxnrtc_so (no media, no network): the JNI methods of
 * CallWraperBase and WebrtcUdpTransportBase keep the state of each engine and of its audio and video
 * transports, and log every call to the file named by nativeInitLog.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    char host[256];
    unsigned short remotePort, localPort;
    int dalmedex, payload;
} Transport;

typedef struct {
    int configured, external, strictAudio, device, source, sending, receiving, released, muted, events;
    char stun[256], agent[128];
    long long agentId;
    jobject localView, remoteView;
    Transport audio, video;
} Engine;

static FILE *logFile;
/* Local RTP ports are handed out in even steps, as media engines do. */
static unsigned short nextPort = 40000;

#define ENGINE(h) ((Engine *) (intptr_t) (h))
#define TRANSPORT(h) ((Transport *) (intptr_t) (h))

static void say(const char *fmt, ...) {
    va_list ap;
    if (!logFile) return;
    va_start(ap, fmt);
    vfprintf(logFile, fmt, ap);
    va_end(ap);
    fputc('\n', logFile);
    fflush(logFile);
}

static void copy(JNIEnv *env, jstring s, char *dst, size_t n) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(dst, n, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static jlong transport(jlong h, int video) {
    Engine *e = ENGINE(h);
    Transport *t;
    if (!e) return 0;
    t = video ? &e->video : &e->audio;
    if (!t->localPort) {
        t->localPort = nextPort;
        nextPort += 2;
        say("engine %p: %s transport on local port %u", (void *) e, video ? "video" : "audio", t->localPort);
    }
    return (jlong) (intptr_t) t;
}

static void setRunning(jlong h, int sending, int receiving) {
    Engine *e = ENGINE(h);
    if (!e) return;
    e->sending = sending;
    e->receiving = receiving;
    say("engine %p: sending=%d receiving=%d", (void *) e, sending, receiving);
}

JNIEXPORT jlong JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeGetCallWraperBase(JNIEnv *env, jclass c, jboolean isRegistered) {
    Engine *e = calloc(1, sizeof(Engine));
    say("engine %p: created registered=%d", (void *) e, isRegistered);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeAddTabCall(JNIEnv *env, jobject o, jstring module, jshort port) {
    char m[128];
    copy(env, module, m, sizeof m);
    say("tab call added: %s port %u", m, (unsigned short) port);
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeRemoveTabCall(JNIEnv *env, jobject o) {
    say("tab call removed");
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeConfig(JNIEnv *env, jobject o, jlong h, jboolean external, jstring stunHost, jboolean strictAudio) {
    Engine *e = ENGINE(h);
    if (!e) return;
    e->configured = 1;
    e->external = external;
    e->strictAudio = strictAudio;
    copy(env, stunHost, e->stun, sizeof e->stun);
    say("engine %p: configured external=%d stun=%s strictAudio=%d", (void *) e, external, e->stun, strictAudio);
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeCreateCallAndAudioDevice(JNIEnv *env, jobject o, jlong h) {
    Engine *e = ENGINE(h);
    if (!e) return;
    e->device = 1;
    say("engine %p: call and audio device created", (void *) e);
}

JNIEXPORT jlong JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeSource(JNIEnv *env, jobject o, jlong h) {
    Engine *e = ENGINE(h);
    if (!e) return 0;
    e->source = 1;
    return (jlong) (intptr_t) &e->source;
}

static jlong setView(JNIEnv *env, jlong h, int remote, jobject view) {
    Engine *e = ENGINE(h);
    jobject *slot;
    if (!e) return 0;
    slot = remote ? &e->remoteView : &e->localView;
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = view ? (*env)->NewGlobalRef(env, view) : NULL;
    return (jlong) (intptr_t) *slot;
}

JNIEXPORT jlong JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeSetLocalView(JNIEnv *env, jobject o, jlong h, jobject view) {
    return setView(env, h, 0, view);
}

JNIEXPORT jlong JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeSetRemote(JNIEnv *env, jobject o, jlong h, jobject view) {
    return setView(env, h, 1, view);
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeStart(JNIEnv *env, jobject o, jlong h) {
    setRunning(h, 1, 1);
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeStop(JNIEnv *env, jobject o, jlong h) {
    setRunning(h, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeStartOnlySend(JNIEnv *env, jobject o, jlong h) {
    setRunning(h, 1, 0);
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeStartOnlyRecv(JNIEnv *env, jobject o, jlong h) {
    setRunning(h, 0, 1);
}

/* The engine is kept, marked released, since transport wrappers may still hold its transports. */
JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeRelease(JNIEnv *env, jobject o, jlong h) {
    Engine *e = ENGINE(h);
    if (!e) return;
    setView(env, h, 0, NULL);
    setView(env, h, 1, NULL);
    e->sending = e->receiving = 0;
    e->released = 1;
    say("engine %p: released", (void *) e);
}

JNIEXPORT jboolean JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeSetInputMute(JNIEnv *env, jobject o, jlong h, jboolean muted) {
    Engine *e = ENGINE(h);
    if (!e || e->released) return JNI_FALSE;
    e->muted = muted;
    say("engine %p: input muted=%d", (void *) e, muted);
    return JNI_TRUE;
}

/* No media flows through the stand-in, so there is no received sound to rate. */
JNIEXPORT jint JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeGetSoundQuality(JNIEnv *env, jobject o, jlong h) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeInitLog(JNIEnv *env, jclass c, jstring path) {
    char p[1024];
    copy(env, path, p, sizeof p);
    if (logFile) fclose(logFile);
    logFile = fopen(p, "a");
}

JNIEXPORT jlong JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeAudioTransport(JNIEnv *env, jobject o, jlong h) {
    return transport(h, 0);
}

JNIEXPORT jlong JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeVideoTransport(JNIEnv *env, jobject o, jlong h) {
    return transport(h, 1);
}

/* RFC 4733 telephone events 0-15 go out only while the engine sends. */
JNIEXPORT jboolean JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeSendTelephoneEvent(JNIEnv *env, jobject o, jlong h, jint event, jint end, jint inBand, jint length) {
    Engine *e = ENGINE(h);
    if (!e || !e->sending || event < 0 || event > 15) return JNI_FALSE;
    e->events++;
    say("engine %p: telephone event %d end=%d inBand=%d length=%d (sent %d)", (void *) e, event, end, inBand, length, e->events);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_CallWraperBase_nativeSendInitHeartBeatPack(JNIEnv *env, jobject o, jlong h, jstring agent, jlong id) {
    Engine *e = ENGINE(h);
    if (!e) return;
    copy(env, agent, e->agent, sizeof e->agent);
    e->agentId = id;
    say("engine %p: heartbeat agent=%s id=%lld to %s:%u", (void *) e, e->agent, e->agentId, e->audio.host, e->audio.remotePort);
}

JNIEXPORT jboolean JNICALL Java_com_dalmedex_xnRtc_CallWraper_WebrtcUdpTransportBase_nativeSetRemoteIPHostPort(JNIEnv *env, jobject o, jlong h, jstring ip, jshort port) {
    Transport *t = TRANSPORT(h);
    if (!t) return JNI_FALSE;
    copy(env, ip, t->host, sizeof t->host);
    t->remotePort = (unsigned short) port;
    say("transport %p: remote %s:%u", (void *) t, t->host, t->remotePort);
    return t->host[0] && t->remotePort ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jshort JNICALL Java_com_dalmedex_xnRtc_CallWraper_WebrtcUdpTransportBase_nativeGetLocalHostPort(JNIEnv *env, jobject o, jlong h) {
    return TRANSPORT(h) ? (jshort) TRANSPORT(h)->localPort : 0;
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_WebrtcUdpTransportBase_nativeSetDalmedexTransport(JNIEnv *env, jobject o, jlong h, jboolean sse) {
    if (TRANSPORT(h)) TRANSPORT(h)->dalmedex = sse;
}

JNIEXPORT void JNICALL Java_com_dalmedex_xnRtc_CallWraper_WebrtcUdpTransportBase_nativeAudioPayload(JNIEnv *env, jobject o, jlong h, jint payloadType) {
    if (TRANSPORT(h)) TRANSPORT(h)->payload = payloadType;
}
