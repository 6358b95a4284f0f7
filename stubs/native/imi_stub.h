/*
 * STAND-IN, NOT THE REAL THING: shared declarations of the stand-in for the camera maker's native
 * library (libiminect.so) and for the camera itself. A synthetic camera (one depth unit 0x2DBB/0x0300
 * with a colour camera 0x2DBB/0x0206) is played here; no USB device is touched.
 */
#ifndef IMI_STUB_H
#define IMI_STUB_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stddef.h>

#pragma GCC visibility push(hidden) /* only the JNIEXPORT functions leave the library */

#define JNF(name) Java_com_drarelio_api_iminect_NativeMethods_##name
#define JNI(ret, name) JNIEXPORT ret JNICALL JNF(name)
#define PKG "com/drarelio/api/iminect/"

/* ImiErrorCode values */
enum { IMI_OK = 0, IMI_FAILURE = -1, IMI_NOT_INITIALIZED = -2, IMI_INVALID_PARAM = -3,
       IMI_INVALID_OPERATION = -4, IMI_NOT_SUPPORTED = -5, IMI_NOT_IMPLEMENTED = -6,
       IMI_NOT_PERMITTED = -7, IMI_NOT_OPEN = -8, IMI_NOT_FOUND = -10, IMI_DEVICE_BUSY = -11,
       IMI_INVALID_DEVICE = -12, IMI_INVALID_MODE = -13 };

/* ImiFrameType values */
enum { FT_DEPTH = 0, FT_DEPTH_SK = 1, FT_USER_SK = 2, FT_SKELETON = 3, FT_COLOR = 4,
       FT_DEPTH_IR = 5, FT_IR = 6, FT_FLOOD_IR = 9, FT_COUNT = 10 };

/* ImiPixelFormat values (device side) and ImiCameraPixelFormat values (UVC side) */
enum { PF_DEP16 = 0, PF_YUV422 = 1, PF_H264 = 2, PF_RGB24 = 3, PF_YUV420SP = 4, PF_DEPIR16 = 5, PF_IR16 = 9 };
enum { CPF_RGB888 = 0, CPF_MJPEG = 1, CPF_YUYV = 2, CPF_YUV420SP = 3 };

enum { K_DEV = 1, K_CAM, K_STREAM, K_REC };
enum { T_BOOL = 1, T_BYTE, T_SHORT, T_INT, T_FLOAT, T_FLOATS, T_SHORTS, T_INTS, T_DOUBLES, T_STR, T_BLOB };

#define MAXPROPS 96
#define PROPMAX 256

typedef struct { int fmt, w, h, fps; } fmode_t;
typedef struct { float fx, fy, cx, cy; } intr_t;
typedef struct { int id, type, size, ro; unsigned char v[PROPMAX]; } prop_t;

typedef struct obj {               /* header of every handle object */
    int handle, kind, refs, closed;
    pthread_mutex_t mu;
    pthread_cond_t cv;
} obj_t;

typedef struct {
    obj_t o;
    prop_t props[MAXPROPS];
    int nprops;
    fmode_t cur[FT_COUNT];
    int ir8bit, face_ae, rotation;
    volatile int detached;
    int fw[3], pending_fw, upgrading;
} imidev_t;

/* frames of a source are due on the device clock at phase + k / fps; last is the last one read */
typedef struct { int64_t k0, last, phase; int fps, started, paused; } pace_t;

typedef struct {
    obj_t o;
    imidev_t *dev;
    int type;
    fmode_t mode;
    pace_t pc;
    int64_t notified;
} strm_t;

typedef struct { int id, val, lo, hi, ro; } cprop_t;

typedef struct {
    obj_t o;
    fmode_t mode;
    pace_t pc;
    int mirror, gray, rotation, sync, aer_set, aer[4], nprops;
    cprop_t props[32];
} imicam_t;

/* what a frame synthesis needs, snapshotted from device/camera state */
typedef struct {
    int type, fmt, w, h, fps, rot, mirror, laser, holes, noise, ir8, gray, skmirror, cam;
    intr_t base;
} scfg_t;

/* imi_core.c */
int64_t now_us(void);
int set_err(int code);
int inited(void);
void *obj_new(size_t size, int kind);
int obj_add(void *o);
void *obj_get(jlong h, int kind, int *err);
void obj_put(void *o);
void obj_remove(void *o);
int obj_list(int kind, void **out, int max);
void cond_wait_until(obj_t *o, int64_t abs_us);
int jexc(JNIEnv *env);
jclass find_cls(JNIEnv *env, const char *name);
jobject native_order(JNIEnv *env);
int set_out(JNIEnv *env, jobject out, jobject val);
jobject box(JNIEnv *env, const char *cls, const char *sig, ...);
int fset(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
int fget_int(JNIEnv *env, jobject obj, const char *name, int *ok);
float fget_float(JNIEnv *env, jobject obj, const char *name, int *ok);
jobject new_buf(JNIEnv *env, size_t n, unsigned char **addr);
unsigned char *buf_addr(JNIEnv *env, jobject buf, jlong *cap);
jobject enum_from(JNIEnv *env, const char *cls, int code);
void cache_callbacks(JNIEnv *env);
void call_frame_ready(JNIEnv *env, int handle);
void obj_ref(void *o);
JNIEnv *attach_thread(void);
void detach_thread(void);
prop_t *prop_find(imidev_t *d, int id);
intr_t depth_intrinsics(void);
intr_t scale_intr(intr_t b, int w, int h);

/* imi_stream.c */
const fmode_t *modes_for(int type, int *n);
void stream_apply_hot(imidev_t *d, const unsigned char *cmd, int len);
void dev_snapshot(imidev_t *d, int type, const fmode_t *m, scfg_t *c);
void cam_snapshot(imicam_t *c, scfg_t *s);
size_t frame_size(const scfg_t *c, int *ow, int *oh, int *bpp);
void frame_fill(const scfg_t *c, int64_t t_us, int64_t k, unsigned char *out);
int64_t frame_index(int64_t t_us, int fps, int64_t phase);
int64_t frame_time(int64_t k, int fps, int64_t phase);
int64_t ir_lead(int fps);

/* imi_image.c */
void rgb_to_yuyv(const unsigned char *rgb, int w, int h, unsigned char *out);
void rgb_to_nv21(const unsigned char *rgb, int w, int h, unsigned char *out);
void recorders_stop_all(void);

#pragma GCC visibility pop
#endif
