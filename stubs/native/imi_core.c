/*
 * STAND-IN, NOT THE REAL THING. This library stands in for the camera maker's native library
 * (libiminect.so) and for the camera itself: it plays one attached synthetic camera, a depth unit
 * (vendor 0x2DBB, product 0x0300, serial DRA200S00000001) with a colour camera (0x2DBB/0x0206),
 * and computes its frames instead of talking to USB.
 * This file: initialisation, handles and errors, JNI helpers, device list, open/close, the
 * per-device property table, versions/capacity/parameter status and the firmware upgrade steps.
 */
#include "imi_stub.h"
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define SERIAL "DRA200S00000001"
#define URI "/dev/bus/usb/001/002"
#define MAXOBJ 256

static JavaVM *g_vm;
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static int g_init;
static int g_last_err;
static obj_t *g_objs[MAXOBJ];
static int g_next = 1, g_attached = 1;
static int64_t g_epoch;
static char g_channel[64];
static jclass g_cls_stream, g_cls_upgrade;
static jmethodID g_mid_ready, g_mid_upgrade;
static jfieldID g_fid_listeners;

static int64_t mono_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

int64_t now_us(void) { return mono_us() - g_epoch; }

int set_err(int code) {
    if (code < 0) __atomic_store_n(&g_last_err, code, __ATOMIC_SEQ_CST);
    return code;
}

int inited(void) {
    int i;
    pthread_mutex_lock(&g_mu);
    i = g_init;
    pthread_mutex_unlock(&g_mu);
    return i;
}

/* ---- handle objects: small positive int handles, never reused, reference counted ---- */

void *obj_new(size_t size, int kind) {
    obj_t *o = calloc(1, size);
    pthread_condattr_t ca;
    if (!o) return NULL;
    o->kind = kind;
    o->refs = 1;
    pthread_mutex_init(&o->mu, NULL);
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&o->cv, &ca);
    pthread_condattr_destroy(&ca);
    return o;
}

int obj_add(void *p) {
    obj_t *o = p;
    int i, h = IMI_FAILURE;
    pthread_mutex_lock(&g_mu);
    for (i = 0; i < MAXOBJ && h < 0; i++)
        if (!g_objs[i]) { g_objs[i] = o; o->handle = h = g_next++; o->refs++; }
    pthread_mutex_unlock(&g_mu);
    return h;
}

/* a live object of this kind, with a reference taken; else NULL and the matching code */
void *obj_get(jlong h, int kind, int *err) {
    obj_t *r = NULL;
    int i, e = IMI_OK;
    pthread_mutex_lock(&g_mu);
    for (i = 0; g_init && i < MAXOBJ; i++)
        if (g_objs[i] && g_objs[i]->handle == h) r = g_objs[i];
    if (!g_init) e = IMI_NOT_INITIALIZED;
    else if (r && r->kind == kind) r->refs++;
    else {
        e = (!r && h > 0 && h < g_next) ? IMI_NOT_OPEN : (kind == K_DEV || kind == K_CAM) ? IMI_INVALID_DEVICE : IMI_INVALID_PARAM;
        r = NULL;
    }
    pthread_mutex_unlock(&g_mu);
    if (err) *err = set_err(e);
    return r;
}

void obj_ref(void *p) {
    pthread_mutex_lock(&g_mu);
    ((obj_t *)p)->refs++;
    pthread_mutex_unlock(&g_mu);
}

void obj_put(void *p) {
    obj_t *o = p;
    int last;
    if (!o) return;
    pthread_mutex_lock(&g_mu);
    last = (--o->refs == 0);
    pthread_mutex_unlock(&g_mu);
    if (!last) return;
    if (o->kind == K_STREAM) obj_put(((strm_t *)o)->dev);
    pthread_mutex_destroy(&o->mu);
    pthread_cond_destroy(&o->cv);
    free(o);
}

/* takes the object out of the handle table, marks it closed and wakes its waiters */
void obj_remove(void *p) {
    obj_t *o = p;
    int i, was = 0;
    pthread_mutex_lock(&g_mu);
    for (i = 0; i < MAXOBJ; i++)
        if (g_objs[i] == o) { g_objs[i] = NULL; was = 1; }
    pthread_mutex_unlock(&g_mu);
    pthread_mutex_lock(&o->mu);
    o->closed = 1;
    pthread_cond_broadcast(&o->cv);
    pthread_mutex_unlock(&o->mu);
    if (was) obj_put(o);
}

int obj_list(int kind, void **out, int max) {
    int i, n = 0;
    pthread_mutex_lock(&g_mu);
    for (i = 0; i < MAXOBJ && n < max; i++)
        if (g_objs[i] && (kind == 0 || g_objs[i]->kind == kind)) { g_objs[i]->refs++; out[n++] = g_objs[i]; }
    pthread_mutex_unlock(&g_mu);
    return n;
}

void cond_wait_until(obj_t *o, int64_t abs_us) {
    int64_t t = abs_us + g_epoch;
    struct timespec ts = {t / 1000000, (t % 1000000) * 1000};
    pthread_cond_timedwait(&o->cv, &o->mu, &ts);
}

/* ---- JNI helpers ---- */

int jexc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

jclass find_cls(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    jexc(env);
    return c;
}

static jfieldID field_of(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = obj ? (*env)->GetObjectClass(env, obj) : NULL;
    jfieldID f = c ? (*env)->GetFieldID(env, c, name, sig) : NULL;
    jexc(env);
    if (c) (*env)->DeleteLocalRef(env, c);
    return f;
}

int set_out(JNIEnv *env, jobject out, jobject val) { return fset(env, out, "mData", "Ljava/lang/Object;", val); }

