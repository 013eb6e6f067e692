/*
 * Stand-in for libcardeck_protocol, the app's native core (pairing, AirPlay and iAP2 sessions,
 * crypto, media helpers). It is NOT the real thing: it exists so that NativeBridge loads and the
 * Kotlin code can run on this machine.
 *
 * - Plain byte and string work is done for real: net-addr decisions, ADTS header/strip, avcC and
 *   NAL packing from Annex-B, iAP2 checksum and detect marker, KPLV frames, RTP/timing packets,
 *   screen stream headers, HID report decoding.
 * - Protocol and crypto calls answer plainly: handles come from a counter, requests are queued as
 *   RTSP-style text with JSON bodies, replies are parsed by status line, keys are derived by a
 *   non-cryptographic mix and nothing is encrypted. The iAP2 link does the link-layer framing
 *   (detect, SYN, ACK, control messages) with this stand-in's own message layouts.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define F(ret, name) JNIEXPORT ret JNICALL Java_io_github_lantevik_cardeck_protocol_NativeBridge_##name
typedef unsigned char u8;

/* ---------- buffers and JNI helpers ---------- */

typedef struct { u8 *p; int n, cap; } buf;

static void put(buf *b, const void *d, int n) {
    if (n <= 0) return;
    if (b->n + n + 1 > b->cap) { b->cap = (b->n + n + 1) * 2; b->p = realloc(b->p, b->cap); }
    memcpy(b->p + b->n, d, n); b->n += n; b->p[b->n] = 0;
}
static void putf(buf *b, const char *fmt, ...) {
    char tmp[1024]; va_list a; va_start(a, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, a); va_end(a);
    put(b, tmp, n < (int)sizeof tmp ? n : (int)sizeof tmp - 1);
}
static void put1(buf *b, int v) { u8 c = v; put(b, &c, 1); }
static void put16(buf *b, int v) { put1(b, v >> 8); put1(b, v); }
static void take(buf *b, int n) { memmove(b->p, b->p + n, b->n - n); b->n -= n; if (b->p) b->p[b->n] = 0; }
static void bfree(buf *b) { free(b->p); memset(b, 0, sizeof *b); }
static const char *cs(buf *b) { return b->p ? (const char *)b->p : ""; }

/* JSON string with escapes */
static void jesc(buf *b, const char *s) {
    put1(b, '"');
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') { put1(b, '\\'); put1(b, *s); }
        else if ((u8)*s < 0x20) putf(b, "\\u%04x", (u8)*s);
        else put1(b, *s);
    }
    put1(b, '"');
}
static void hex(buf *b, const u8 *d, int n) { for (int i = 0; i < n; i++) putf(b, "%02x", d[i]); }

typedef struct { u8 *p; int n; } bytes;
static bytes in(JNIEnv *e, jbyteArray a) {
    bytes b = {0, a ? (*e)->GetArrayLength(e, a) : 0};
    b.p = malloc(b.n + 1);
    if (b.n) (*e)->GetByteArrayRegion(e, a, 0, b.n, (jbyte *)b.p);
    b.p[b.n] = 0;
    return b;
}
static jbyteArray jb(JNIEnv *e, const void *d, int n) {
    jbyteArray a = (*e)->NewByteArray(e, n);
    if (a && n) (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)d);
    return a;
}
/* returns and clears the buffer, null when empty */
static jbyteArray drain(JNIEnv *e, buf *b) {
    if (!b->n) return NULL;
    jbyteArray a = jb(e, b->p, b->n); b->n = 0; return a;
}
static jstring js(JNIEnv *e, const char *s) {
    jclass c = (*e)->FindClass(e, "java/lang/String");
    jmethodID m = (*e)->GetMethodID(e, c, "<init>", "([BLjava/lang/String;)V");
    return (*e)->NewObject(e, c, m, jb(e, s, strlen(s)), (*e)->NewStringUTF(e, "UTF-8"));
}
static void cstr(JNIEnv *e, jstring s, char *out, int cap) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    snprintf(out, cap, "%s", c);
    (*e)->ReleaseStringUTFChars(e, s, c);
}

/* non-cryptographic mix (FNV-1a based) filling n bytes from the inputs */
static void mix(u8 *out, int n, const void *a, int an, const void *b, int bn, int salt) {
    for (int i = 0; i < n; i += 8) {
        uint64_t h = 1469598103934665603ULL ^ (uint64_t)(salt * 131 + i);
        for (int k = 0; k < an; k++) h = (h ^ ((const u8 *)a)[k]) * 1099511628211ULL;
        for (int k = 0; k < bn; k++) h = (h ^ ((const u8 *)b)[k]) * 1099511628211ULL;
        for (int k = 0; k < 8 && i + k < n; k++) out[i + k] = h >> (8 * k);
    }
}

/* ---------- log ---------- */

static buf logb; static char logpath[512];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static void slog(const char *fmt, ...) { /* caller holds mu */
    char tmp[512]; va_list a; va_start(a, fmt); vsnprintf(tmp, sizeof tmp, fmt, a); va_end(a);
    if (logb.n < 65536) putf(&logb, "%s\n", tmp);
    FILE *f = logpath[0] ? fopen(logpath, "a") : NULL;
    if (f) { fprintf(f, "%s\n", tmp); fclose(f); }
}

/* ---------- handle table ---------- */

enum { K_AP = 1, K_FLOW, K_PFLOW, K_PAIR, K_SESS };
typedef struct {
    jlong h; int kind;
    buf out, rx, evout, evrx, tun, pend;   /* AirPlay out/in, event out/in, tunnel out, iAP2 queued msgs */
    jobject transport, sink;
    int ready, seq, peer_seq, sid, peer_max, tunnel, detect_sent;
    int cseq, await, req, state, peer_known, no_pair, timing_port, event_port, auth;
    char ident[128], dev[128], name[128], url[256], display[128], peerpub[160];
    u8 priv[32];
} obj;
static obj tab[64];
static jlong counter;

static obj *get(jlong h, int kind) {
    if (h <= 0) return NULL;
    obj *o = &tab[h % 64];
    return o->h == h && o->kind == kind ? o : NULL;
}
static obj *make(int kind) {
    for (int i = 0; i < 64; i++) {
        obj *o = &tab[++counter % 64];
        if (!o->h) { memset(o, 0, sizeof *o); o->h = counter; o->kind = kind; return o; }
    }
    return NULL;
}
static void drop(JNIEnv *e, jlong h, int kind) {
    pthread_mutex_lock(&mu);
    obj *o = get(h, kind);
    if (o) {
        bfree(&o->out); bfree(&o->rx); bfree(&o->evout); bfree(&o->evrx); bfree(&o->tun); bfree(&o->pend);
        if (o->transport) (*e)->DeleteGlobalRef(e, o->transport);
        if (o->sink) (*e)->DeleteGlobalRef(e, o->sink);
        memset(o, 0, sizeof *o);
    }
    pthread_mutex_unlock(&mu);
}
/* ---------- general ---------- */

F(jstring, nativeHello)(JNIEnv *e, jobject t) { return js(e, "cardeck_protocol stand-in"); }
F(jstring, nativeVersion)(JNIEnv *e, jobject t) { return js(e, "0.0.0-standin"); }
F(jstring, nativeIdentificationParamName)(JNIEnv *e, jobject t, jint id) {
    char s[32]; snprintf(s, sizeof s, "param%d", id); return js(e, s);
}
F(void, nativeSetLogFile)(JNIEnv *e, jobject t, jstring path) {
    pthread_mutex_lock(&mu); cstr(e, path, logpath, sizeof logpath); pthread_mutex_unlock(&mu);
}
F(jbyteArray, nativeTakeLogs)(JNIEnv *e, jobject t) {
    pthread_mutex_lock(&mu); jbyteArray a = drain(e, &logb); pthread_mutex_unlock(&mu); return a;
}
F(jint, nativeMfiChallengeSizeForCertificate)(JNIEnv *e, jobject t, jbyteArray cert, jboolean mfi4, jint major) {
    if (!cert || !(*e)->GetArrayLength(e, cert)) return 0;
    return mfi4 || major >= 3 ? 32 : 20;   /* SHA-256 vs SHA-1 sized challenge */
}

/* ---------- pairing (TLV8 shaped, no real crypto) ---------- */

static const u8 *tlv(const bytes *b, int type, int *len) {
    for (int i = 0; i + 2 <= b->n; i += 2 + b->p[i + 1])
        if (b->p[i] == type && i + 2 + b->p[i + 1] <= b->n) { *len = b->p[i + 1]; return b->p + i + 2; }
    return NULL;
}
static jbyteArray tlv_msg(JNIEnv *e, int state, int type, const void *d, int n) {
    buf b = {0}; put1(&b, 6); put1(&b, 1); put1(&b, state);
    if (type >= 0) { put1(&b, type); put1(&b, n); put(&b, d, n); }
    jbyteArray a = jb(e, b.p, b.n); bfree(&b); return a;
}
/* 0 when the message carries the expected state and no error TLV */
static int tlv_check(JNIEnv *e, jbyteArray m, int state) {
    bytes b = in(e, m); int n, ok;
    const u8 *s = tlv(&b, 6, &n);
    ok = s && n == 1 && *s == state && !tlv(&b, 7, &n);
    free(b.p); return ok ? 0 : -1;
}
static jlong pair_create(JNIEnv *e, jbyteArray ident, jbyteArray priv) {
    bytes i = in(e, ident), k = in(e, priv);
    pthread_mutex_lock(&mu);
    obj *o = make(K_PAIR); jlong h = o ? o->h : 0;
    if (o) { snprintf(o->ident, sizeof o->ident, "%s", i.p); memcpy(o->priv, k.p, k.n < 32 ? k.n : 32); }
    pthread_mutex_unlock(&mu);
    free(i.p); free(k.p); return h;
}
static jbyteArray pair_pub(JNIEnv *e, jlong h, int state) {
    u8 pub[32]; pthread_mutex_lock(&mu);
    obj *o = get(h, K_PAIR); if (o) mix(pub, 32, o->priv, 32, "pub", 3, 0);
    pthread_mutex_unlock(&mu);
    return o ? tlv_msg(e, state, 3, pub, 32) : NULL;
}
static jbyteArray pair_ident(JNIEnv *e, jlong h, int state) {
    char id[128] = ""; pthread_mutex_lock(&mu);
    obj *o = get(h, K_PAIR); if (o) strcpy(id, o->ident);
    pthread_mutex_unlock(&mu);
    return o ? tlv_msg(e, state, 5, id, strlen(id)) : NULL;
}