jobject box(JNIEnv *env, const char *cls, const char *sig, ...) {
    va_list ap;
    jobject r = NULL;
    jclass c = find_cls(env, cls);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "valueOf", sig) : NULL;
    if (m) {
        va_start(ap, sig);
        r = (*env)->CallStaticObjectMethodV(env, c, m, ap);
        va_end(ap);
    }
    if (jexc(env)) r = NULL;
    if (c) (*env)->DeleteLocalRef(env, c);
    return r;
}

/* sets a field by name; -1 when the class has no such field */
int fset(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list ap;
    jfieldID f = field_of(env, obj, name, sig);
    if (!f) return -1;
    va_start(ap, sig);
    switch (sig[0]) {
    case 'I': (*env)->SetIntField(env, obj, f, va_arg(ap, jint)); break;
    case 'J': (*env)->SetLongField(env, obj, f, va_arg(ap, jlong)); break;
    case 'Z': (*env)->SetBooleanField(env, obj, f, (jboolean)va_arg(ap, int)); break;
    case 'F': (*env)->SetFloatField(env, obj, f, (jfloat)va_arg(ap, double)); break;
    default: (*env)->SetObjectField(env, obj, f, va_arg(ap, jobject)); break;
    }
    va_end(ap);
    return 0;
}

int fget_int(JNIEnv *env, jobject obj, const char *name, int *ok) {
    jfieldID f = field_of(env, obj, name, "I");
    if (!f) *ok = 0;
    return f ? (*env)->GetIntField(env, obj, f) : 0;
}

float fget_float(JNIEnv *env, jobject obj, const char *name, int *ok) {
    jfieldID f = field_of(env, obj, name, "F");
    if (!f) *ok = 0;
    return f ? (*env)->GetFloatField(env, obj, f) : 0;
}

/* ByteOrder.nativeOrder(), a local reference */
jobject native_order(JNIEnv *env) {
    jclass bo = find_cls(env, "java/nio/ByteOrder");
    jmethodID m = bo ? (*env)->GetStaticMethodID(env, bo, "nativeOrder", "()Ljava/nio/ByteOrder;") : NULL;
    jobject r = m ? (*env)->CallStaticObjectMethod(env, bo, m) : NULL;
    if (jexc(env)) r = NULL;
    if (bo) (*env)->DeleteLocalRef(env, bo);
    return r;
}

/* ByteBuffer.allocateDirect(n) in native byte order: Java owns the memory, nothing leaks */
jobject new_buf(JNIEnv *env, size_t n, unsigned char **addr) {
    jclass bb = find_cls(env, "java/nio/ByteBuffer");
    jmethodID m = bb ? (*env)->GetStaticMethodID(env, bb, "allocateDirect", "(I)Ljava/nio/ByteBuffer;") : NULL;
    jobject b = (m && n < 0x7fffffff) ? (*env)->CallStaticObjectMethod(env, bb, m, (jint)n) : NULL, ord, r;
    if (jexc(env)) b = NULL;
    if (b && (ord = native_order(env)) != NULL) {
        m = (*env)->GetMethodID(env, bb, "order", "(Ljava/nio/ByteOrder;)Ljava/nio/ByteBuffer;");
        r = (*env)->CallObjectMethod(env, b, m, ord);
        jexc(env);
        if (r) (*env)->DeleteLocalRef(env, r);
        (*env)->DeleteLocalRef(env, ord);
    }
    if (b) *addr = (*env)->GetDirectBufferAddress(env, b);
    if (bb) (*env)->DeleteLocalRef(env, bb);
    return b;
}

unsigned char *buf_addr(JNIEnv *env, jobject buf, jlong *cap) {
    unsigned char *a = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    *cap = a ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    return (a && *cap >= 0) ? a : NULL;
}

jobject enum_from(JNIEnv *env, const char *cls, int code) {
    char sig[128];
    jclass c = find_cls(env, cls);
    jmethodID m;
    jobject r = NULL;
    snprintf(sig, sizeof sig, "(I)L%s;", cls);
    m = c ? (*env)->GetStaticMethodID(env, c, "fromNative", sig) : NULL;
    if (m) r = (*env)->CallStaticObjectMethod(env, c, m, code);
    if (jexc(env)) r = NULL;
    if (c) (*env)->DeleteLocalRef(env, c);
    return r;
}

/* Classes called from native threads must come from the SDK's class loader (Robolectric's in
 * tests), so they are looked up here, in calls made from Java, and kept as global references. */
void cache_callbacks(JNIEnv *env) {
    jclass s = find_cls(env, PKG "ImiStream"), u = find_cls(env, PKG "ImiUpgrade");
    jmethodID ms = s ? (*env)->GetStaticMethodID(env, s, "onFrameReady", "(I)V") : NULL, mu = NULL;
    jfieldID fl = NULL;
    jobject gs = NULL, gu = NULL, old1 = NULL, old2 = NULL;
    if (jexc(env)) ms = NULL;
    if (ms && (fl = (*env)->GetStaticFieldID(env, s, "mFrameListeners", "Ljava/util/Map;")) == NULL) jexc(env);
    if (ms) gs = (*env)->NewGlobalRef(env, s);
    if (u && (mu = (*env)->GetStaticMethodID(env, u, "onUpgradeStepPromptUser", "(IFILjava/lang/String;)V")) != NULL) gu = (*env)->NewGlobalRef(env, u);
    jexc(env);
    pthread_mutex_lock(&g_mu);
    if (gs) { old1 = g_cls_stream; g_cls_stream = gs; g_mid_ready = ms; g_fid_listeners = fl; }
    if (gu) { old2 = g_cls_upgrade; g_cls_upgrade = gu; g_mid_upgrade = mu; }
    pthread_mutex_unlock(&g_mu);
    if (old1) (*env)->DeleteGlobalRef(env, old1);
    if (old2) (*env)->DeleteGlobalRef(env, old2);
    if (s) (*env)->DeleteLocalRef(env, s);
    if (u) (*env)->DeleteLocalRef(env, u);
}