F(jbyteArray, nativePairingIdentityKeyPair)(JNIEnv *e, jobject t, jbyteArray seed) {
    bytes s = in(e, seed); u8 k[64];
    if (s.n != 32) { free(s.p); return NULL; }
    memcpy(k, s.p, 32); mix(k + 32, 32, s.p, 32, "pub", 3, 0);
    free(s.p); return jb(e, k, 64);
}
F(jlong, nativePairingSetupCreate)(JNIEnv *e, jobject t, jint flags, jlong extra, jbyteArray ident, jbyteArray priv) { return pair_create(e, ident, priv); }
F(jlong, nativePairingVerifyCreate)(JNIEnv *e, jobject t, jint flags, jbyteArray ident, jbyteArray priv) { return pair_create(e, ident, priv); }
F(void, nativePairingDestroy)(JNIEnv *e, jobject t, jlong h) { drop(e, h, K_PAIR); }
F(jbyteArray, nativePairingSetupM1)(JNIEnv *e, jobject t, jlong h) { u8 m = 0; return get(h, K_PAIR) ? tlv_msg(e, 1, 0, &m, 1) : NULL; }
F(jint, nativePairingSetupM2)(JNIEnv *e, jobject t, jlong h, jbyteArray m, jbyteArray pw) { return tlv_check(e, m, 2); }
F(jbyteArray, nativePairingSetupM3)(JNIEnv *e, jobject t, jlong h) { return pair_pub(e, h, 3); }
F(jint, nativePairingSetupM4)(JNIEnv *e, jobject t, jlong h, jbyteArray m) { return tlv_check(e, m, 4); }
F(jbyteArray, nativePairingSetupM5)(JNIEnv *e, jobject t, jlong h) { return pair_ident(e, h, 5); }
F(jbyteArray, nativePairingSetupM6)(JNIEnv *e, jobject t, jlong h, jbyteArray m) {
    if (tlv_check(e, m, 6)) return NULL;
    bytes b = in(e, m); int n = 0; const u8 *k = tlv(&b, 3, &n);   /* the peer's public key, if given */
    jbyteArray a = jb(e, k, k ? n : 0); free(b.p); return a;
}
F(jbyteArray, nativePairingVerifyM1)(JNIEnv *e, jobject t, jlong h) { return pair_pub(e, h, 1); }
F(jint, nativePairingVerifyM2)(JNIEnv *e, jobject t, jlong h, jbyteArray m, jbyteArray peer) { return tlv_check(e, m, 2); }
F(jbyteArray, nativePairingVerifyM3)(JNIEnv *e, jobject t, jlong h) { return pair_ident(e, h, 3); }
F(jint, nativePairingVerifyM4)(JNIEnv *e, jobject t, jlong h, jbyteArray m) { return tlv_check(e, m, 4); }
F(jbyteArray, nativePairingVerifyDeriveKey)(JNIEnv *e, jobject t, jlong h, jbyteArray salt, jbyteArray info) {
    bytes s = in(e, salt), i = in(e, info); u8 k[32]; buf b = {0};
    pthread_mutex_lock(&mu);
    obj *o = get(h, K_PAIR);
    if (o) { put(&b, o->priv, 32); put(&b, s.p, s.n); mix(k, 32, b.p, b.n, i.p, i.n, 1); }
    pthread_mutex_unlock(&mu);
    bfree(&b); free(s.p); free(i.p);
    return o ? jb(e, k, 32) : NULL;
}

/* Pairing decision machine. Actions: 1 pair-setup, 2 pair-verify, 3 done, 0 plain (no pairing), -1 fail. */
F(jlong, nativePairingFlowCreate)(JNIEnv *e, jobject t, jint peerKnown) {
    pthread_mutex_lock(&mu);
    obj *o = make(K_PFLOW); if (o) { o->peer_known = peerKnown; o->state = peerKnown ? 2 : 1; }
    pthread_mutex_unlock(&mu);
    return o ? o->h : 0;
}
F(void, nativePairingFlowDestroy)(JNIEnv *e, jobject t, jlong h) { drop(e, h, K_PFLOW); }
F(jint, nativePairingFlowNextAction)(JNIEnv *e, jobject t, jlong h) {
    pthread_mutex_lock(&mu); obj *o = get(h, K_PFLOW); int s = o ? o->state : -1; pthread_mutex_unlock(&mu); return s;
}
F(void, nativePairingFlowOnSetupResult)(JNIEnv *e, jobject t, jlong h, jint forbidden, jint unsupported) {
    pthread_mutex_lock(&mu);
    obj *o = get(h, K_PFLOW); if (o) o->state = forbidden ? -1 : unsupported ? 0 : 2;
    pthread_mutex_unlock(&mu);
}
F(void, nativePairingFlowOnVerifyResult)(JNIEnv *e, jobject t, jlong h, jint ok) {
    pthread_mutex_lock(&mu);
    obj *o = get(h, K_PFLOW);
    if (o) { o->state = ok ? 3 : o->peer_known ? 1 : -1; o->peer_known = 0; }   /* a stale key pairs anew once */
    pthread_mutex_unlock(&mu);
}

/* ---------- iAP2 codec ---------- */

static const u8 DETECT[6] = {0xFF, 0x55, 0x02, 0x00, 0xEE, 0x10};
static u8 cks(const u8 *d, int n) { int s = 0; while (n-- > 0) s += *d++; return (u8)-s; }

/* Sum of the covered bytes plus the checksum is 0 mod 256; kind (header or payload) only picks the span the caller gives. */
F(jint, nativeIap2Checksum)(JNIEnv *e, jobject t, jbyteArray data, jint len, jint kind) {
    bytes b = in(e, data); int r = cks(b.p, len < b.n ? len : b.n); free(b.p); return r;
}
F(jint, nativeIap2IsDetectMarker)(JNIEnv *e, jobject t, jbyteArray data, jint len) {
    bytes b = in(e, data); int r = len >= 6 && b.n >= 6 && !memcmp(b.p, DETECT, 6); free(b.p); return r;
}
/* link version 1, 4 outstanding, 4096-byte packets, 1000 ms retransmit, 22 ms ack, 30 retries, 3 cumulative acks,
   control session id 10 (type 0, version 1) */
static const u8 SYN[] = {1, 4, 0x10, 0x00, 0x03, 0xE8, 0x00, 0x16, 30, 3, 10, 0, 1};
F(jbyteArray, nativeIap2SynParamDefaults)(JNIEnv *e, jobject t) { return jb(e, SYN, sizeof SYN); }

/* ---------- media ---------- */

static const int RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

F(jbyteArray, nativeMediaAdtsHeader)(JNIEnv *e, jobject t, jint size, jint rate, jint ch) {
    int fi = -1, len = size + 7;
    for (int i = 0; i < 13; i++) if (RATES[i] == rate) fi = i;
    if (fi < 0 || ch < 1 || ch > 7 || size < 0 || len > 0x1FFF) return NULL;
    u8 h[7] = {0xFF, 0xF1, (u8)((1 << 6) | (fi << 2) | (ch >> 2)), (u8)(((ch & 3) << 6) | (len >> 11)),
               (u8)(len >> 3), (u8)(((len & 7) << 5) | 0x1F), 0xFC};   /* AAC LC, no CRC, fullness 0x7FF, 1 block */
    return jb(e, h, 7);
}
F(jbyteArray, nativeMediaStripAdts)(JNIEnv *e, jobject t, jbyteArray frame) {
    bytes b = in(e, frame); jbyteArray a = NULL;
    if (b.n >= 7 && b.p[0] == 0xFF && (b.p[1] & 0xF6) == 0xF0) {
        int hl = (b.p[1] & 1) ? 7 : 9;
        if (b.n >= hl) a = jb(e, b.p + hl, b.n - hl);
    }
    free(b.p); return a;
}

/* splits Annex-B into NAL units: returns count, fills offsets and lengths */
static int nals(const u8 *p, int n, int *off, int *len, int max) {
    int c = 0, start = -1;
    for (int i = 0; i + 2 < n; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) {
            if (start >= 0 && c < max) { int end = i; while (end > start && p[end - 1] == 0) end--; off[c] = start; len[c++] = end - start; }
            start = i + 3; i += 2;
        }
    }
    if (start >= 0 && start < n && c < max) { off[c] = start; len[c++] = n - start; }
    return c;
}
F(jbyteArray, nativeMediaAvcC)(JNIEnv *e, jobject t, jbyteArray annexB) {
    bytes b = in(e, annexB); int off[64], len[64], c = nals(b.p, b.n, off, len, 64), sps = -1, pps = -1;
    for (int i = 0; i < c; i++) {
        int type = len[i] ? b.p[off[i]] & 0x1F : 0;
        if (type == 7 && sps < 0 && len[i] >= 4) sps = i;
        if (type == 8 && pps < 0) pps = i;
    }
    jbyteArray a = NULL;
    if (sps >= 0 && pps >= 0) {
        const u8 *s = b.p + off[sps]; buf o = {0};
        put1(&o, 1); put(&o, s + 1, 3); put1(&o, 0xFF); put1(&o, 0xE1);
        put16(&o, len[sps]); put(&o, s, len[sps]);
        put1(&o, 1); put16(&o, len[pps]); put(&o, b.p + off[pps], len[pps]);
        a = jb(e, o.p, o.n); bfree(&o);
    }
    free(b.p); return a;
}
F(jbyteArray, nativeMediaPackNals)(JNIEnv *e, jobject t, jbyteArray annexB) {
    bytes b = in(e, annexB); int off[256], len[256], c = nals(b.p, b.n, off, len, 256);
    buf o = {0};
    for (int i = 0; i < c; i++) if (len[i]) {
        u8 l[4] = {(u8)(len[i] >> 24), (u8)(len[i] >> 16), (u8)(len[i] >> 8), (u8)len[i]};
        put(&o, l, 4); put(&o, b.p + off[i], len[i]);
    }
    jbyteArray a = o.n ? jb(e, o.p, o.n) : NULL;
    bfree(&o); free(b.p); return a;
}

/* ---------- net-addr ---------- */

static void strip_scope(const char *h, char *out, int cap) {
    snprintf(out, cap, "%s", h);
    char *p = strchr(out, '%'); if (p) *p = 0;
}
static int is4(const char *h) { struct in_addr a; return inet_pton(AF_INET, h, &a) == 1; }
static int is6(const char *h, u8 *a6) { char s[128]; strip_scope(h, s, sizeof s); return inet_pton(AF_INET6, s, a6) == 1; }
/* 0 not an IP literal or unspecified, 1 IPv4, 2 other IPv6, 3 link-local IPv6 */
static int addr_rank(const char *h) {
    struct in_addr a; u8 a6[16]; static const u8 zero[16];
    if (inet_pton(AF_INET, h, &a) == 1) return a.s_addr != 0;
    if (!is6(h, a6) || !memcmp(a6, zero, 16)) return 0;
    return a6[0] == 0xFE && (a6[1] & 0xC0) == 0x80 ? 3 : 2;
}

F(jboolean, nativeNetaddrIsIpv4)(JNIEnv *e, jobject t, jstring host) {
    char h[128]; cstr(e, host, h, sizeof h); return is4(h);
}
F(jstring, nativeNetaddrStripScope)(JNIEnv *e, jobject t, jstring host) {
    char h[256], s[256]; cstr(e, host, h, sizeof h); strip_scope(h, s, sizeof s); return js(e, s);
}
/* Connectable IP literals: IPv4 first, then other IPv6, then link-local IPv6; input order kept, duplicates dropped. */
F(jobjectArray, nativeNetaddrCandidates)(JNIEnv *e, jobject t, jobjectArray addrs) {
    int n = addrs ? (*e)->GetArrayLength(e, addrs) : 0, c = 0;
    char (*h)[128] = calloc(n + 1, 128); int *rank = calloc(n + 1, sizeof(int)), *pick = calloc(n + 1, sizeof(int));
    for (int i = 0; i < n; i++) {
        jstring s = (*e)->GetObjectArrayElement(e, addrs, i);
        cstr(e, s, h[i], 128); rank[i] = addr_rank(h[i]);
        for (int k = 0; k < i; k++) if (!strcmp(h[k], h[i])) rank[i] = 0;
    }
    for (int r = 1; r <= 3; r++) for (int i = 0; i < n; i++) if (rank[i] == r) pick[c++] = i;
    jobjectArray out = (*e)->NewObjectArray(e, c, (*e)->FindClass(e, "java/lang/String"), NULL);
    for (int i = 0; i < c; i++) (*e)->SetObjectArrayElement(e, out, i, js(e, h[pick[i]]));
    free(h); free(rank); free(pick);
    return out;
}
/* IPv4: same /24 as the local IPv4. IPv6: link-local is on-link when any local IPv6 exists, else same /64. */
F(jboolean, nativeNetaddrIsSameNetwork)(JNIEnv *e, jobject t, jstring host, jstring local4, jobjectArray local6) {
    char h[128], l[128]; struct in_addr a, b; u8 h6[16], l6[16];
    cstr(e, host, h, sizeof h); cstr(e, local4, l, sizeof l);
    if (inet_pton(AF_INET, h, &a) == 1)
        return inet_pton(AF_INET, l, &b) == 1 && (ntohl(a.s_addr) >> 8) == (ntohl(b.s_addr) >> 8);
    if (!is6(h, h6)) return 0;
    int n = local6 ? (*e)->GetArrayLength(e, local6) : 0;
    for (int i = 0; i < n; i++) {
        cstr(e, (*e)->GetObjectArrayElement(e, local6, i), l, sizeof l);
        if (!is6(l, l6)) continue;
        if (h6[0] == 0xFE && (h6[1] & 0xC0) == 0x80) return 1;
        if (!memcmp(h6, l6, 8)) return 1;
    }
    return 0;
}

/* ---------- iAP2 link session ---------- */

typedef struct { obj *s; buf o, ev; jobject tr, sk; } ctx;

static void link_pkt(obj *s, buf *o, int ctl, int sid, const u8 *pl, int n) {
    int len = 9 + (n ? n + 1 : 0);
    u8 h[9] = {0xFF, 0x5A, (u8)(len >> 8), (u8)len, (u8)ctl, (u8)s->seq, (u8)s->peer_seq, (u8)sid, 0};
    h[8] = cks(h, 8); put(o, h, 9);
    if (n) { put(o, pl, n); put1(o, cks(pl, n)); }
}
static buf *dst(ctx *c) { return c->s->tunnel ? &c->s->tun : &c->o; }
static void send_raw(ctx *c, const u8 *m, int n) {
    c->s->seq = (c->s->seq + 1) & 0xFF;
    link_pkt(c->s, dst(c), 0x40, c->s->sid, m, n);
}
/* control message 40 40 len id params; returns 1 when sent, 0 when queued until the link is ready */
static int send_msg(ctx *c, int id, buf *params) {
    buf m = {0}; put16(&m, 0x4040); put16(&m, 6 + params->n); put16(&m, id); put(&m, params->p, params->n);
    int sent = c->s->ready;
    if (sent) send_raw(c, m.p, m.n); else put(&c->s->pend, m.p, m.n);
    bfree(&m); bfree(params); return sent;
}
static void param(buf *b, int id, const void *d, int n) { put16(b, n + 4); put16(b, id); put(b, d, n); }
static void event(ctx *c, int id, const u8 *d, int n) {
    int hd[2] = {id, n}; put(&c->ev, hd, sizeof hd); put(&c->ev, d, n);
}

/* Stand-in flow messages: 0x1D02 accepted -> -3; 0x5703 Wi-Fi and 0x4301 endpoint carry the flow-event bytes in param 0. */
static void on_msg(ctx *c, const u8 *m, int n) {
    int id = m[4] << 8 | m[5];
    event(c, id, m, n);
    if (id == 0x1D02) event(c, -3, m, 0);
    if ((id == 0x5703 || id == 0x4301) && n >= 10) {
        int pl = (m[6] << 8 | m[7]) - 4;
        if (pl >= 0 && 10 + pl <= n) event(c, id == 0x5703 ? -1 : -2, m + 10, pl);
    }
}
static void on_pkt(ctx *c, const u8 *p, int len) {
    obj *s = c->s; int ctl = p[4], pn = len > 9 ? len - 10 : 0; const u8 *pl = p + 9;
    if (ctl & 0x80) {   /* SYN: answer SYN+ACK with the same parameters, the link is ready */
        s->peer_seq = p[5];
        if (pn >= 4) s->peer_max = pl[2] << 8 | pl[3];
        for (int i = 10; i + 3 <= pn; i += 3) if (pl[i + 1] == 0) { s->sid = pl[i]; break; }
        link_pkt(s, dst(c), 0xC0, 0, pl, pn);
        if (!s->ready) {
            s->ready = 1; slog("iap2 link ready (peer max %d)", s->peer_max);
            for (int i = 0; i + 4 <= s->pend.n;) { int n = s->pend.p[i + 2] << 8 | s->pend.p[i + 3]; send_raw(c, s->pend.p + i, n); i += n; }
            s->pend.n = 0;
        }
        return;
    }
    if (!pn) return;
    s->peer_seq = p[5];
    link_pkt(s, dst(c), 0x40, 0, NULL, 0);
    for (int i = 0; i + 6 <= pn && pl[i] == 0x40 && pl[i + 1] == 0x40;) {
        int n = pl[i + 2] << 8 | pl[i + 3];
        if (n < 6 || i + n > pn) break;
        on_msg(c, pl + i, n); i += n;
    }
}
static void feed(ctx *c, const u8 *d, int n) {
    buf *rx = &c->s->rx; put(rx, d, n);
    while (rx->n) {
        u8 *p = rx->p;
        if (p[0] != 0xFF) { take(rx, 1); continue; }
        if (rx->n < 2) break;
        if (p[1] == 0x55) {
            if (rx->n < 6) break;
            if (!memcmp(p, DETECT, 6) && !c->s->detect_sent) { put(dst(c), DETECT, 6); c->s->detect_sent = 1; }
            take(rx, 6); continue;
        }
        if (p[1] != 0x5A) { take(rx, 1); continue; }
        if (rx->n < 9) break;
        int len = p[2] << 8 | p[3];
        if (len < 9 || cks(p, 8) != p[8]) { take(rx, 1); continue; }
        if (rx->n < len) break;
        on_pkt(c, p, len); take(rx, len);
    }
}
static int begin(JNIEnv *e, ctx *c, jlong h) {
    memset(c, 0, sizeof *c);
    pthread_mutex_lock(&mu);
    c->s = get(h, K_SESS);
    if (!c->s) { pthread_mutex_unlock(&mu); return 0; }
    if (c->s->transport) c->tr = (*e)->NewLocalRef(e, c->s->transport);
    if (c->s->sink) c->sk = (*e)->NewLocalRef(e, c->s->sink);
    return 1;
}
/* unlocks, then hands the outbound bytes to the TransportSender and the events to the EventSink */
static void end(JNIEnv *e, ctx *c) {
    pthread_mutex_unlock(&mu);
    if (c->tr && c->o.n) {
        jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, c->tr), "send", "([B)V");
        (*e)->CallVoidMethod(e, c->tr, m, jb(e, c->o.p, c->o.n));
    }
    if (c->sk) {
        jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, c->sk), "onEvent", "(I[B)V");
        for (int i = 0; i + 8 <= c->ev.n && !(*e)->ExceptionCheck(e);) {
            int hd[2]; memcpy(hd, c->ev.p + i, 8);
            (*e)->CallVoidMethod(e, c->sk, m, hd[0], jb(e, c->ev.p + i + 8, hd[1]));
            i += 8 + hd[1];
        }
    }
    bfree(&c->o); bfree(&c->ev);
}