/* native threads attach as daemons, so a stream left open never holds up the JVM's exit */
JNIEnv *attach_thread(void) {
    JNIEnv *env = NULL;
    if (!g_vm || (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK) return NULL;
    return env;
}

void detach_thread(void) { if (g_vm) (*g_vm)->DetachCurrentThread(g_vm); }

/* ImiStream.onFrameReady(handle); skipped while ImiStream has no listener map yet */
void call_frame_ready(JNIEnv *env, int handle) {
    jclass c;
    jmethodID m;
    jfieldID f;
    jobject map = NULL;
    pthread_mutex_lock(&g_mu);
    c = g_cls_stream ? (*env)->NewLocalRef(env, g_cls_stream) : NULL;
    m = g_mid_ready;
    f = g_fid_listeners;
    pthread_mutex_unlock(&g_mu);
    if (c && f) map = (*env)->GetStaticObjectField(env, c, f);
    if (c && m && (map || !f)) {
        (*env)->CallStaticVoidMethod(env, c, m, (jint)handle);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    }
    if (map) (*env)->DeleteLocalRef(env, map);
    if (c) (*env)->DeleteLocalRef(env, c);
}

/* ImiUpgrade.onUpgradeStepPromptUser; on the calling Java thread (sync) an exception stays pending */
static void call_upgrade(JNIEnv *env, int step, float prog, int err, const char *msg, int sync) {
    jclass c;
    jmethodID m;
    jstring s;
    pthread_mutex_lock(&g_mu);
    c = g_cls_upgrade ? (*env)->NewLocalRef(env, g_cls_upgrade) : NULL;
    m = g_mid_upgrade;
    pthread_mutex_unlock(&g_mu);
    if (c && m && (s = (*env)->NewStringUTF(env, msg)) != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, (jint)step, (jfloat)prog, (jint)err, s);
        if (!sync && (*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        (*env)->DeleteLocalRef(env, s);
    }
    if (c) (*env)->DeleteLocalRef(env, c);
}

/* ---- properties: one table per device, byte layouts as ImiDevice.getProperty reads them ---- */

static int tsize(int type) { return type == T_SHORT ? 2 : (type == T_INT || type == T_FLOAT) ? 4 : 1; }

prop_t *prop_find(imidev_t *d, int id) {
    int i;
    for (i = 0; i < d->nprops; i++)
        if (d->props[i].id == id) return &d->props[i];
    return NULL;
}

static prop_t *pdef(imidev_t *d, int id, int type, int size, int ro, const void *v) {
    prop_t *p = prop_find(d, id);
    if (!p && d->nprops < MAXPROPS) p = &d->props[d->nprops++];
    if (!p) return NULL;
    memset(p, 0, sizeof *p);
    p->id = id; p->type = type; p->size = size; p->ro = ro;
    if (v) memcpy(p->v, v, size);
    return p;
}

static int scalar_get(const prop_t *p, double *v) {
    int16_t s; int32_t i; float f;
    int t = p->type;
    if (t == T_BLOB) t = p->size == 1 ? T_BYTE : p->size == 2 ? T_SHORT : p->size == 4 ? T_INT : 0;
    switch (t) {
    case T_BOOL: case T_BYTE: *v = (signed char)p->v[0]; return 0;
    case T_SHORT: memcpy(&s, p->v, 2); *v = s; return 0;
    case T_INT: memcpy(&i, p->v, 4); *v = i; return 0;
    case T_FLOAT: memcpy(&f, p->v, 4); *v = f; return 0;
    }
    return -1;
}

static void scalar_put(int type, unsigned char *dst, double v) {
    int16_t s = (int16_t)lrint(v); int32_t i = (int32_t)llrint(v); float f = (float)v;
    if (type == T_BOOL) dst[0] = v != 0;
    else if (type == T_BYTE) dst[0] = (unsigned char)(signed char)(int)v;
    else if (type == T_SHORT) memcpy(dst, &s, 2);
    else if (type == T_INT) memcpy(dst, &i, 4);
    else if (type == T_FLOAT) memcpy(dst, &f, 4);
}

static void pdef_i(imidev_t *d, int id, int type, double v, int ro) {
    unsigned char b[8] = {0};
    scalar_put(type, b, v);
    pdef(d, id, type, tsize(type), ro, b);
}

static void dev_init(imidev_t *d) {
    static const int bools[][2] = {{3, 0}, {6, 0}, {9, 0}, {19, 1}, {51, 1}, {52, 0}, {55, 1}, {65, 0},
        {87, 0}, {113, 0}, {128, 1}, {144, 0}, {153, 1}, {258, 0}, {261, 0}, {266, 1}, {1513, 1}, {4165, 0}, {4211, 1}};
    static const int ints[][4] = {{83, T_BYTE, 0, 0}, {84, T_BYTE, 0, 0}, {85, T_BYTE, 0, 0}, {264, T_BYTE, 0, 0},
        {520, T_BYTE, 0, 0}, {521, T_BYTE, 0, 0}, {522, T_BYTE, 0, 0}, {7, T_SHORT, 100, 0}, {256, T_SHORT, 200, 0},
        {259, T_SHORT, 1200, 1}, {257, T_INT, 1000, 0}, {260, T_INT, 800, 1}, {4129, T_INT, 3000, 0}};
    static const int shorts[] = {512, 513, 514, 515, 516, 517, 518, 519, 523, 524, 525, 526};
    const float color[9] = {570.0f, 570.0f, 319.5f, 239.5f, 0.052f, -0.118f, 0.0f, 0.0012f, -0.0007f};
    const float depth[9] = {578.5f, 578.5f, 319.5f, 239.5f, 0, 0, 0, 0, 0};
    const float rt[12] = {1, 0, 0, 0, 1, 0, 0, 0, 1, -25.0f, 0, 0};
    const float para[8] = {578.5f, 578.5f, 319.5f, 239.5f, 25.0f, 300.0f, 4000.0f, 0.0f};
    const double ground[4] = {0, 1, 0, 1.0};
    const int32_t irect[4] = {0, 0, 640, 480};
    const int16_t temp[4] = {35, 120, 42, 33};
    unsigned char ser[65] = {(unsigned char)strlen(SERIAL)};
    size_t i;
    int n;
    memcpy(ser + 1, SERIAL, strlen(SERIAL));
    pdef(d, 1, T_STR, 65, 1, ser);
    for (i = 0; i < sizeof bools / sizeof bools[0]; i++) pdef_i(d, bools[i][0], T_BOOL, bools[i][1], 0);
    for (i = 0; i < sizeof ints / sizeof ints[0]; i++) pdef_i(d, ints[i][0], ints[i][1], ints[i][2], ints[i][3]);
    for (i = 0; i < sizeof shorts / sizeof shorts[0]; i++) pdef_i(d, shorts[i], T_SHORT, 0, 0);
    pdef(d, 29, T_FLOATS, 36, 0, color);
    pdef(d, 54, T_FLOATS, 36, 0, depth);
    pdef(d, 96, T_FLOATS, 36, 0, depth);
    pdef(d, 262, T_FLOATS, 48, 0, rt);
    pdef(d, 265, T_FLOATS, 32, 0, para);
    pdef(d, 112, T_DOUBLES, 32, 1, ground);
    pdef(d, 263, T_INTS, 16, 0, irect);
    pdef(d, 4194, T_SHORTS, 8, 1, temp);
    pdef(d, 4095, T_BLOB, 0, 0, NULL);
    for (i = 0; i < FT_COUNT; i++)
        if (modes_for((int)i, &n)) d->cur[i] = modes_for((int)i, &n)[0];
    d->fw[0] = 1; d->fw[1] = 2; d->fw[2] = 3;
}

/* depth intrinsics (640x480 reference) of the most recently opened device, else the defaults */
intr_t depth_intrinsics(void) {
    intr_t r = {578.5f, 578.5f, 319.5f, 239.5f}, t;
    void *l[MAXOBJ];
    int i, n = obj_list(K_DEV, l, MAXOBJ);
    prop_t *p;
    if (n) {
        imidev_t *d = l[n - 1];
        pthread_mutex_lock(&d->o.mu);
        if ((p = prop_find(d, 54)) != NULL && (memcpy(&t, p->v, sizeof t), t.fx > 0 && t.fy > 0)) r = t;
        pthread_mutex_unlock(&d->o.mu);
    }
    for (i = 0; i < n; i++) obj_put(l[i]);
    return r;
}

/* scales 640x480 intrinsics to w x h: uniform scale by width, principal point kept centred */
intr_t scale_intr(intr_t b, int w, int h) {
    float s = w / 640.0f;
    intr_t r = {b.fx * s, b.fy * s, b.cx * s, b.cy * s + (h - 480.0f * s) / 2};
    return r;
}

/* ---- initialisation, errors ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    g_epoch = mono_us() - 1000000; /* the device clock reads one second at load */
    return JNI_VERSION_1_6;
}

JNI(jint, imiInitialize)(JNIEnv *env, jclass jc) {
    if (!g_vm) (*env)->GetJavaVM(env, &g_vm);
    cache_callbacks(env);
    pthread_mutex_lock(&g_mu);
    if (!g_init) g_init = g_attached = 1;
    pthread_mutex_unlock(&g_mu);
    return IMI_OK;
}

/* closes and frees every device, camera, stream and recorder; later calls get NOT_INITIALIZED */
JNI(void, imiDestroy)(JNIEnv *env, jclass jc) {
    void *l[MAXOBJ];
    int i, n;
    recorders_stop_all();
    n = obj_list(0, l, MAXOBJ);
    for (i = 0; i < n; i++) { obj_remove(l[i]); obj_put(l[i]); }
    pthread_mutex_lock(&g_mu);
    g_init = 0;
    g_channel[0] = 0;
    pthread_mutex_unlock(&g_mu);
}

JNI(jint, imiGetLastError)(JNIEnv *env, jclass jc) { return __atomic_load_n(&g_last_err, __ATOMIC_SEQ_CST); }

JNI(jstring, imiGetErrorString)(JNIEnv *env, jclass jc, jint code) {
    static const char *t[] = {"OK", "failure (or time-out: no frame came in the time given)",
        "not initialized: call imiInitialize first", "invalid parameter", "invalid operation in the current state",
        "not supported", "not implemented", "not permitted", "not open (device, camera or stream closed)",
        "unknown error", "not found (no such device or file)", "device busy", "invalid device or handle",
        "invalid or unsupported mode"};
    char b[40];
    if (code <= 0 && code >= -13 && code != -9) return (*env)->NewStringUTF(env, t[-code]);
    snprintf(b, sizeof b, "unknown error (%d)", (int)code);
    return (*env)->NewStringUTF(env, b);
}



/* ---- device list, open, close ---- */

static int is_depth(int vid, int pid) {
    return (vid == 0x2DBB && (pid == 1 || pid == 2 || pid == 4 || pid == 5 || pid == 0x101 || (pid >= 0x300 && pid <= 0x307)))
        || (vid == 0x0AC8 && pid == 0x3580);
}

JNI(jobjectArray, imiGetDeviceList)(JNIEnv *env, jclass jc) {
    jclass ac = find_cls(env, PKG "ImiDeviceAttribute");
    jmethodID m = ac ? (*env)->GetMethodID(env, ac, "<init>", "(ISILjava/lang/String;Ljava/lang/String;)V") : NULL;
    jobjectArray arr = NULL;
    jobject a;
    int att;
    pthread_mutex_lock(&g_mu);
    att = g_init ? g_attached : -1;
    pthread_mutex_unlock(&g_mu);
    if (att < 0) set_err(IMI_NOT_INITIALIZED);
    else if (!m) set_err(IMI_FAILURE);
    else if ((arr = (*env)->NewObjectArray(env, att, ac, NULL)) != NULL && att) {
        a = (*env)->NewObject(env, ac, m, (jint)0x2DBB, (jshort)0x0300, (jint)2, (*env)->NewStringUTF(env, SERIAL),
                              (*env)->NewStringUTF(env, URI));
        if (a) (*env)->SetObjectArrayElement(env, arr, 0, a);
    }
    jexc(env);
    if (ac) (*env)->DeleteLocalRef(env, ac);
    return arr;
}

static jint open_dev(JNIEnv *env, jobject jdev) {
    imidev_t *d = obj_new(sizeof(imidev_t), K_DEV);
    int h = IMI_FAILURE;
    if (!d) return set_err(IMI_FAILURE);
    dev_init(d);
    if ((h = obj_add(d)) < 0 || fset(env, jdev, "m_deviceHandle", "J", (jlong)h) < 0) { obj_remove(d); h = -1; }
    obj_put(d);
    return h < 0 ? set_err(IMI_FAILURE) : IMI_OK;
}

static int precheck(jobject jdev) {
    int e;
    pthread_mutex_lock(&g_mu);
    e = !g_init ? IMI_NOT_INITIALIZED : !jdev ? IMI_INVALID_PARAM : !g_attached ? IMI_NOT_FOUND : IMI_OK;
    pthread_mutex_unlock(&g_mu);
    return set_err(e);
}

/* opens by the uri of imiGetDeviceList (the serial number is accepted too) */
JNI(jint, imiOpenDevice)(JNIEnv *env, jclass jc, jstring juri, jobject jdev, jint mode) {
    const char *u;
    int e = precheck(jdev), same;
    if (e) return e;
    if (!juri || !(u = (*env)->GetStringUTFChars(env, juri, NULL))) return set_err(IMI_INVALID_PARAM);
    same = !strcmp(u, URI) || !strcmp(u, SERIAL);
    (*env)->ReleaseStringUTFChars(env, juri, u);
    return same ? open_dev(env, jdev) : set_err(IMI_NOT_FOUND);
}

/* callers pass (vendorId, productId, fd, usbFsPath, device, mode); a valid descriptor of a depth
 * unit is that unit in hand, so it counts as plugged in */
JNI(jint, imiOpenDevice2)(JNIEnv *env, jclass jc, jint vid, jint pid, jint fd, jstring usbfs, jobject jdev, jint mode) {
    int e;
    if (fd > 0 && is_depth(vid, pid)) {
        pthread_mutex_lock(&g_mu);
        g_attached = 1;
        pthread_mutex_unlock(&g_mu);
    }
    if ((e = precheck(jdev)) != 0) return e;
    if (fd <= 0) return set_err(IMI_INVALID_PARAM);
    return is_depth(vid, pid) ? open_dev(env, jdev) : set_err(IMI_INVALID_DEVICE);
}

JNI(jint, imiCloseDevice)(JNIEnv *env, jclass jc, jlong h) {
    void *l[MAXOBJ];
    int e, i, n;
    imidev_t *d = obj_get(h, K_DEV, &e);
    if (!d) return e;
    n = obj_list(K_STREAM, l, MAXOBJ);
    for (i = 0; i < n; i++) {
        if (((strm_t *)l[i])->dev == d) obj_remove(l[i]);
        obj_put(l[i]);
    }
    obj_remove(d);
    obj_put(d);
    return IMI_OK;
}

/* callers (ImiUsbPermissionHelper) pass (vendorId, productId, busNum, devNum, state): state 1
 * unplugs the depth unit (the list empties, its streams fail with NOT_FOUND), 0 plugs it back */
JNI(jint, imiDeviceStatusChange)(JNIEnv *env, jclass jc, jint vid, jint pid, jint bus, jint dev, jint state) {
    void *l[MAXOBJ];
    int i, n;
    if (!inited()) return set_err(IMI_NOT_INITIALIZED);
    if (state != 0 && state != 1) return set_err(IMI_INVALID_PARAM);
    if (!is_depth(vid, pid)) return set_err(IMI_INVALID_DEVICE);
    pthread_mutex_lock(&g_mu);
    g_attached = (state == 0);
    pthread_mutex_unlock(&g_mu);
    n = state ? obj_list(0, l, MAXOBJ) : 0;
    for (i = 0; i < n; i++) {
        obj_t *o = l[i];
        if (o->kind == K_DEV) __atomic_store_n(&((imidev_t *)o)->detached, 1, __ATOMIC_SEQ_CST);
        pthread_mutex_lock(&o->mu);
        pthread_cond_broadcast(&o->cv);
        pthread_mutex_unlock(&o->mu);
        obj_put(o);
    }
    return IMI_OK;
}

/* ---- properties through the device handle ---- */

JNI(jint, imiSetDevProperty)(JNIEnv *env, jclass jc, jlong h, jint id, jobject buf) {
    int e, r = IMI_OK;
    jlong cap = 0;
    int16_t s = 0;
    imidev_t *d = obj_get(h, K_DEV, &e);
    unsigned char *a = buf_addr(env, buf, &cap);
    prop_t *p;
    if (!d) return e;
    if (!a || cap <= 0) r = IMI_INVALID_PARAM;
    else {
        pthread_mutex_lock(&d->o.mu);
        p = prop_find(d, id);
        if (id == 7 && cap >= 2) memcpy(&s, a, 2);
        if (p && p->ro) r = IMI_NOT_PERMITTED;
        else if (p && p->type != T_BLOB) {
            if (cap < p->size || s < 0 || s > 255) r = IMI_INVALID_PARAM;
            else memcpy(p->v, a, p->size);
        } else if (cap > PROPMAX) r = IMI_INVALID_PARAM;
        else if (!pdef(d, id, T_BLOB, (int)cap, 0, a)) r = IMI_FAILURE;
        pthread_mutex_unlock(&d->o.mu);
        if (r == IMI_OK && id == 4095) stream_apply_hot(d, a, (int)cap);
    }
    obj_put(d);
    return set_err(r);
}

JNI(jint, imiGetDevProperty)(JNIEnv *env, jclass jc, jlong h, jint id, jobject buf) {
    int e, r = IMI_OK;
    jlong cap = 0;
    imidev_t *d = obj_get(h, K_DEV, &e);
    unsigned char *a = buf_addr(env, buf, &cap);
    prop_t *p;
    if (!d) return e;
    pthread_mutex_lock(&d->o.mu);
    p = prop_find(d, id);
    if (!a) r = IMI_INVALID_PARAM;
    else if (!p) r = IMI_NOT_SUPPORTED;
    else if (p->type == T_BLOB) {
        memset(a, 0, (size_t)cap);
        memcpy(a, p->v, (size_t)(cap < p->size ? cap : p->size));
    } else if (cap < p->size) r = IMI_INVALID_PARAM;
    else memcpy(a, p->v, p->size);
    pthread_mutex_unlock(&d->o.mu);
    obj_put(d);
    return set_err(r);
}

/* typed setters convert to the property's type; a new id gets the setter's own type */
static jint typed_set(jlong h, int id, int type, double v) {
    int e, r = IMI_OK;
    imidev_t *d = obj_get(h, K_DEV, &e);
    prop_t *p;
    if (!d) return e;
    pthread_mutex_lock(&d->o.mu);
    p = prop_find(d, id);
    if (p && p->ro) r = IMI_NOT_PERMITTED;
    else if ((id == 7 && (v < 0 || v > 255)) || (p && p->type > T_FLOAT)) r = IMI_INVALID_PARAM;
    else if (!p && !(p = pdef(d, id, type, tsize(type), 0, NULL))) r = IMI_FAILURE;
    else scalar_put(p->type, p->v, v);
    pthread_mutex_unlock(&d->o.mu);
    obj_put(d);
    return set_err(r);
}



JNI(jint, imiSetImageRegistration)(JNIEnv *env, jclass jc, jlong h, jboolean en) { return typed_set(h, 3, T_BOOL, en != 0); }

JNI(jboolean, imiIsImageRegistrationEnable)(JNIEnv *env, jclass jc, jlong h) {
    int e;
    double v = 0;
    imidev_t *d = obj_get(h, K_DEV, &e);
    if (!d) return JNI_FALSE;
    pthread_mutex_lock(&d->o.mu);
    scalar_get(prop_find(d, 3), &v);
    pthread_mutex_unlock(&d->o.mu);
    obj_put(d);
    return v != 0;
}

static jint dev_flag(jlong h, int which, int v) {
    int e;
    imidev_t *d = obj_get(h, K_DEV, &e);
    if (!d) return e;
    if (which == 2 && (v < 0 || v > 3)) e = IMI_INVALID_PARAM;
    pthread_mutex_lock(&d->o.mu);
    if (which == 0) d->ir8bit = v;
    else if (which == 1) d->face_ae = v;
    else if (!e) d->rotation = v;
    pthread_mutex_unlock(&d->o.mu);
    obj_put(d);
    return set_err(e);
}

JNI(jint, imiSetOutput8BitIrData)(JNIEnv *env, jclass jc, jlong h, jboolean en) { return dev_flag(h, 0, en != 0); }
JNI(jint, imiSetIRFaceAEEnable)(JNIEnv *env, jclass jc, jlong h, jboolean en) { return dev_flag(h, 1, en != 0); }
/* callers pass the device handle; angle 0..3 (ImiRotationAngle) */
JNI(jint, imiSetRotationAngle)(JNIEnv *env, jclass jc, jlong h, jint angle) { return dev_flag(h, 2, angle); }

/* ---- versions, capacity, parameter status ---- */

JNI(jint, imiGetVersion)(JNIEnv *env, jclass jc, jlong h, jobject v) {
    static const char *ints[] = {"sdkMajor", "sdkMinor", "sdkRevision", "fwMajor", "fwMinor", "fwRevision",
        "fwApmajor", "fwApminor", "fwApversion", "hwHardware", "hwChip", "hwApHardware"};
    static const char *strs[][2] = {{"hwVersion", "2.1.1"}, {"uvc_color_Version", "3.0.12"}, {"bridge_fw_version", "1.1.0"}};
    int e, i, val[12] = {2, 0, 1, 0, 0, 0, 1, 0, 5, 2, 1, 1};
    imidev_t *d = obj_get(h, K_DEV, &e);
    jstring s;
    if (!d) return e;
    pthread_mutex_lock(&d->o.mu);
    memcpy(val + 3, d->fw, sizeof d->fw);
    pthread_mutex_unlock(&d->o.mu);
    obj_put(d);
    if (!v) return set_err(IMI_INVALID_PARAM);
    for (i = 0; i < 12; i++) fset(env, v, ints[i], "I", val[i]);
    for (i = 0; i < 3; i++) {
        s = (*env)->NewStringUTF(env, strs[i][1]);
        fset(env, v, strs[i][0], "Ljava/lang/String;", s);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    return IMI_OK;
}

JNI(jint, imiGetSupportCapacity)(JNIEnv *env, jclass jc, jlong h, jobject cap) {
    static const char *dist[] = {"28", "60", "100"}, *part[] = {"topLeftX", "topLeftY", "width", "height"};
    static const char *flag[] = {"bSupportColorDepthIr", "bSupportOutdoorMode", "bSupportScanCodeMode", "bSupportReset", "bSupportFloodIr"};
    static const int box4[3][4] = {{120, 90, 400, 300}, {60, 45, 520, 390}, {20, 15, 600, 450}}, on[5] = {1, 0, 1, 1, 1};
    char n[64];
    int e, i, k;
    imidev_t *d = obj_get(h, K_DEV, &e);
    if (!d) return e;
    obj_put(d);
    if (!cap) return set_err(IMI_INVALID_PARAM);
    for (i = 0; i < 3; i++)
        for (k = 0; k < 4; k++) {
            snprintf(n, sizeof n, "fov_arear_%scm_%s", dist[i], part[k]);
            fset(env, cap, n, "I", box4[i][k]);
        }
    for (i = 0; i < 5; i++) fset(env, cap, flag[i], "Z", on[i]);
    return IMI_OK;
}

JNI(jint, imiGetDeviceParamsStatus)(JNIEnv *env, jclass jc, jlong h, jobject st) {
    int e;
    imidev_t *d = obj_get(h, K_DEV, &e);
    if (!d) return e;
    obj_put(d);
    if (!st) return set_err(IMI_INVALID_PARAM);
    fset(env, st, "mDeviceAnalzinParamsStatus", "I", 0);
    fset(env, st, "mDeviceReadParamsStatus", "I", 0);
    return IMI_OK;
}

/* ---- firmware upgrade: steps reported through ImiUpgrade.onUpgradeStepPromptUser ----
 * UpgradeStatus: 0 DOWNLOAD_START 1 DOWNLOADING 2 DOWNLOAD_SUCCESS 3 DOWNLOAD_FAILED 4 UPGRADE_START
 * 5 UPLOADBLOCK_START 6 UPLOADING 7 UPLOADBLOCK_SUCCESS 9 CHECK_START 10 CHECKING 11 CHECK_SUCCESS
 * 12 CHECK_FAILED 13 UPGRADE_SUCCESS 15 UPGRADE_FAILED; UpgradeErrCode: 0 OK, -3 NO_NEED_UPGRADE,
 * 2 PACKAGE_NOT_EXIST, 4 CHECK_FAILED */

enum { UP_REQUEST, UP_ONLINE, UP_OFFLINE };
typedef struct { imidev_t *d; int kind; char path[512]; } upjob_t;

/* one step from the upgrade thread; -1 (stop) once the device is closed */
static int up_step(JNIEnv *env, imidev_t *d, int step, int prog, int err, const char *msg) {
    int gone;
    usleep(15000);
    pthread_mutex_lock(&d->o.mu);
    gone = d->o.closed;
    pthread_mutex_unlock(&d->o.mu);
    if (gone || !env) return -1;
    call_upgrade(env, step, (float)prog, err, msg, 0);
    return 0;
}

static void *up_thread(void *arg) {
    upjob_t *j = arg;
    imidev_t *d = j->d;
    JNIEnv *env = attach_thread();
    char msg[640];
    int i, p, lastp = -1, ok = 1, fw[3];
    unsigned sum = 0;
    long total = 0, done = 0;
    size_t n;
    unsigned char blk[4096];
    FILE *f = j->kind == UP_OFFLINE ? fopen(j->path, "rb") : NULL;
    pthread_mutex_lock(&d->o.mu);
    memcpy(fw, d->fw, sizeof fw);
    pthread_mutex_unlock(&d->o.mu);
    if (j->kind == UP_REQUEST && (fw[0] > 1 || fw[1] >= 3)) {
        snprintf(msg, sizeof msg, "firmware %d.%d.%d is up to date", fw[0], fw[1], fw[2]);
        if (!up_step(env, d, 0, 0, 0, "checking for new firmware")) up_step(env, d, 3, 0, -3, msg);
    } else if (j->kind == UP_REQUEST) {
        pthread_mutex_lock(&g_mu);
        snprintf(msg, sizeof msg, "downloading firmware 1.3.0 (channel %s)", g_channel[0] ? g_channel : "default");
        pthread_mutex_unlock(&g_mu);
        ok = !up_step(env, d, 0, 0, 0, msg);
        for (i = 0; ok && i <= 100; i += 20) ok = !up_step(env, d, 1, i, 0, "downloading");
        pthread_mutex_lock(&d->o.mu);
        d->pending_fw = ok;
        pthread_mutex_unlock(&d->o.mu);
        if (ok) up_step(env, d, 2, 100, 0, "firmware 1.3.0 downloaded");
    } else {
        if (f) { fseek(f, 0, SEEK_END); total = ftell(f); fseek(f, 0, SEEK_SET); }
        ok = !up_step(env, d, 4, 0, 0, "upgrade started") && !up_step(env, d, 5, 0, 0, "uploading blocks");
        while (ok && f && (n = fread(blk, 1, sizeof blk, f)) > 0) {
            for (i = 0; i < (int)n; i++) sum = sum * 31u + blk[i];
            done += (long)n;
            if ((p = (int)(done * 10 / total) * 10) != lastp) ok = !up_step(env, d, 6, lastp = p, 0, "uploading");
        }
        for (i = 0; ok && !f && i <= 100; i += 10) ok = !up_step(env, d, 6, i, 0, "uploading");
        ok = ok && !up_step(env, d, 7, 100, 0, "blocks uploaded") && !up_step(env, d, 9, 0, 0, "checking")
             && !up_step(env, d, 10, 50, 0, "checking");
        if (ok && j->kind == UP_OFFLINE && total <= 0) {
            if (!up_step(env, d, 12, 100, 4, "check failed: empty firmware image")) up_step(env, d, 15, 100, 4, "upgrade failed");
        } else if (ok) {
            pthread_mutex_lock(&d->o.mu);
            if (j->kind == UP_ONLINE) { d->fw[0] = 1; d->fw[1] = 3; d->fw[2] = 0; d->pending_fw = 0; }
            else d->fw[2]++;
            memcpy(fw, d->fw, sizeof fw);
            pthread_mutex_unlock(&d->o.mu);
            snprintf(msg, sizeof msg, "check passed (checksum 0x%08x)", sum);
            if (!up_step(env, d, 10, 100, 0, "checking") && !up_step(env, d, 11, 100, 0, msg)) {
                snprintf(msg, sizeof msg, "firmware upgraded to %d.%d.%d", fw[0], fw[1], fw[2]);
                up_step(env, d, 13, 100, 0, msg);
            }
        }
    }
    if (f) fclose(f);
    pthread_mutex_lock(&d->o.mu);
    d->upgrading = 0;
    pthread_mutex_unlock(&d->o.mu);
    if (env) detach_thread();
    obj_put(d);
    free(j);
    return NULL;
}

static jint up_start(JNIEnv *env, jlong h, int kind, const char *path) {
    int e, busy, pending;
    pthread_t t;
    upjob_t *j;
    imidev_t *d = obj_get(h, K_DEV, &e);
    if (!d) return e;
    cache_callbacks(env);
    pthread_mutex_lock(&d->o.mu);
    busy = d->upgrading;
    pending = d->pending_fw || kind != UP_ONLINE;
    if (!busy && pending) d->upgrading = 1;
    pthread_mutex_unlock(&d->o.mu);
    if (busy || !pending) {
        obj_put(d);
        if (busy) return set_err(IMI_DEVICE_BUSY);
        call_upgrade(env, 15, 0, 2, "no upgrade package: request the upgrade first", 1);
        return set_err(IMI_INVALID_OPERATION);
    }
    if ((j = calloc(1, sizeof *j)) != NULL) {
        j->d = d;
        j->kind = kind;
        snprintf(j->path, sizeof j->path, "%s", path ? path : "");
    }
    if (j && !pthread_create(&t, NULL, up_thread, j)) { pthread_detach(t); return IMI_OK; }
    free(j);
    pthread_mutex_lock(&d->o.mu);
    d->upgrading = 0;
    pthread_mutex_unlock(&d->o.mu);
    obj_put(d);
    return set_err(IMI_FAILURE);
}

JNI(jint, imiSetUpgradeChannelCode)(JNIEnv *env, jclass jc, jstring code) {
    const char *p = code ? (*env)->GetStringUTFChars(env, code, NULL) : NULL;
    int r = IMI_OK;
    pthread_mutex_lock(&g_mu);
    if (!g_init) r = IMI_NOT_INITIALIZED;
    else if (!p || !p[0] || strlen(p) >= sizeof g_channel) r = IMI_INVALID_PARAM;
    else strcpy(g_channel, p);
    pthread_mutex_unlock(&g_mu);
    if (p) (*env)->ReleaseStringUTFChars(env, code, p);
    return set_err(r);
}

JNI(jint, imiDeviceRequestUpgrade)(JNIEnv *env, jclass jc, jlong h) { return up_start(env, h, UP_REQUEST, NULL); }
JNI(jint, imiDeviceStartUpgrade)(JNIEnv *env, jclass jc, jlong h) { return up_start(env, h, UP_ONLINE, NULL); }

/* firmware image, colour-camera (UVC) image, bridge image; only the first is required */
JNI(jint, imiDeviceStartUpgradeOffLine)(JNIEnv *env, jclass jc, jlong h, jstring fw, jstring ap, jstring bridge) {
    jstring all[3] = {fw, ap, bridge};
    char path[3][512] = {"", "", ""}, msg[600];
    struct stat st;
    int e, i;
    imidev_t *d = obj_get(h, K_DEV, &e);
    if (!d) return e;
    obj_put(d);
    for (i = 0; i < 3; i++) {
        const char *p = all[i] ? (*env)->GetStringUTFChars(env, all[i], NULL) : NULL;
        if (p) { snprintf(path[i], sizeof path[i], "%s", p); (*env)->ReleaseStringUTFChars(env, all[i], p); }
    }
    if (!path[0][0]) return set_err(IMI_INVALID_PARAM);
    for (i = 0; i < 3; i++)
        if (path[i][0] && (stat(path[i], &st) || !S_ISREG(st.st_mode))) {
            cache_callbacks(env);
            snprintf(msg, sizeof msg, "upgrade file not found: %.500s", path[i]);
            call_upgrade(env, 15, 0, 2, msg, 1);
            return set_err(IMI_NOT_FOUND);
        }
    return up_start(env, h, UP_OFFLINE, path[0]);
}