F(jlong, nativeSessionCreate)(JNIEnv *e, jobject t, jlong deviceEndpoint) {
    pthread_mutex_lock(&mu);
    obj *o = make(K_SESS); if (o) o->sid = 10;
    pthread_mutex_unlock(&mu);
    return o ? o->h : 0;
}
F(void, nativeSessionDestroy)(JNIEnv *e, jobject t, jlong h) { drop(e, h, K_SESS); }
F(void, nativeSetTransport)(JNIEnv *e, jobject t, jlong h, jobject sender) {
    ctx c; if (!begin(e, &c, h)) return;
    if (c.s->transport) (*e)->DeleteGlobalRef(e, c.s->transport);
    c.s->transport = sender ? (*e)->NewGlobalRef(e, sender) : NULL;
    c.tr = c.sk = NULL; end(e, &c);
}
F(void, nativeSessionSetEventSink)(JNIEnv *e, jobject t, jlong h, jobject sink) {
    ctx c; if (!begin(e, &c, h)) return;
    if (c.s->sink) (*e)->DeleteGlobalRef(e, c.s->sink);
    c.s->sink = sink ? (*e)->NewGlobalRef(e, sink) : NULL;
    c.tr = c.sk = NULL; end(e, &c);
}
F(void, nativeSessionBtAttached)(JNIEnv *e, jobject t, jlong h) {
    ctx c; if (!begin(e, &c, h)) return;
    slog("iap2 transport attached"); end(e, &c);
}
F(jint, nativeSessionFeed)(JNIEnv *e, jobject t, jlong h, jbyteArray data) {
    ctx c; bytes b = in(e, data);
    if (!begin(e, &c, h)) { free(b.p); return -1; }
    feed(&c, b.p, b.n); end(e, &c); free(b.p);
    return b.n;
}
F(jint, nativeSessionTick)(JNIEnv *e, jobject t, jlong h) { return 20; }
F(jint, nativeSessionLinkReady)(JNIEnv *e, jobject t, jlong h) {
    pthread_mutex_lock(&mu); obj *o = get(h, K_SESS); int r = o && o->ready; pthread_mutex_unlock(&mu); return r;
}
F(jint, nativeSessionPeerMaxControl)(JNIEnv *e, jobject t, jlong h) {
    pthread_mutex_lock(&mu); obj *o = get(h, K_SESS); int r = o ? o->peer_max : 0; pthread_mutex_unlock(&mu); return r;
}
F(jstring, nativeSessionTakeEvents)(JNIEnv *e, jobject t, jlong h, jint kind) { return js(e, "{\"events\":[]}"); }

/* identification: 0 name, 1 Bluetooth MAC, 2 language, 3 tz offset (s16), 4 dst, 5 wireless allowed, 6 CarPlay paired */
F(void, nativeSessionFlowStart)(JNIEnv *e, jobject t, jlong h, jbyteArray name, jbyteArray mac, jbyteArray lang,
                                jint tz, jint dstf, jint wireless, jint paired) {
    bytes n = in(e, name), m = in(e, mac), l = in(e, lang); buf p = {0}; u8 v[2] = {(u8)(tz >> 8), (u8)tz};
    param(&p, 0, n.p, n.n); param(&p, 1, m.p, m.n); param(&p, 2, l.p, l.n); param(&p, 3, v, 2);
    v[0] = dstf; param(&p, 4, v, 1); v[0] = wireless; param(&p, 5, v, 1); v[0] = paired; param(&p, 6, v, 1);
    ctx c;
    if (begin(e, &c, h)) { send_msg(&c, 0x1D01, &p); end(e, &c); } else bfree(&p);
    free(n.p); free(m.p); free(l.p);
}
static jint send_one(JNIEnv *e, jlong h, int id, int pid, const void *d, int n) {
    buf p = {0}; ctx c;
    if (pid >= 0) param(&p, pid, d, n); else put(&p, d, n);
    if (!begin(e, &c, h)) { bfree(&p); return -1; }
    int r = send_msg(&c, id, &p); end(e, &c); return r;
}
F(jint, nativeSessionStartIdentification)(JNIEnv *e, jobject t, jlong h) { return send_one(e, h, 0x1D00, -1, NULL, 0); }
F(jint, nativeSessionSendPowerUpdate)(JNIEnv *e, jobject t, jlong h, jint type, jint value) {
    u8 v[2] = {(u8)(value >> 8), (u8)value}; return send_one(e, h, 0xAE01, type, v, 2);
}
F(jint, nativeSessionSendNowPlaying)(JNIEnv *e, jobject t, jlong h, jbyteArray json) {
    bytes b = in(e, json); jint r = send_one(e, h, 0x5001, 0, b.p, b.n); free(b.p); return r;
}
F(jint, nativeSessionSendMediaLibrary)(JNIEnv *e, jobject t, jlong h, jint kind, jbyteArray json) {
    bytes b = in(e, json); jint r = send_one(e, h, 0x4C00 | (kind & 0xFF), 0, b.p, b.n); free(b.p); return r;
}
/* a whole control message (40 40 len id params) sent as it is */
F(jint, nativeSessionSendControl)(JNIEnv *e, jobject t, jlong h, jbyteArray msg) {
    bytes b = in(e, msg); ctx c; int r = -1;
    if (begin(e, &c, h)) {
        r = c.s->ready;
        if (r) send_raw(&c, b.p, b.n); else put(&c.s->pend, b.p, b.n);
        end(e, &c);
    }
    free(b.p); return r;
}
/* a whole control message handled as if it had arrived; returns its id */
F(jint, nativeSessionDispatchRaw)(JNIEnv *e, jobject t, jlong h, jbyteArray msg) {
    bytes b = in(e, msg); ctx c; int r = -1;
    if (b.n >= 6 && begin(e, &c, h)) { on_msg(&c, b.p, b.n); r = b.p[4] << 8 | b.p[5]; end(e, &c); }
    free(b.p); return r;
}

/* iAP2 over the AirPlay tunnel: after attach the session's outbound goes to the tunnel queue */
F(jint, nativeAirplayTunnelAttach)(JNIEnv *e, jobject t, jlong ap, jlong h) {
    pthread_mutex_lock(&mu);
    obj *s = get(h, K_SESS); int r = s && get(ap, K_AP) ? 0 : -1;
    if (!r) s->tunnel = 1;
    pthread_mutex_unlock(&mu); return r;
}
F(void, nativeAirplayTunnelDetach)(JNIEnv *e, jobject t, jlong h) {
    pthread_mutex_lock(&mu); obj *s = get(h, K_SESS); if (s) s->tunnel = 0; pthread_mutex_unlock(&mu);
}
F(jbyteArray, nativeAirplayTunnelFeed)(JNIEnv *e, jobject t, jlong h, jbyteArray raw) {
    ctx c; bytes b = in(e, raw); jbyteArray a = NULL;
    if (begin(e, &c, h)) { feed(&c, b.p, b.n); a = drain(e, &c.s->tun); end(e, &c); }
    free(b.p); return a;
}
F(jbyteArray, nativeAirplayTunnelDrain)(JNIEnv *e, jobject t, jlong h) {
    pthread_mutex_lock(&mu); obj *s = get(h, K_SESS); jbyteArray a = s ? drain(e, &s->tun) : NULL;
    pthread_mutex_unlock(&mu); return a;
}

/* ---------- AirPlay control ---------- */

enum { R_PLAIN, R_PAIR, R_SETUP };
static const char *WAIT = "{\"wait\":true,\"status\":0}", *NOWAIT = "{\"wait\":false,\"status\":0}", *BAD = "{\"wait\":false,\"status\":-1}";

/* queues one request; wait = a reply is awaited */
static jstring request(JNIEnv *e, jlong h, const char *method, const char *path, buf *body, int req, int wait) {
    pthread_mutex_lock(&mu);
    obj *o = get(h, K_AP);
    if (o) {
        o->cseq++;
        putf(&o->out, "%s %s RTSP/1.0\r\nCSeq: %d\r\nContent-Type: application/json\r\nContent-Length: %d\r\n\r\n",
             method, path ? path : o->url[0] ? o->url : "*", o->cseq, body->n);
        put(&o->out, body->p, body->n);
        if (wait) { o->await = o->cseq; o->req = req; }
    }
    pthread_mutex_unlock(&mu);
    bfree(body);
    return js(e, o ? (wait ? WAIT : NOWAIT) : BAD);
}
static jstring command(JNIEnv *e, jlong h, const char *json) {
    buf b = {0}; putf(&b, "%s", json); return request(e, h, "POST", "/command", &b, R_PLAIN, 1);
}
static int hdr_int(const u8 *p, int n, const char *name) {
    int l = strlen(name);
    for (int i = 0; i + l < n; i++)
        if ((i == 0 || p[i - 1] == '\n') && !strncasecmp((const char *)p + i, name, l)) return atoi((const char *)p + i + l);
    return -1;
}
/* length of the first whole RTSP message in b, 0 while incomplete; *hl = header length, *cl = body length */
static int msg_len(buf *b, int *hl, int *cl) {
    u8 *end = b->n ? memmem(b->p, b->n, "\r\n\r\n", 4) : NULL;
    if (!end) return 0;
    *hl = end - b->p + 4; *cl = hdr_int(b->p, *hl, "content-length:");
    if (*cl < 0) *cl = 0;
    return b->n >= *hl + *cl ? *hl + *cl : 0;
}
/* pointer to the value of "key" in a JSON text, or NULL */
static const char *jfind(const char *j, const char *key) {
    char k[64]; snprintf(k, sizeof k, "\"%s\"", key);
    const char *p = strstr(j, k);
    if (!p) return NULL;
    for (p += strlen(k); *p == ' ' || *p == ':'; p++) {}
    return p;
}
static void jstrval(const char *j, const char *key, char *out, int cap) {
    const char *p = jfind(j, key); out[0] = 0;
    if (!p || *p != '"') return;
    int i = 0; for (p++; *p && *p != '"' && i < cap - 1; p++) out[i++] = *p;
    out[i] = 0;
}
/* body is a non-empty JSON object: its members follow the given prefix */
static void splice(buf *r, const char *body) {
    while (*body == ' ' || *body == '\r' || *body == '\n') body++;
    const char *q = body + 1; while (*q == ' ' || *q == '\r' || *q == '\n') q++;
    if (*body == '{' && *q && *q != '}') { put1(r, ','); put(r, q, strlen(q)); }
    else put1(r, '}');
}

F(jlong, nativeAirplayCreate)(JNIEnv *e, jobject t, jint flags, jbyteArray ident, jbyteArray priv, jbyteArray name,
                              jint peerKnown, jbyteArray setupCode) {
    bytes i = in(e, ident), k = in(e, priv), n = in(e, name);
    pthread_mutex_lock(&mu);
    obj *o = make(K_AP); jlong h = o ? o->h : 0;
    if (o) {
        snprintf(o->ident, sizeof o->ident, "%s", i.p); snprintf(o->name, sizeof o->name, "%s", n.p);
        memcpy(o->priv, k.p, k.n < 32 ? k.n : 32); o->peer_known = peerKnown;
    }
    pthread_mutex_unlock(&mu);
    free(i.p); free(k.p); free(n.p); return h;
}
F(void, nativeAirplayDestroy)(JNIEnv *e, jobject t, jlong h) { drop(e, h, K_AP); }

static void set_str(JNIEnv *e, jlong h, jbyteArray v, int which) {
    bytes b = in(e, v); pthread_mutex_lock(&mu);
    obj *o = get(h, K_AP);
    if (o) {
        if (which == 0) snprintf(o->dev, sizeof o->dev, "%s", b.p);
        if (which == 1) snprintf(o->url, sizeof o->url, "%s", b.p);
        if (which == 2) { buf x = {0}; hex(&x, b.p, b.n < 64 ? b.n : 64); snprintf(o->peerpub, sizeof o->peerpub, "%s", cs(&x)); bfree(&x); }
    }
    pthread_mutex_unlock(&mu); free(b.p);
}
F(void, nativeAirplaySetIdentity)(JNIEnv *e, jobject t, jlong h, jbyteArray dev, jbyteArray uuid, jbyteArray os, jbyteArray ver) { set_str(e, h, dev, 0); }
F(void, nativeAirplaySetIdentityEx)(JNIEnv *e, jobject t, jlong h, jbyteArray dev, jbyteArray mac, jbyteArray model, jbyteArray name,
                                    jbyteArray build, jbyteArray uuid, jbyteArray os, jbyteArray ver) { set_str(e, h, dev, 0); }
F(void, nativeAirplaySetStreamUrlBase)(JNIEnv *e, jobject t, jlong h, jbyteArray base) { set_str(e, h, base, 1); }
F(void, nativeAirplaySetPeerPublicKey)(JNIEnv *e, jobject t, jlong h, jbyteArray key) { set_str(e, h, key, 2); }
F(void, nativeAirplaySetAuthType)(JNIEnv *e, jobject t, jlong h, jint type) {
    pthread_mutex_lock(&mu); obj *o = get(h, K_AP); if (o) o->auth = type; pthread_mutex_unlock(&mu);
}
F(void, nativeAirplaySetTimingPort)(JNIEnv *e, jobject t, jlong h, jint port) {
    pthread_mutex_lock(&mu); obj *o = get(h, K_AP); if (o) o->timing_port = port; pthread_mutex_unlock(&mu);
}
F(jstring, nativeAirplayInfo)(JNIEnv *e, jobject t, jlong h) {
    buf r = {0}; pthread_mutex_lock(&mu);
    obj *o = get(h, K_AP);
    if (o) { putf(&r, "{\"wait\":false,\"status\":0,\"deviceID\":"); jesc(&r, o->dev);
             putf(&r, ",\"displayUuid\":"); jesc(&r, o->display);
             putf(&r, ",\"timingPort\":%d,\"eventPort\":%d,\"peerKnown\":%s}", o->timing_port, o->event_port, o->peer_known ? "true" : "false"); }
    pthread_mutex_unlock(&mu);
    jstring s = js(e, o ? cs(&r) : BAD); bfree(&r); return s;
}
F(jstring, nativeAirplaySdpPorts)(JNIEnv *e, jobject t, jlong h) {
    char s[96]; pthread_mutex_lock(&mu); obj *o = get(h, K_AP);
    snprintf(s, sizeof s, "{\"wait\":false,\"status\":0,\"timingPort\":%d}", o ? o->timing_port : 0);
    pthread_mutex_unlock(&mu); return js(e, o ? s : BAD);
}
F(jstring, nativeAirplayMarkPlanModes)(JNIEnv *e, jobject t, jlong h) { return js(e, get(h, K_AP) ? NOWAIT : BAD); }
F(jbyteArray, nativeAirplayTakeOutbound)(JNIEnv *e, jobject t, jlong h) {
    pthread_mutex_lock(&mu); obj *o = get(h, K_AP); jbyteArray a = o ? drain(e, &o->out) : NULL; pthread_mutex_unlock(&mu); return a;
}

/* the awaited reply: {"wait":false,"status":N, extras, members of the reply body} */
F(jstring, nativeAirplayOnBytes)(JNIEnv *e, jobject t, jlong h, jbyteArray data) {
    bytes b = in(e, data); buf r = {0}; int hl, cl, n;
    pthread_mutex_lock(&mu);
    obj *o = get(h, K_AP);
    if (!o) putf(&r, "%s", BAD);
    else if (!o->await) putf(&r, "%s", NOWAIT);
    else {
        put(&o->rx, b.p, b.n);
        while (!r.n && (n = msg_len(&o->rx, &hl, &cl))) {
            int status = 0, seq = hdr_int(o->rx.p, hl, "cseq:");
            sscanf((const char *)o->rx.p, "RTSP/1.0 %d", &status);
            char *body = strndup((const char *)o->rx.p + hl, cl);
            take(&o->rx, n);
            if (seq < 0 || seq == o->await) {
                putf(&r, "{\"wait\":false,\"status\":%d", status);
                if (o->req == R_PAIR && status == 200) {
                    static const char *names[] = {"sharedSecret", "phoneWriteKey", "eventsWriteKey", "eventsReadKey"};
                    u8 k[32];
                    for (int i = 0; i < 4; i++) {
                        mix(k, 32, o->priv, 32, o->peerpub, strlen(o->peerpub), 10 + i);
                        putf(&r, ",\"%s\":\"", names[i]); hex(&r, k, 32); put1(&r, '"');
                    }
                }
                if (o->req == R_SETUP && status == 200) {
                    jstrval(body, "displayUuid", o->display, sizeof o->display);
                    const char *p = jfind(body, "eventPort"); if (p) o->event_port = atoi(p);
                }
                splice(&r, body);
                slog("airplay reply %d status %d", seq, status);
                o->await = 0;
            }
            free(body);
        }
        if (!r.n) putf(&r, "{\"wait\":true}");
    }
    pthread_mutex_unlock(&mu);
    jstring s = js(e, cs(&r)); bfree(&r); free(b.p); return s;
}

F(jstring, nativeAirplayStartPairing)(JNIEnv *e, jobject t, jlong h) {
    buf b = {0}; u8 pub[32]; pthread_mutex_lock(&mu); obj *o = get(h, K_AP);
    if (o) { mix(pub, 32, o->priv, 32, "pub", 3, 0); putf(&b, "{\"identifier\":"); jesc(&b, o->ident);
             putf(&b, ",\"publicKey\":\""); hex(&b, pub, 32); putf(&b, "\"}"); }
    pthread_mutex_unlock(&mu);
    return request(e, h, "POST", "/pair-setup", &b, R_PAIR, 1);
}
F(jstring, nativeAirplayProvidePin)(JNIEnv *e, jobject t, jlong h, jbyteArray pin) {
    bytes p = in(e, pin); buf b = {0}; putf(&b, "{\"pin\":"); jesc(&b, (char *)p.p); put1(&b, '}'); free(p.p);
    return request(e, h, "POST", "/pair-pin-start", &b, R_PAIR, 1);
}
F(jstring, nativeAirplayControlSetup)(JNIEnv *e, jobject t, jlong h) {
    buf b = {0}; pthread_mutex_lock(&mu); obj *o = get(h, K_AP);
    if (o) { putf(&b, "{\"deviceID\":"); jesc(&b, o->dev); putf(&b, ",\"name\":"); jesc(&b, o->name);
             putf(&b, ",\"sessionUUID\":\"%016llx\",\"timingPort\":%d,\"timingProtocol\":\"NTP\"}", (long long)h * 2654435761LL, o->timing_port); }
    pthread_mutex_unlock(&mu);
    return request(e, h, "SETUP", NULL, &b, R_SETUP, 1);
}
static jstring body_req(JNIEnv *e, jlong h, const char *method, const char *path, jbyteArray json, int req) {
    bytes j = in(e, json); buf b = {0}; put(&b, j.p, j.n); free(j.p);
    if (!b.n) putf(&b, "{}");
    return request(e, h, method, path, &b, req, 1);
}
F(jstring, nativeAirplaySetupAuto)(JNIEnv *e, jobject t, jlong h, jbyteArray json) { return body_req(e, h, "SETUP", NULL, json, R_SETUP); }
F(jstring, nativeAirplayStreamSetup)(JNIEnv *e, jobject t, jlong h, jbyteArray json) { return body_req(e, h, "SETUP", NULL, json, R_PLAIN); }
F(jstring, nativeAirplaySetupPlan)(JNIEnv *e, jobject t, jlong h, jbyteArray json, jint afterControl) { return body_req(e, h, "SETUP", NULL, json, R_PLAIN); }
F(jstring, nativeAirplayAnnounce)(JNIEnv *e, jobject t, jlong h, jbyteArray json) { return body_req(e, h, "ANNOUNCE", NULL, json, R_PLAIN); }
static jstring sdp(JNIEnv *e, jlong h, int timing, int control, jbyteArray json) {
    bytes j = in(e, json); buf b = {0};
    putf(&b, "{\"timingPort\":%d,\"controlPort\":%d,\"announce\":%s}", timing, control, j.n ? (char *)j.p : "null");
    free(j.p); return request(e, h, "ANNOUNCE", NULL, &b, R_PLAIN, 1);
}
F(jstring, nativeAirplayBeginSdpSequence)(JNIEnv *e, jobject t, jlong h, jint tp, jint cp, jbyteArray json) { return sdp(e, h, tp, cp, json); }
F(jstring, nativeAirplayBeginSdpAfterControl)(JNIEnv *e, jobject t, jlong h, jint tp, jint cp, jbyteArray json) { return sdp(e, h, tp, cp, json); }
F(jstring, nativeAirplayAssertModes)(JNIEnv *e, jobject t, jlong h) { return command(e, h, "{\"type\":\"changeModes\",\"screen\":\"borrow\"}"); }
F(void, nativeAirplayAssertModesControl)(JNIEnv *e, jobject t, jlong h) {
    buf b = {0}; putf(&b, "{\"type\":\"changeModes\",\"screen\":\"borrow\"}"); request(e, h, "POST", "/command", &b, R_PLAIN, 0);
}
F(jstring, nativeAirplayModesScreen)(JNIEnv *e, jobject t, jlong h, jint toIos) {
    return command(e, h, toIos ? "{\"type\":\"changeModes\",\"screenOwnedByIos\":true}" : "{\"type\":\"changeModes\",\"screenOwnedByIos\":false}");
}
F(jstring, nativeAirplayRequestCarUi)(JNIEnv *e, jobject t, jlong h) { return command(e, h, "{\"type\":\"requestUI\"}"); }
F(jstring, nativeAirplaySendCommand)(JNIEnv *e, jobject t, jlong h, jbyteArray json) { return body_req(e, h, "POST", "/command", json, R_PLAIN); }
F(jstring, nativeAirplaySendSetPeers)(JNIEnv *e, jobject t, jlong h, jbyteArray json, jint ext) {
    return body_req(e, h, "SETPEERS", ext ? "/setpeersx" : "/setpeers", json, R_PLAIN);
}
F(jstring, nativeAirplaySendFlush)(JNIEnv *e, jobject t, jlong h, jlong stream, jint seq, jint rtp) {
    buf b = {0}; putf(&b, "{\"streamID\":%lld,\"seq\":%d,\"rtpTime\":%u}", (long long)stream, seq & 0xFFFF, (unsigned)rtp);
    return request(e, h, "FLUSH", NULL, &b, R_PLAIN, 1);
}
F(jstring, nativeAirplaySendHidSetInputMode)(JNIEnv *e, jobject t, jlong h, jbyteArray uuid, jint mode) {
    bytes u = in(e, uuid); buf b = {0};
    putf(&b, "{\"type\":\"hidSetInputMode\",\"uuid\":"); jesc(&b, (char *)u.p); putf(&b, ",\"mode\":%d}", mode); free(u.p);
    return request(e, h, "POST", "/command", &b, R_PLAIN, 1);
}
static jstring iap(JNIEnv *e, jlong h, jbyteArray data, int wait) {
    bytes d = in(e, data); buf b = {0};
    putf(&b, "{\"type\":\"iap\",\"data\":\""); hex(&b, d.p, d.n); putf(&b, "\"}"); free(d.p);
    return request(e, h, "POST", "/command", &b, R_PLAIN, wait);
}
F(jstring, nativeAirplaySendIap)(JNIEnv *e, jobject t, jlong h, jbyteArray data) { return iap(e, h, data, 1); }
F(void, nativeAirplaySendIapControl)(JNIEnv *e, jobject t, jlong h, jbyteArray data) { iap(e, h, data, 0); }
F(jstring, nativeAirplayFetchVolume)(JNIEnv *e, jobject t, jlong h) {
    buf b = {0}; putf(&b, "{\"get\":\"volume\"}"); return request(e, h, "GET_PARAMETER", NULL, &b, R_PLAIN, 1);
}
F(jstring, nativeAirplayApplyVolume)(JNIEnv *e, jobject t, jlong h, jint db) {
    buf b = {0}; putf(&b, "{\"dbX100\":%d}", db); return request(e, h, "SET_PARAMETER", NULL, &b, R_PLAIN, 1);
}
F(jstring, nativeAirplayKeepAlive)(JNIEnv *e, jobject t, jlong h) {
    buf b = {0}; return request(e, h, "POST", "/feedback", &b, R_PLAIN, 1);
}
F(jstring, nativeAirplayTeardown)(JNIEnv *e, jobject t, jlong h) {
    buf b = {0}; return request(e, h, "TEARDOWN", NULL, &b, R_PLAIN, 1);
}

/* decision machine over {"event","status"} reports */
F(jlong, nativeAirplayFlowBegin)(JNIEnv *e, jobject t, jint noPairing) {
    pthread_mutex_lock(&mu); obj *o = make(K_FLOW); if (o) o->no_pair = noPairing; pthread_mutex_unlock(&mu);
    return o ? o->h : 0;
}
F(void, nativeAirplayFlowDestroy)(JNIEnv *e, jobject t, jlong h) { drop(e, h, K_FLOW); }
F(jstring, nativeAirplayFlowStep)(JNIEnv *e, jobject t, jlong h, jbyteArray report) {
    bytes b = in(e, report); char ev[32]; const char *a = "fail";
    jstrval((char *)b.p, "event", ev, sizeof ev);
    const char *sp = jfind((char *)b.p, "status"); int st = sp ? atoi(sp) : -1;
    pthread_mutex_lock(&mu);
    obj *o = get(h, K_FLOW);
    if (o && !strcmp(ev, "connected")) a = o->no_pair ? "setup" : "pair";
    else if (o && !strcmp(ev, "pair"))
        a = st == 200 ? "setup" : st == 403 || st == -1 ? "retry" : st == 404 || st == 405 || st == 501 ? "setup" : "fail";
    else if (o && !strcmp(ev, "setup")) a = st == 200 ? "done" : "retry";
    pthread_mutex_unlock(&mu);
    free(b.p);
    char s[48]; snprintf(s, sizeof s, "{\"action\":\"%s\"}", a); return js(e, s);
}

/* ---------- plans and audio ---------- */

static void audio_json(buf *b, int pcm, const char *typekey, int controlPort) {
    putf(b, "{\"%s\":96,\"codec\":\"%s\",\"sampleRate\":44100,\"channels\":2,\"samplesPerFrame\":%d", typekey,
         pcm ? "PCM" : "AAC_LC", pcm ? 352 : 1024);
    if (controlPort > 0) putf(b, ",\"controlPort\":%d", controlPort);
    put1(b, '}');
}
F(jstring, nativeAirplayAudioCandidates)(JNIEnv *e, jobject t, jlong h, jint compat) {
    buf b = {0}; put1(&b, '['); audio_json(&b, compat != 0, "streamType", 0); put1(&b, ',');
    audio_json(&b, compat == 0, "streamType", 0); put1(&b, ']');
    jstring s = js(e, cs(&b)); bfree(&b); return s;
}
F(jstring, nativeAirplayPlanFromInfo)(JNIEnv *e, jobject t, jlong h, jint compat, jint tunnel, jint controlPort) {
    buf b = {0}; pthread_mutex_lock(&mu); obj *o = get(h, K_AP);
    if (o && o->display[0]) {
        putf(&b, "{\"streams\":[{\"type\":110,\"displayUuid\":"); jesc(&b, o->display); put1(&b, '}');
        if (controlPort > 0) { put1(&b, ','); audio_json(&b, compat != 0, "type", controlPort); }
        putf(&b, "],\"tunnel\":%s}", tunnel ? "true" : "false");
    }
    pthread_mutex_unlock(&mu);
    jstring s = js(e, cs(&b)); bfree(&b); return s;
}
F(jstring, nativeAirplayAudioPlanFromInfo)(JNIEnv *e, jobject t, jlong h, jint compat, jint controlPort) {
    buf b = {0}; putf(&b, "{\"streams\":["); audio_json(&b, compat != 0, "type", controlPort); putf(&b, "]}");
    jstring s = js(e, get(h, K_AP) ? cs(&b) : ""); bfree(&b); return s;
}
static uint64_t mono_ns(void) { struct timespec ts; clock_gettime(CLOCK_MONOTONIC, &ts); return ts.tv_sec * 1000000000ULL + ts.tv_nsec; }
/* RTP timestamp of now at the sample rate, 32-bit */
F(jlong, nativeAirplayAudioPhaseTs)(JNIEnv *e, jobject t, jlong h, jint rate) {
    uint64_t ns = mono_ns();
    return (jlong)(((ns / 1000000000ULL) * rate + (ns % 1000000000ULL) * rate / 1000000000ULL) & 0xFFFFFFFFULL);
}
static void be32(u8 *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static uint64_t ntp(uint32_t epochSecs, uint64_t ns) {
    return ((uint64_t)(epochSecs + (uint32_t)(ns / 1000000000ULL)) << 32) | (((ns % 1000000000ULL) << 32) / 1000000000ULL);
}
/* RTP header + payload (16-bit samples byte-swapped when pcmSwapBe) + 8-byte nonce, LE; not encrypted */
F(jbyteArray, nativeAirplayAudioSealPacket)(JNIEnv *e, jobject t, jbyteArray key, jint seq, jint ts, jint pt, jint marker,
                                            jlong nonce, jbyteArray payload, jint swap) {
    bytes p = in(e, payload); buf b = {0}; u8 h[12] = {0x80, (u8)((marker ? 0x80 : 0) | (pt & 0x7F)), (u8)(seq >> 8), (u8)seq};
    be32(h + 4, ts); put(&b, h, 12);
    if (swap) for (int i = 0; i + 1 < p.n; i += 2) { u8 x = p.p[i]; p.p[i] = p.p[i + 1]; p.p[i + 1] = x; }
    put(&b, p.p, p.n);
    for (int i = 0; i < 8; i++) put1(&b, (int)(nonce >> (8 * i)));
    jbyteArray a = jb(e, b.p, b.n); bfree(&b); free(p.p); return a;
}
/* sync: 0x90/0x80, 0xD4, seq, current RTP ts, NTP now, next RTP ts */
F(jbyteArray, nativeAirplayAudioSyncPacket)(JNIEnv *e, jobject t, jint seq, jint cur, jint next, jlong uptime, jint first, jint epoch) {
    u8 p[20] = {(u8)(first ? 0x90 : 0x80), 0xD4, (u8)(seq >> 8), (u8)seq};
    uint64_t n = ntp((uint32_t)epoch, (uint64_t)uptime);
    be32(p + 4, cur); be32(p + 8, n >> 32); be32(p + 12, (uint32_t)n); be32(p + 16, next);
    return jb(e, p, 20);
}
/* retransmit request (payload type 0x55): first missing seq, else -1 */
F(jint, nativeAirplayParseRetransmitRequest)(JNIEnv *e, jobject t, jbyteArray pkt) {
    bytes b = in(e, pkt); int r = b.n >= 8 && (b.p[1] & 0x7F) == 0x55 ? b.p[4] << 8 | b.p[5] : -1; free(b.p); return r;
}
/* NTP timing (payload type 0x52 -> 0x53): origin = the request's transmit time */
F(jbyteArray, nativeAirplayTimingRespond)(JNIEnv *e, jobject t, jbyteArray pkt, jlong arrival, jlong transmit, jlong epoch) {
    bytes b = in(e, pkt);
    if (b.n < 32 || (b.p[1] & 0x7F) != 0x52) { free(b.p); return NULL; }
    u8 r[32] = {0x80, 0xD3, 0x00, 0x07};
    uint32_t secs = (uint32_t)(epoch + 2208988800LL);
    uint64_t rx = (uint64_t)secs << 32, tx = ntp(secs, (uint64_t)(transmit - arrival));
    memcpy(r + 8, b.p + 24, 8);
    be32(r + 16, rx >> 32); be32(r + 20, (uint32_t)rx); be32(r + 24, tx >> 32); be32(r + 28, (uint32_t)tx);
    free(b.p); return jb(e, r, 32);
}
F(jbyteArray, nativeAirplayChachaOpen)(JNIEnv *e, jobject t, jbyteArray key, jbyteArray nonce, jbyteArray aad, jbyteArray sealed) {
    bytes s = in(e, sealed); jbyteArray a = s.n >= 16 ? jb(e, s.p, s.n - 16) : NULL;   /* drops the tag; nothing is decrypted */
    free(s.p); return a;
}

/* ---------- screen stream (128-byte header, little-endian) ---------- */

static void le32(u8 *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static void lef(u8 *p, float f) { uint32_t v; memcpy(&v, &f, 4); le32(p, v); }
/* type 0 frame, 1 codec config, 2 keep-alive, 5 keep-alive with stats body */
static void screen_hdr(u8 *h, int type, int len, uint64_t stamp) {
    memset(h, 0, 128); le32(h, len); h[4] = type; le32(h + 8, (uint32_t)stamp); le32(h + 12, stamp >> 32);
}
F(jbyteArray, nativeAirplayScreenBuildConfigHeader)(JNIEnv *e, jobject t, jlong h, jint len, jint w, jint hgt, jlong now, jint epoch) {
    if (!get(h, K_AP)) return NULL;
    u8 b[128]; screen_hdr(b, 1, len, ntp((uint32_t)epoch, (uint64_t)now));
    lef(b + 40, w); lef(b + 44, hgt); lef(b + 56, w); lef(b + 60, hgt);
    return jb(e, b, 128);
}
F(jbyteArray, nativeAirplayScreenSealFrame)(JNIEnv *e, jobject t, jlong h, jbyteArray payload, jlong pts, jint epoch) {
    if (!get(h, K_AP)) return NULL;
    bytes p = in(e, payload); buf b = {0}; u8 hd[128];
    screen_hdr(hd, 0, p.n, ntp((uint32_t)epoch, (uint64_t)pts)); put(&b, hd, 128); put(&b, p.p, p.n);
    jbyteArray a = jb(e, b.p, b.n); bfree(&b); free(p.p); return a;
}
F(jbyteArray, nativeAirplayScreenKeepAliveFrame)(JNIEnv *e, jobject t, jint stats, jint frames, jdouble bps, jint fps) {
    u8 b[144]; int n = stats ? 16 : 0;
    screen_hdr(b, stats ? 5 : 2, n, 0);
    if (stats) { le32(b + 128, frames); le32(b + 132, fps); memcpy(b + 136, &bps, 8); }
    return jb(e, b, 128 + n);
}

/* ---------- KPLV keep-alive: "KPLV", type, 3 zero bytes ---------- */

F(jbyteArray, nativeAirplayKplvPingFrame)(JNIEnv *e, jobject t, jint type) {
    u8 f[8] = {'K', 'P', 'L', 'V', (u8)type}; return jb(e, f, 8);
}
F(jboolean, nativeAirplayKplvValidate)(JNIEnv *e, jobject t, jbyteArray frame) {
    bytes b = in(e, frame); int ok = b.n >= 8 && !memcmp(b.p, "KPLV", 4); free(b.p); return ok;
}

/* ---------- features and ctrl ---------- */

/* "0xLOW,0xHIGH" (or one number) -> 64-bit features; Long.MIN_VALUE when absent */
F(jlong, nativeAirplayFeaturesParse)(JNIEnv *e, jobject t, jstring txt) {
    char s[128], *end; cstr(e, txt, s, sizeof s);
    if (!s[0]) return (jlong)INT64_MIN;
    uint64_t lo = strtoull(s, &end, 0), hi = 0;
    if (end == s) return (jlong)INT64_MIN;
    if (*end == ',') hi = strtoull(end + 1, NULL, 0);
    return (jlong)((lo & 0xFFFFFFFFULL) | hi << 32);
}
/* bit 46 (HomeKit pairing) or bit 48 (transient pairing) */
F(jboolean, nativeAirplaySupportsPairing)(JNIEnv *e, jobject t, jlong f) { return ((uint64_t)f >> 46 & 1) || ((uint64_t)f >> 48 & 1); }

/* "<METHOD> /ctrl-int/1/<kind>[?query] HTTP/1.x" -> kind; null for anything else */
static int ctrl_kind(JNIEnv *e, jbyteArray req, char *kind, int cap) {
    bytes b = in(e, req); char path[256] = "";
    sscanf((char *)b.p, "%*s %255s", path); free(b.p);
    if (strncmp(path, "/ctrl-int/", 10)) return 0;
    path[strcspn(path, "?")] = 0;
    char *k = strrchr(path, '/') + 1;
    snprintf(kind, cap, "%s", k);
    return *kind != 0;
}
F(jstring, nativeAirplayCtrlKind)(JNIEnv *e, jobject t, jbyteArray req) {
    char k[128]; return ctrl_kind(e, req, k, sizeof k) ? js(e, k) : NULL;
}
F(jbyteArray, nativeAirplayCtrlRespond)(JNIEnv *e, jobject t, jbyteArray req) {
    char k[128]; static const char ok[] = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
    return ctrl_kind(e, req, k, sizeof k) ? jb(e, ok, sizeof ok - 1) : NULL;
}

/* ---------- event channel: RTSP-style requests with JSON bodies from the car ---------- */

F(jint, nativeAirplayEventCreate)(JNIEnv *e, jobject t, jlong h, jbyteArray wk, jbyteArray rk) {
    pthread_mutex_lock(&mu); obj *o = get(h, K_AP); int p = o ? o->event_port : 0; pthread_mutex_unlock(&mu); return p;
}
F(void, nativeAirplayEventIapBind)(JNIEnv *e, jobject t, jlong h, jlong link) {}
F(jstring, nativeAirplayEventOnBytes)(JNIEnv *e, jobject t, jlong h, jbyteArray data) {
    bytes b = in(e, data); buf r = {0}; int hl, cl, n, c = 0;
    put1(&r, '[');
    pthread_mutex_lock(&mu);
    obj *o = get(h, K_AP);
    if (o) {
        put(&o->evrx, b.p, b.n);
        while ((n = msg_len(&o->evrx, &hl, &cl))) {
            const u8 *p = o->evrx.p;
            if (memcmp(p, "RTSP/", 5)) {
                putf(&o->evout, "RTSP/1.0 200 OK\r\nCSeq: %d\r\nContent-Length: 0\r\n\r\n", hdr_int(p, hl, "cseq:"));
                if (cl >= 2 && p[hl] == '{') { if (c++) put1(&r, ','); put(&r, p + hl, cl); }
            }
            take(&o->evrx, n);
        }
    }
    pthread_mutex_unlock(&mu);
    put1(&r, ']');
    jstring s = js(e, cs(&r)); bfree(&r); free(b.p); return s;
}
F(jbyteArray, nativeAirplayEventTakeOutbound)(JNIEnv *e, jobject t, jlong h) {
    pthread_mutex_lock(&mu); obj *o = get(h, K_AP); jbyteArray a = o ? drain(e, &o->evout) : NULL; pthread_mutex_unlock(&mu); return a;
}

/* ---------- HID: report descriptor walk, then the report decoded by it ---------- */

typedef struct { int usage, id, off, size, lmin, arr, base; } fld;   /* usage = page << 16 | id */

static int hid_fields(const u8 *d, int n, fld *f, int max, int *ids) {
    int page = 0, rsize = 0, rcount = 0, rid = 0, lmin = 0, us[32], nu = 0, umin = -1, umax = -1, nf = 0, off[256] = {0};
    for (int i = 0; i < n;) {
        int b = d[i], sz = (b & 3) == 3 ? 4 : (b & 3), tag = b & 0xFC;
        if (b == 0xFE) { i += 3 + (i + 1 < n ? d[i + 1] : 0); continue; }
        if (i + 1 + sz > n) break;
        uint32_t v = 0; for (int k = 0; k < sz; k++) v |= (uint32_t)d[i + 1 + k] << (8 * k);
        int sv = sz == 1 ? (int8_t)v : sz == 2 ? (int16_t)v : (int)v;
        uint32_t full = sz == 4 ? v : (uint32_t)page << 16 | v;
        i += 1 + sz;
        switch (tag) {
        case 0x04: page = v; break;
        case 0x14: lmin = sv; break;
        case 0x74: rsize = v; break;
        case 0x94: rcount = v; break;
        case 0x84: rid = v & 0xFF; *ids = 1; break;
        case 0x08: if (nu < 32) us[nu++] = full; break;
        case 0x18: umin = full; break;
        case 0x28: umax = full; break;
        case 0x80:   /* Input */
            for (int k = 0; k < rcount; k++) {
                if (!(v & 1) && nf < max && rsize <= 32) {
                    fld *x = &f[nf++];
                    x->id = rid; x->off = off[rid]; x->size = rsize; x->lmin = lmin; x->arr = !(v & 2);
                    x->base = umin >= 0 ? umin : nu ? us[0] : 0;
                    x->usage = x->arr ? x->base : k < nu ? us[k] : umin >= 0 && umin + k <= umax ? umin + k : nu ? us[nu - 1] : 0;
                }
                off[rid] += rsize;
            }
            /* fall through */
        case 0x90: case 0xB0: case 0xA0: case 0xC0: nu = 0; umin = umax = -1; break;
        }
    }
    return nf;
}
static int bits(const u8 *r, int n, const fld *f) {
    uint32_t v = 0;
    for (int b = 0; b < f->size; b++) { int at = f->off + b; if (at / 8 < n && (r[at / 8] >> (at % 8) & 1)) v |= 1u << b; }
    if (f->lmin < 0 && f->size < 32 && (v >> (f->size - 1) & 1)) v |= ~0u << f->size;
    return (int)v;
}
F(jstring, nativeAirplayHidDispatch)(JNIEnv *e, jobject t, jbyteArray desc, jbyteArray report) {
    if (!desc) return NULL;
    bytes d = in(e, desc), rp = in(e, report); fld f[128]; int ids = 0, nf = hid_fields(d.p, d.n, f, 128, &ids);
    const u8 *r = rp.p + (ids && rp.n ? 1 : 0); int rn = rp.n - (ids && rp.n ? 1 : 0), id = ids && rp.n ? rp.p[0] : 0;
    int touch = 0, media = 0, nav = 0, mask = 0, has_delta = 0, delta = 0, hat = -1;
    for (int i = 0; i < nf; i++) if (f[i].id == id) {
        int pg = f[i].usage >> 16;
        touch |= pg == 0x0D; media |= pg == 0x0C; nav |= pg == 0x09 || pg == 0x01;
    }
    buf o = {0};
    if (touch) {   /* a contact starts at each tip switch; contact id gives its slot */
        int c = -1, slot = 0, x = 0, y = 0, down = 0, has = 0;
        putf(&o, "{\"kind\":\"touch\",\"contacts\":[");
        for (int i = 0; i <= nf; i++) {
            int u = i < nf && f[i].id == id ? f[i].usage : -1, v = u >= 0 ? bits(r, rn, &f[i]) : 0;
            if ((u == 0x0D0042 || i == nf) && has) {
                putf(&o, "%s{\"slot\":%d,\"x\":%d,\"y\":%d,\"down\":%s}", c > 0 ? "," : "", slot, x, y, down ? "true" : "false");
                has = 0;
            }
            if (u == 0x0D0042) { c++; slot = c; down = v != 0; }
            else if (u == 0x0D0051) slot = v;
            else if (u == 0x010030) { x = v; has = 1; }
            else if (u == 0x010031) y = v;
        }
        putf(&o, "]}");
    } else if (media) {
        int c = 0; putf(&o, "{\"kind\":\"media\",\"usages\":[");
        for (int i = 0; i < nf; i++) if (f[i].id == id && f[i].usage >> 16 == 0x0C) {
            int v = bits(r, rn, &f[i]), u = f[i].arr ? (v ? (f[i].base & 0xFFFF) + v - f[i].lmin : 0) : v ? f[i].usage & 0xFFFF : 0;
            if (u) putf(&o, "%s%d", c++ ? "," : "", u);
        }
        putf(&o, "]}");
    } else if (nav) {   /* buttons n -> bit n-1; D-pad up/down/left/right -> bits 1-4; wheel -> delta; hat 0-7 */
        for (int i = 0; i < nf; i++) if (f[i].id == id) {
            int u = f[i].usage, v = bits(r, rn, &f[i]);
            if (u >> 16 == 9 && (u & 0xFFFF) >= 1 && (u & 0xFFFF) <= 32 && v) mask |= 1 << ((u & 0xFFFF) - 1);
            if (u == 0x010090 && v) mask |= 2;
            if (u == 0x010091 && v) mask |= 4;
            if (u == 0x010093 && v) mask |= 8;
            if (u == 0x010092 && v) mask |= 16;
            if (u == 0x010038) { has_delta = 1; delta = v; }
            if (u == 0x010039 && v - f[i].lmin >= 0 && v - f[i].lmin <= 7) hat = v - f[i].lmin;
        }
        putf(&o, "{\"kind\":\"nav\",\"mask\":%d,\"delta\":", mask);
        if (has_delta) putf(&o, "%d", delta); else putf(&o, "null");
        if (hat >= 0) putf(&o, ",\"hat\":%d}", hat); else putf(&o, ",\"hat\":null}");
    }
    jstring s = o.n ? js(e, cs(&o)) : NULL;
    bfree(&o); free(d.p); free(rp.p); return s;
}
