/*
 * STAND-IN, NOT THE REAL THING. Part of the stand-in for the camera maker's native library and for
 * the camera (a synthetic camera). This file does real work on the data it is given: image format
 * conversion, colour maps, scaling, overlays, frame checks, depth/world geometry, point clouds,
 * bone orientation, saving raw frames and 24-bit BMP pictures, and a recorder writing frames to file.
 */
#include "imi_stub.h"
#include <errno.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static unsigned char clamp8(float v) { return v <= 0 ? 0 : v >= 255 ? 255 : (unsigned char)(v + 0.5f); }
static unsigned char ir8(unsigned v) { return v >= 1023 ? 255 : (unsigned char)(v * 255 / 1023); }

/* JFIF (full-range BT.601) conversions, used both ways so grey levels survive a round trip */
static void yuv_px(int y, int u, int v, unsigned char *o) {
    o[0] = clamp8(y + 1.402f * (v - 128));
    o[1] = clamp8(y - 0.344136f * (u - 128) - 0.714136f * (v - 128));
    o[2] = clamp8(y + 1.772f * (u - 128));
}

static void px_yuv(const unsigned char *p, float *y) {
    y[0] = 0.299f * p[0] + 0.587f * p[1] + 0.114f * p[2];
    y[1] = 128 - 0.168736f * p[0] - 0.331264f * p[1] + 0.5f * p[2];
    y[2] = 128 + 0.5f * p[0] - 0.418688f * p[1] - 0.081312f * p[2];
}

void rgb_to_yuyv(const unsigned char *rgb, int w, int h, unsigned char *out) {
    size_t i, n = (size_t)w * h;
    float a[3], b[3];
    for (i = 0; i + 1 < n; i += 2) {
        px_yuv(rgb + i * 3, a);
        px_yuv(rgb + i * 3 + 3, b);
        out[i * 2] = clamp8(a[0]); out[i * 2 + 1] = clamp8((a[1] + b[1]) / 2);
        out[i * 2 + 2] = clamp8(b[0]); out[i * 2 + 3] = clamp8((a[2] + b[2]) / 2);
    }
}

void rgb_to_nv21(const unsigned char *rgb, int w, int h, unsigned char *out) {
    int x, y;
    float p[3];
    unsigned char *vu = out + (size_t)w * h;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            px_yuv(rgb + ((size_t)y * w + x) * 3, p);
            out[(size_t)y * w + x] = clamp8(p[0]);
            if (!(x & 1) && !(y & 1)) { vu[(size_t)(y / 2) * w + x] = clamp8(p[2]); vu[(size_t)(y / 2) * w + x + 1] = clamp8(p[1]); }
        }
}

static void yuyv_rgb(const unsigned char *s, size_t n, unsigned char *o) {
    size_t i;
    for (i = 0; i + 1 < n; i += 2) {
        yuv_px(s[i * 2], s[i * 2 + 1], s[i * 2 + 3], o + i * 3);
        yuv_px(s[i * 2 + 2], s[i * 2 + 1], s[i * 2 + 3], o + i * 3 + 3);
    }
}

static void nv21_rgb(const unsigned char *s, int w, int h, unsigned char *o) {
    int x, y;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            const unsigned char *q = s + (size_t)w * h + (size_t)(y / 2) * w + (x & ~1);
            yuv_px(s[(size_t)y * w + x], q[1], q[0], o + ((size_t)y * w + x) * 3);
        }
}

/* jet colour map: lo (near) red .. hi (far) blue; 0 (no depth) stays black */
static void depth_color(unsigned v, int lo, int hi, unsigned char *o) {
    float t = hi > lo ? 1.0f - (float)((int)v - lo) / (hi - lo) : 1.0f;
    t = t < 0 ? 0 : t > 1 ? 1 : t;
    o[0] = v ? clamp8(255 * (1.5f - fabsf(4 * t - 3))) : 0;
    o[1] = v ? clamp8(255 * (1.5f - fabsf(4 * t - 2))) : 0;
    o[2] = v ? clamp8(255 * (1.5f - fabsf(4 * t - 1))) : 0;
}

static const unsigned char USERC[8][3] = {{0, 0, 0}, {255, 0, 255}, {0, 255, 255}, {255, 255, 0},
                                          {255, 128, 0}, {0, 255, 0}, {128, 0, 255}, {255, 255, 255}};

/* 16-bit depth to RGB. hist: histogram-equalised scale (else linear over the frame's range);
 * extract: values are depth << 3 | user and user pixels are tinted with the user's colour;
 * gray: grey (near bright, far dark) instead of the jet map; fixed: linear over 500..4500 mm */
static void depth_map(const uint16_t *s, size_t n, unsigned char *o, int hist, int extract, int gray, int fixed) {
    unsigned *cum = hist ? calloc(65536, sizeof *cum) : NULL, lo = 65535, hi = 0, d, total = 0;
    size_t i;
    for (i = 0; i < n; i++) {
        if (!(d = extract ? s[i] >> 3 : s[i])) continue;
        lo = d < lo ? d : lo;
        hi = d > hi ? d : hi;
        total++;
        if (cum) cum[d]++;
    }
    for (d = 1; cum && d < 65536; d++) cum[d] += cum[d - 1];
    if (fixed) { lo = 500; hi = 4500; }
    for (i = 0; i < n; i++) {
        unsigned char *p = o + i * 3;
        float t = 0;
        d = extract ? s[i] >> 3 : s[i];
        if (d) t = cum ? (float)cum[d] / total : hi > lo ? (float)((int)d - (int)lo) / (hi - lo) : 0;
        if (gray) p[0] = p[1] = p[2] = d ? clamp8(255 - 235 * fminf(1, fmaxf(0, t))) : 0;
        else if (cum) depth_color(d ? 1 + (unsigned)(t * 999) : 0, 1, 1000, p);
        else depth_color(d, lo, hi, p);
        if (extract && (s[i] & 7)) {
            const unsigned char *u = USERC[s[i] & 7];
            p[0] = (p[0] + u[0]) / 2; p[1] = (p[1] + u[1]) / 2; p[2] = (p[2] + u[2]) / 2;
        }
    }
    free(cum);
}

/* ---- converters: the result is a new direct ByteBuffer in out.mData; bad input leaves it null ---- */

static unsigned char *in_buf(JNIEnv *env, jobject b, int w, int h, double bpp, jobject out) {
    jlong cap = 0;
    unsigned char *a = buf_addr(env, b, &cap);
    if (!a || !out || w <= 0 || h <= 0 || (double)cap < (double)w * h * bpp) { set_err(IMI_INVALID_PARAM); return NULL; }
    return a;
}

static unsigned char *out_buf(JNIEnv *env, jobject out, size_t n) {
    unsigned char *a = NULL;
    jobject b = new_buf(env, n, &a);
    if (b && a) set_out(env, out, b);
    else set_err(IMI_FAILURE);
    if (b) (*env)->DeleteLocalRef(env, b);
    return a;
}

/* YUYV (YUV422) of size bytes to RGB888 */
JNI(void, yuv422ToRGB888)(JNIEnv *env, jclass jc, jobject src, jint w, jint h, jint size, jobject out) {
    unsigned char *s = in_buf(env, src, w, h, 2, out), *o;
    if (s && (size < w * h * 2 || (w & 1))) { set_err(IMI_INVALID_PARAM); return; }
    if (s && (o = out_buf(env, out, (size_t)w * h * 3)) != NULL) yuyv_rgb(s, (size_t)w * h, o);
}

/* NV21 (YUV420SP: Y plane, then interleaved V,U) to RGB888 */
JNI(void, yuv420sp2RGB888)(JNIEnv *env, jclass jc, jobject src, jint w, jint h, jobject out) {
    unsigned char *s = in_buf(env, src, w, h, 1.5, out), *o;
    if (s && ((w & 1) || (h & 1))) { set_err(IMI_INVALID_PARAM); return; }
    if (s && (o = out_buf(env, out, (size_t)w * h * 3)) != NULL) nv21_rgb(s, w, h, o);
}

static void depth_conv(JNIEnv *env, jobject src, int w, int h, jobject out, int hist, int extract, int gray, int fixed) {
    unsigned char *s = in_buf(env, src, w, h, 2, out), *o;
    if (s && (o = out_buf(env, out, (size_t)w * h * 3)) != NULL) depth_map((const uint16_t *)s, (size_t)w * h, o, hist, extract, gray, fixed);
}

/* jet map (near red, far blue) */
JNI(void, depth2RGB888)(JNIEnv *env, jclass jc, jobject src, jint w, jint h, jobject out, jboolean hist, jboolean extract) {
    depth_conv(env, src, w, h, out, hist, extract, 0, 0);
}
/* grey map (near bright, far dark) */
JNI(void, depth2RGB8882)(JNIEnv *env, jclass jc, jobject src, jint w, jint h, jobject out, jboolean hist, jboolean extract) {
    depth_conv(env, src, w, h, out, hist, extract, 1, 0);
}
/* jet map over the fixed range 0.5 .. 4.5 m */
JNI(void, depthx2RGB888)(JNIEnv *env, jclass jc, jobject src, jint w, jint h, jobject out) {
    depth_conv(env, src, w, h, out, 0, 0, 0, 1);
}

/* IR to grey RGB888: 16-bit IR is 10-bit (0..1023, scaled to 0..255), 8-bit IR is used as is */
static void ir_conv(JNIEnv *env, jobject src, int w, int h, int mirror, jobject out, int bits16) {
    unsigned char *s = in_buf(env, src, w, h, bits16 ? 2 : 1, out), *o;
    int x, y;
    if (!s || !(o = out_buf(env, out, (size_t)w * h * 3))) return;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            size_t i = (size_t)y * w + (mirror ? w - 1 - x : x);
            memset(o + ((size_t)y * w + x) * 3, bits16 ? ir8(((const uint16_t *)s)[i]) : s[i], 3);
        }
}

JNI(void, ir2RGB888)(JNIEnv *env, jclass jc, jobject src, jint w, jint h, jboolean mirror, jobject out) { ir_conv(env, src, w, h, mirror, out, 1); }
JNI(void, ir8bit2RGB888)(JNIEnv *env, jclass jc, jobject src, jint w, jint h, jboolean mirror, jobject out) { ir_conv(env, src, w, h, mirror, out, 0); }

/* RGB888 to one byte of luma a pixel */
JNI(void, rgb8882Grey)(JNIEnv *env, jclass jc, jobject src, jint w, jint h, jobject out) {
    unsigned char *s = in_buf(env, src, w, h, 3, out), *o;
    size_t i, n = (size_t)w * h;
    if (!s || !(o = out_buf(env, out, n))) return;
    for (i = 0; i < n; i++) o[i] = (unsigned char)((77 * s[i * 3] + 150 * s[i * 3 + 1] + 29 * s[i * 3 + 2]) >> 8);
}

/* filter 0: nearest neighbour; any other value: bilinear */
JNI(void, RGB888Scale)(JNIEnv *env, jclass jc, jobject src, jint sw, jint sh, jint filter, jint dw, jint dh, jobject out) {
    unsigned char *s = in_buf(env, src, sw, sh, 3, out), *o;
    int x, y, k, x0, y0, x1, y1;
    float fx, fy, ax, ay;
    if (s && (dw <= 0 || dh <= 0)) { set_err(IMI_INVALID_PARAM); return; }
    if (!s || !(o = out_buf(env, out, (size_t)dw * dh * 3))) return;
    for (y = 0; y < dh; y++)
        for (x = 0; x < dw; x++) {
            unsigned char *p = o + ((size_t)y * dw + x) * 3;
            if (filter == 0) { memcpy(p, s + ((size_t)(y * sh / dh) * sw + x * sw / dw) * 3, 3); continue; }
            fx = fmaxf(0, (x + 0.5f) * sw / dw - 0.5f); fy = fmaxf(0, (y + 0.5f) * sh / dh - 0.5f);
            x0 = (int)fx; y0 = (int)fy; ax = fx - x0; ay = fy - y0;
            x1 = x0 + 1 < sw ? x0 + 1 : sw - 1; y1 = y0 + 1 < sh ? y0 + 1 : sh - 1;
            for (k = 0; k < 3; k++) {
                const unsigned char *r0 = s + (size_t)y0 * sw * 3 + k, *r1 = s + (size_t)y1 * sw * 3 + k;
                p[k] = clamp8((r0[x0 * 3] * (1 - ax) + r0[x1 * 3] * ax) * (1 - ay) + (r1[x0 * 3] * (1 - ax) + r1[x1 * 3] * ax) * ay);
            }
        }
}

/* in place: where depth > 0 the colour pixel is averaged with the depth jet colour (0.5..4.5 m) */
JNI(void, overlay)(JNIEnv *env, jclass jc, jobject rgb, jobject depth, jint w, jint h) {
    jlong cr = 0, cd = 0;
    unsigned char *r = buf_addr(env, rgb, &cr), *d = buf_addr(env, depth, &cd), px[3];
    size_t i, k, n = (size_t)(w > 0 ? w : 0) * (h > 0 ? h : 0);
    if (!r || !d || !n || (size_t)cr < n * 3 || (size_t)cd < n * 2) { set_err(IMI_INVALID_PARAM); return; }
    for (i = 0; i < n; i++) {
        if (!((const uint16_t *)d)[i]) continue;
        depth_color(((const uint16_t *)d)[i], 500, 4500, px);
        for (k = 0; k < 3; k++) r[i * 3 + k] = (unsigned char)((r[i * 3 + k] + px[k]) / 2);
    }
}

/* in place: where IR (16-bit, or 8-bit when the buffer holds a byte a pixel) exceeds thresh, the
 * colour pixel is averaged with the IR brightness */
JNI(void, overlayIR)(JNIEnv *env, jclass jc, jobject rgb, jobject ir, jint w, jint h, jint thresh) {
    jlong cr = 0, ci = 0;
    unsigned char *r = buf_addr(env, rgb, &cr), *s = buf_addr(env, ir, &ci);
    size_t i, k, n = (size_t)(w > 0 ? w : 0) * (h > 0 ? h : 0);
    int b16 = (size_t)ci >= n * 2;
    if (!r || !s || !n || (size_t)cr < n * 3 || (size_t)ci < n) { set_err(IMI_INVALID_PARAM); return; }
    for (i = 0; i < n; i++) {
        unsigned v = b16 ? ((const uint16_t *)s)[i] : s[i];
        if ((int)v > thresh)
            for (k = 0; k < 3; k++) r[i * 3 + k] = (unsigned char)((r[i * 3 + k] + (b16 ? ir8(v) : v)) / 2);
    }
}

/* type 0 depth, 1 IR, 2 colour, 3 user index, 4 depth+IR (bytes a pixel at least 2, 1, 1, 2, 4):
 * IMI_OK when plausible, IMI_INVALID_PARAM for a missing or short buffer, IMI_FAILURE when all zero */
JNI(jint, frameDataCheck)(JNIEnv *env, jclass jc, jint type, jobject data, jint w, jint h) {
    static const int need[5] = {2, 1, 1, 2, 4};
    jlong cap = 0;
    unsigned char *a = buf_addr(env, data, &cap);
    size_t i, n;
    if (type < 0 || type > 4) return set_err(IMI_NOT_SUPPORTED);
    if (!a || w <= 0 || h <= 0 || cap < (jlong)w * h * need[type]) return set_err(IMI_INVALID_PARAM);
    for (i = 0, n = (size_t)w * h * need[type]; i < n; i++)
        if (a[i]) return IMI_OK;
    return set_err(IMI_FAILURE);
}

/* ---- geometry: pinhole model, world in metres (x right, y up, z away), depth in mm ---- */

static jobject new_vec(JNIEnv *env, int ints, double a, double b, double c, double d) {
    jclass vc = find_cls(env, ints ? PKG "ImiVector4I" : PKG "ImiVector4");
    jmethodID m = vc ? (*env)->GetMethodID(env, vc, "<init>", ints ? "(IIII)V" : "(FFFF)V") : NULL;
    jobject r = !m ? NULL : ints ? (*env)->NewObject(env, vc, m, (jint)lrint(a), (jint)lrint(b), (jint)lrint(c), (jint)lrint(d))
                                 : (*env)->NewObject(env, vc, m, a, b, c, d);
    jexc(env);
    if (vc) (*env)->DeleteLocalRef(env, vc);
    return r;
}

static void put_vec(JNIEnv *env, jobject out, jobject v) {
    set_out(env, out, v);
    if (v) (*env)->DeleteLocalRef(env, v);
}

/* (pixel x, pixel y, depth mm) of a w x h depth image to world metres, with the depth intrinsics */
JNI(void, imiConvertCoordinateDepthToWorld)(JNIEnv *env, jclass jc, jobject p, jint w, jint h, jobject out) {
    int ok = 1, x = fget_int(env, p, "x", &ok), y = fget_int(env, p, "y", &ok), z = fget_int(env, p, "z", &ok);
    intr_t in;
    float zm = z / 1000.0f;
    if (!ok || !out || w <= 0 || h <= 0) { set_err(IMI_INVALID_PARAM); return; }
    in = scale_intr(depth_intrinsics(), w, h);
    put_vec(env, out, new_vec(env, 0, (x - in.cx) * zm / in.fx, -(y - in.cy) * zm / in.fy, zm, 1));
}

JNI(void, imiConvertCoordinateWorldToDepth)(JNIEnv *env, jclass jc, jobject p, jint w, jint h, jobject out) {
    int ok = 1;
    float x = fget_float(env, p, "x", &ok), y = fget_float(env, p, "y", &ok), z = fget_float(env, p, "z", &ok);
    intr_t in;
    if (!ok || !out || w <= 0 || h <= 0 || !(z > 0)) { set_err(IMI_INVALID_PARAM); return; }
    in = scale_intr(depth_intrinsics(), w, h);
    put_vec(env, out, new_vec(env, 1, in.cx + in.fx * x / z, in.cy - in.fy * y / z, z * 1000, 1));
}

/* callers pass (depth, frameType, width, height, factor, fx, fy, cx, cy, points): 3 floats (x, y up,
 * z) a pixel in row order, z = depth * factor, (0,0,0) where depth is 0, in the FloatBuffer's order */
JNI(jint, imiConvertDepthToPointCloud)(JNIEnv *env, jclass jc, jobject src, jint type, jint w, jint h, jfloat factor,
                                       jfloat fx, jfloat fy, jfloat cx, jfloat cy, jobject pc) {
    jlong cs = 0, cp = 0;
    const uint16_t *s = (const uint16_t *)buf_addr(env, src, &cs);
    uint32_t *o = (uint32_t *)buf_addr(env, pc, &cp), b;
    int u, v, k, swap = 0;
    size_t n = (size_t)(w > 0 ? w : 0) * (h > 0 ? h : 0);
    jclass fc;
    jmethodID m;
    jobject o1, o2;
    if (type != FT_DEPTH && type != FT_DEPTH_SK && type != FT_USER_SK && type != FT_SKELETON && type != FT_DEPTH_IR)
        return set_err(IMI_NOT_SUPPORTED);
    if (!s || !o || !n || !(factor > 0) || fx == 0 || fy == 0 || (size_t)cs < n * 2 || (size_t)cp < n * 3)
        return set_err(IMI_INVALID_PARAM);
    if ((fc = find_cls(env, "java/nio/FloatBuffer")) != NULL) {
        m = (*env)->GetMethodID(env, fc, "order", "()Ljava/nio/ByteOrder;");
        o1 = m ? (*env)->CallObjectMethod(env, pc, m) : NULL;
        if (jexc(env)) o1 = NULL;
        o2 = native_order(env);
        swap = o1 && o2 && !(*env)->IsSameObject(env, o1, o2);
        if (o1) (*env)->DeleteLocalRef(env, o1);
        if (o2) (*env)->DeleteLocalRef(env, o2);
        (*env)->DeleteLocalRef(env, fc);
    }
    for (v = 0; v < h; v++)
        for (u = 0; u < w; u++) {
            size_t i = (size_t)v * w + u;
            unsigned d = type == FT_USER_SK ? s[i] >> 3 : s[i];
            float z = d * factor, p[3] = {d ? (u - cx) * z / fx : 0, d ? -(v - cy) * z / fy : 0, z};
            for (k = 0; k < 3; k++) {
                memcpy(&b, &p[k], 4);
                o[i * 3 + k] = swap ? __builtin_bswap32(b) : b;
            }
        }
    return IMI_OK;
}

/* rotation taking +Y to the bone a -> b; columns X, Y (bone), Z (towards +z where it can) */
static int bone_frame(const float *a, const float *b, float R[3][3]) {
    float y[3] = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, r[3] = {0, 0, 1}, z[3], l, dt;
    int i;
    if (!((l = sqrtf(y[0] * y[0] + y[1] * y[1] + y[2] * y[2])) > 1e-6f)) return -1;
    for (i = 0; i < 3; i++) y[i] /= l;
    if (fabsf(y[2]) > 0.9f) { r[0] = 1; r[2] = 0; }
    dt = r[0] * y[0] + r[1] * y[1] + r[2] * y[2];
    for (i = 0; i < 3; i++) z[i] = r[i] - dt * y[i];
    l = sqrtf(z[0] * z[0] + z[1] * z[1] + z[2] * z[2]);
    for (i = 0; i < 3; i++) { z[i] /= l; R[i][1] = y[i]; R[i][2] = z[i]; }
    R[0][0] = y[1] * z[2] - y[2] * z[1]; R[1][0] = y[2] * z[0] - y[0] * z[2]; R[2][0] = y[0] * z[1] - y[1] * z[0];
    return 0;
}

/* an ImiSkeletonBoneRotation: the 4x4 row-major matrix and the quaternion (x, y, z, w) of R */
static jobject bone_rotation(JNIEnv *env, float R[3][3]) {
    jclass bc = find_cls(env, PKG "ImiSkeletonBoneRotation"), mc = find_cls(env, PKG "ImiMatrix");
    jmethodID bm = bc ? (*env)->GetMethodID(env, bc, "<init>", "()V") : NULL, mm = NULL;
    jobject r = NULL, mat;
    jfloatArray arr;
    float m16[16] = {0}, q[4], t = R[0][0] + R[1][1] + R[2][2], s;
    int i, j;
    if (!jexc(env) && mc) mm = (*env)->GetMethodID(env, mc, "<init>", "()V");
    for (i = 0; i < 3; i++)
        for (j = 0; j < 3; j++) m16[i * 4 + j] = R[i][j];
    m16[15] = 1;
    if (t > 0) {
        s = sqrtf(t + 1) * 2;
        q[3] = s / 4; q[0] = (R[2][1] - R[1][2]) / s; q[1] = (R[0][2] - R[2][0]) / s; q[2] = (R[1][0] - R[0][1]) / s;
    } else if (R[0][0] > R[1][1] && R[0][0] > R[2][2]) {
        s = sqrtf(1 + R[0][0] - R[1][1] - R[2][2]) * 2;
        q[0] = s / 4; q[3] = (R[2][1] - R[1][2]) / s; q[1] = (R[0][1] + R[1][0]) / s; q[2] = (R[0][2] + R[2][0]) / s;
    } else if (R[1][1] > R[2][2]) {
        s = sqrtf(1 + R[1][1] - R[0][0] - R[2][2]) * 2;
        q[1] = s / 4; q[3] = (R[0][2] - R[2][0]) / s; q[0] = (R[0][1] + R[1][0]) / s; q[2] = (R[1][2] + R[2][1]) / s;
    } else {
        s = sqrtf(1 + R[2][2] - R[0][0] - R[1][1]) * 2;
        q[2] = s / 4; q[3] = (R[1][0] - R[0][1]) / s; q[0] = (R[0][2] + R[2][0]) / s; q[1] = (R[1][2] + R[2][1]) / s;
    }
    jexc(env);
    if (bm && mm && (*env)->PushLocalFrame(env, 8) == 0) {
        r = (*env)->NewObject(env, bc, bm);
        mat = (*env)->NewObject(env, mc, mm);
        if (r && mat && (arr = (*env)->NewFloatArray(env, 16)) != NULL) {
            (*env)->SetFloatArrayRegion(env, arr, 0, 16, m16);
            fset(env, mat, "mValues", "[F", arr);
            fset(env, r, "rotationMatrix", "L" PKG "ImiMatrix;", mat);
            fset(env, r, "rotationQuaternion", "L" PKG "ImiVector4;", new_vec(env, 0, q[0], q[1], q[2], q[3]));
        }
        r = (*env)->PopLocalFrame(env, r);
    }
    jexc(env);
    if (bc) (*env)->DeleteLocalRef(env, bc);
    if (mc) (*env)->DeleteLocalRef(env, mc);
    return r;
}

/* the last bone of the array (p[n-2] -> p[n-1]): absolute rotation from +Y to it, hierarchical
 * rotation relative to the parent bone p[n-3] -> p[n-2] (the absolute one when n == 2) */
JNI(void, imiGetSkeletonJointOrientation)(JNIEnv *env, jclass jc, jobjectArray pts, jobject out) {
    float p[3][3], A[3][3], P[3][3], H[3][3];
    int n = pts ? (*env)->GetArrayLength(env, pts) : 0, i, j, k, ok = n >= 2 && out, m = n >= 3 ? 3 : 2;
    jclass oc;
    jmethodID om;
    jobject o = NULL, ra = NULL, rh = NULL, e;
    for (i = 0; ok && i < m; i++) {
        e = (*env)->GetObjectArrayElement(env, pts, n - m + i);
        p[i][0] = fget_float(env, e, "x", &ok); p[i][1] = fget_float(env, e, "y", &ok); p[i][2] = fget_float(env, e, "z", &ok);
        if (e) (*env)->DeleteLocalRef(env, e);
    }
    if (!ok || bone_frame(p[m - 2], p[m - 1], A)) { set_err(IMI_INVALID_PARAM); return; }
    memcpy(H, A, sizeof H);
    if (m == 3 && !bone_frame(p[0], p[1], P))
        for (i = 0; i < 3; i++)
            for (j = 0; j < 3; j++)
                for (H[i][j] = 0, k = 0; k < 3; k++) H[i][j] += P[k][i] * A[k][j];
    oc = find_cls(env, PKG "ImiSkeletonJointOrientation");
    om = oc ? (*env)->GetMethodID(env, oc, "<init>", "()V") : NULL;
    if (om && (o = (*env)->NewObject(env, oc, om)) != NULL && (ra = bone_rotation(env, A)) && (rh = bone_rotation(env, H))) {
        fset(env, o, "startJoint", "I", n - 2);
        fset(env, o, "endIndex", "I", n - 1);
        fset(env, o, "absoluteRotation", "L" PKG "ImiSkeletonBoneRotation;", ra);
        fset(env, o, "hierarchicalRotation", "L" PKG "ImiSkeletonBoneRotation;", rh);
        set_out(env, out, o);
    } else set_err(IMI_FAILURE);
    jexc(env);
    if (o) (*env)->DeleteLocalRef(env, o);
    if (ra) (*env)->DeleteLocalRef(env, ra);
    if (rh) (*env)->DeleteLocalRef(env, rh);
    if (oc) (*env)->DeleteLocalRef(env, oc);
}

/* ---- saving ---- */

static const char *NAMES[6] = {"Depth", "IR", "Color", "Uindex", "Flood_IR", "Depth_IR"};

/* creates <name>_<w>x<h>_<n>.<ext> in the working directory, with the first free n from 1 */
static FILE *new_file(const char *name, int w, int h, const char *ext, char *path, size_t pn) {
    int i;
    FILE *f;
    for (i = 1; i < 100000; i++) {
        snprintf(path, pn, "%s_%dx%d_%d.%s", name, w, h, i, ext);
        if ((f = fopen(path, "wbx")) != NULL || errno != EEXIST) return f;
    }
    return NULL;
}

/* 24-bit BMP, bottom-up rows padded to 4 bytes; closes f */
static int write_bmp(FILE *f, const unsigned char *rgb, int w, int h) {
    int stride = (w * 3 + 3) & ~3, x, y, ok;
    uint32_t v[] = {(uint32_t)(54 + stride * h), 0, 54, 40, (uint32_t)w, (uint32_t)h, 0x180001, 0, (uint32_t)(stride * h), 2835, 2835, 0, 0};
    unsigned char *row = calloc(1, stride);
    ok = row && fwrite("BM", 1, 2, f) == 2 && fwrite(v, 4, 13, f) == 13;
    for (y = h - 1; ok && y >= 0; y--) {
        for (x = 0; x < w; x++) {
            const unsigned char *p = rgb + ((size_t)y * w + x) * 3;
            row[x * 3] = p[2]; row[x * 3 + 1] = p[1]; row[x * 3 + 2] = p[0];
        }
        ok = fwrite(row, 1, stride, f) == (size_t)stride;
    }
    free(row);
    return (fclose(f) | !ok) ? -1 : 0;
}

/* frame types as ImiDevice.saveFrameToRaw: 0 depth, 1 IR, 2 colour, 3 user index, 4 flood IR, 5 depth+IR */
JNI(jint, imiSaveRawData)(JNIEnv *env, jclass jc, jint type, jobject data, jint w, jint h, jint size) {
    jlong cap = 0;
    unsigned char *a = buf_addr(env, data, &cap);
    char path[640];
    FILE *f;
    int ok;
    if (type < 0 || type > 5) return set_err(IMI_NOT_SUPPORTED);
    if (!a || w <= 0 || h <= 0 || size <= 0 || size > cap) return set_err(IMI_INVALID_PARAM);
    if (!(f = new_file(NAMES[type], w, h, "raw", path, sizeof path))) return set_err(IMI_FAILURE);
    ok = fwrite(a, 1, (size_t)size, f) == (size_t)size;
    if (fclose(f) || !ok) { remove(path); return set_err(IMI_FAILURE); }
    return IMI_OK;
}

/* RGB888 is saved as given (3 bytes a pixel); 16-bit depth, 16/8-bit IR, YUYV/NV21 colour and raw
 * depth+IR (saved side by side, 2w x h) are converted first */
JNI(jint, imiSavePicture)(JNIEnv *env, jclass jc, jint type, jobject data, jint w, jint h) {
    jlong cap = 0;
    unsigned char *a = buf_addr(env, data, &cap), *rgb = NULL;
    const uint16_t *s16 = (const uint16_t *)a;
    size_t n = (size_t)(w > 0 ? w : 0) * (h > 0 ? h : 0), i, c = (size_t)cap;
    int ow = w, r = IMI_OK, y, dep = type == 0 || type == 3;
    char path[640];
    FILE *f;
    if (type < 0 || type > 5) return set_err(IMI_NOT_SUPPORTED);
    if (!a || !n) return set_err(IMI_INVALID_PARAM);
    if (c >= n * 3 && !(type == 5 && c >= n * 4)) rgb = a;
    else if (!(rgb = malloc(n * 6))) return set_err(IMI_FAILURE);
    else if (type == 5 && c >= n * 4) {
        ow = w * 2;
        for (y = 0; y < h; y++)
            for (i = 0; i < (size_t)w; i++) {
                depth_color(s16[(size_t)y * w + i], 500, 4500, rgb + ((size_t)y * ow + i) * 3);
                memset(rgb + ((size_t)y * ow + w + i) * 3, ir8(s16[n + (size_t)y * w + i]), 3);
            }
    } else if (c >= n * 2 && dep) depth_map(s16, n, rgb, 1, type == 3, 0, 0);
    else if (c >= n * 2 && (type == 1 || type == 4)) for (i = 0; i < n; i++) memset(rgb + i * 3, ir8(s16[i]), 3);
    else if (c >= n * 2 && type == 2 && !(w & 1)) yuyv_rgb(a, n, rgb);
    else if (c >= n * 3 / 2 && type == 2 && !(w & 1) && !(h & 1)) nv21_rgb(a, w, h, rgb);
    else if (c >= n && !dep) for (i = 0; i < n; i++) memset(rgb + i * 3, a[i], 3);
    else r = IMI_INVALID_PARAM;
    if (r == IMI_OK && !(f = new_file(NAMES[type], ow, h, "bmp", path, sizeof path))) r = IMI_FAILURE;
    else if (r == IMI_OK && write_bmp(f, rgb, ow, h)) { remove(path); r = IMI_FAILURE; }
    if (rgb != a) free(rgb);
    return set_err(r);
}




/* ---- recorder ----
 * file: "IMIREC01", i32 stream count, per stream 8 x i32 (handle, frame type, data type, compressed,
 * width, height, fps, pixel format); then per frame "FRM0", i32 stream index, i32 frame number,
 * i64 time stamp (us), i32 width, i32 height, u32 raw size, u32 stored size, data. Compressed data is
 * run-length coded: (u8 count, one element) pairs, elements of 2 bytes (depth/IR), 3 (RGB) or 1. */

typedef struct {
    obj_t o;
    char path[512];
    int n, hs[8], dtype[8], comp[8], started, stop, running;
    int64_t last[8], first[8];
    FILE *f;
} rec_t;

static pthread_mutex_t g_recmu = PTHREAD_MUTEX_INITIALIZER; /* serialises start and stop */

/* snapshot of an attached stream or camera; -1 when it is gone, stopped or paused */
static int rec_cfg(int h, scfg_t *cfg, int64_t *phase, int *type) {
    int ok = 1;
    void *p = obj_get(h, K_STREAM, NULL);
    if (p) {
        strm_t *s = p;
        pthread_mutex_lock(&s->o.mu);
        ok = !s->pc.paused;
        *phase = s->pc.phase;
        pthread_mutex_unlock(&s->o.mu);
        dev_snapshot(s->dev, *type = s->type, &s->mode, cfg);
    } else if ((p = obj_get(h, K_CAM, NULL)) != NULL) {
        imicam_t *cm = p;
        pthread_mutex_lock(&cm->o.mu);
        ok = cm->pc.started && !cm->pc.paused;
        *phase = cm->pc.phase;
        pthread_mutex_unlock(&cm->o.mu);
        cam_snapshot(cm, cfg);
        *type = FT_COLOR;
    }
    obj_put(p);
    return p && ok ? 0 : -1;
}

static size_t rle(const unsigned char *s, size_t n, int esz, unsigned char *o) {
    size_t i = 0, w = 0, j;
    int cnt;
    for (; i + esz <= n; i = j) {
        for (j = i + esz, cnt = 1; cnt < 255 && j + esz <= n && !memcmp(s + i, s + j, esz); j += esz) cnt++;
        o[w++] = (unsigned char)cnt;
        memcpy(o + w, s + i, esz);
        w += esz;
    }
    return w;
}

/* writes every attached stream's new frames until stopped or destroyed (it calls no Java); holds a
 * reference to the recorder and closes the file when it ends */
static void *rec_thread(void *arg) {
    rec_t *r = arg;
    int i, ow, oh, bpp, esz, type;
    int64_t now, next, ph, k, ts;
    scfg_t cfg;
    size_t sz, st;
    unsigned char *buf, *cb;
    pthread_mutex_lock(&r->o.mu);
    while (!r->stop && !r->o.closed) {
        pthread_mutex_unlock(&r->o.mu);
        next = (now = now_us()) + 50000;
        for (i = 0; i < r->n; i++) {
            if (rec_cfg(r->hs[i], &cfg, &ph, &type)) continue;
            k = frame_index(now, cfg.fps, ph);
            if (!r->last[i]) r->last[i] = r->first[i] = k - 1;
            sz = frame_size(&cfg, &ow, &oh, &bpp);
            if (k > r->last[i] && (buf = malloc(sz)) != NULL) {
                int32_t hd[4] = {i, (int32_t)(k - r->first[i]), ow, oh};
                uint32_t sizes[2] = {(uint32_t)sz, (uint32_t)sz};
                frame_fill(&cfg, ts = frame_time(k, cfg.fps, ph), k, buf);
                esz = type == FT_COLOR ? (cfg.fmt == PF_RGB24 && !cfg.gray ? 3 : 1) : cfg.ir8 ? 1 : 2;
                cb = r->comp[i] ? malloc(sz / esz * (esz + 1) + 8) : NULL;
                if (cb) sizes[1] = (uint32_t)(st = rle(buf, sz, esz, cb));
                fwrite("FRM0", 1, 4, r->f);
                fwrite(hd, 4, 2, r->f);
                fwrite(&ts, 8, 1, r->f);
                fwrite(hd + 2, 4, 2, r->f);
                fwrite(sizes, 4, 2, r->f);
                fwrite(cb ? cb : buf, 1, sizes[1], r->f);
                free(buf);
                free(cb);
                r->last[i] = k;
            }
            if (frame_time(r->last[i] + 1, cfg.fps, ph) < next) next = frame_time(r->last[i] + 1, cfg.fps, ph);
        }
        fflush(r->f);
        pthread_mutex_lock(&r->o.mu);
        if (!r->stop && !r->o.closed) cond_wait_until(&r->o, next);
    }
    fclose(r->f);
    r->f = NULL;
    r->running = 0;
    pthread_cond_broadcast(&r->o.cv);
    pthread_mutex_unlock(&r->o.mu);
    obj_put(r);
    return NULL;
}

/* with g_recmu held: stops the thread and waits until it has closed the file */
static int rec_stop(rec_t *r) {
    int was;
    pthread_mutex_lock(&r->o.mu);
    was = r->started;
    r->stop = 1;
    r->started = 0;
    pthread_cond_broadcast(&r->o.cv);
    while (r->running) pthread_cond_wait(&r->o.cv, &r->o.mu);
    pthread_mutex_unlock(&r->o.mu);
    return was ? IMI_OK : IMI_INVALID_OPERATION;
}

void recorders_stop_all(void) {
    void *l[256];
    int i, n = obj_list(K_REC, l, 256);
    pthread_mutex_lock(&g_recmu);
    for (i = 0; i < n; i++) { rec_stop(l[i]); obj_put(l[i]); }
    pthread_mutex_unlock(&g_recmu);
}

/* fills ImiRecordStream.recordStreamHandle; the file is written from imiRecorderStart on */
JNI(jint, imiCreateRecorder)(JNIEnv *env, jclass jc, jstring jpath, jobject rs) {
    const char *p = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    rec_t *r = NULL;
    int h = 0;
    if (!inited()) h = IMI_NOT_INITIALIZED;
    else if (!p || !p[0] || !rs) h = IMI_INVALID_PARAM;
    else if (!(r = obj_new(sizeof(rec_t), K_REC))) h = IMI_FAILURE;
    else snprintf(r->path, sizeof r->path, "%s", p);
    if (p) (*env)->ReleaseStringUTFChars(env, jpath, p);
    if (!r) return set_err(h);
    if ((h = obj_add(r)) < 0 || fset(env, rs, "recordStreamHandle", "I", h) < 0) { obj_remove(r); h = -1; }
    obj_put(r);
    return h < 0 ? set_err(IMI_FAILURE) : IMI_OK;
}

/* callers pass (recorder, stream or camera handle, ImiDataType value, compress); at most 8 */
JNI(jint, imiRecorderAttachStream)(JNIEnv *env, jclass jc, jlong rh, jlong sh, jint dtype, jboolean comp) {
    int e, i, res = IMI_OK;
    rec_t *r = obj_get(rh, K_REC, &e);
    void *s;
    if (!r) return e;
    if (!(s = obj_get(sh, K_STREAM, &e)) && !(s = obj_get(sh, K_CAM, NULL))) { obj_put(r); return e; }
    obj_put(s);
    pthread_mutex_lock(&r->o.mu);
    for (i = 0; i < r->n && r->hs[i] != (int)sh; i++) {}
    if (r->started) res = IMI_NOT_PERMITTED;
    else if (i == 8) res = IMI_NOT_SUPPORTED;
    else {
        r->hs[i] = (int)sh; r->dtype[i] = dtype; r->comp[i] = comp != 0;
        r->n += i == r->n;
    }
    pthread_mutex_unlock(&r->o.mu);
    obj_put(r);
    return set_err(res);
}

JNI(jint, imiRecorderStart)(JNIEnv *env, jclass jc, jlong rh) {
    int e, i, type, ow, oh, bpp, res = IMI_OK;
    rec_t *r = obj_get(rh, K_REC, &e);
    scfg_t cfg;
    int64_t ph;
    pthread_t th;
    if (!r) return e;
    pthread_mutex_lock(&g_recmu);
    pthread_mutex_lock(&r->o.mu);
    if (r->started) goto out;
    if (!r->n) { res = IMI_INVALID_OPERATION; goto out; }
    if (!(r->f = fopen(r->path, "wb"))) { res = errno == ENOENT ? IMI_NOT_FOUND : IMI_FAILURE; goto out; }
    fwrite("IMIREC01", 1, 8, r->f);
    fwrite(&r->n, 4, 1, r->f);
    for (i = 0; i < r->n; i++) {
        int32_t d[8] = {r->hs[i], -1, r->dtype[i], r->comp[i], 0, 0, 0, 0};
        if (!rec_cfg(r->hs[i], &cfg, &ph, &type)) {
            frame_size(&cfg, &ow, &oh, &bpp);
            d[1] = type; d[4] = ow; d[5] = oh; d[6] = cfg.fps; d[7] = cfg.fmt;
        }
        fwrite(d, 4, 8, r->f);
        r->last[i] = r->first[i] = 0;
    }
    r->stop = 0;
    obj_ref(r);
    if (pthread_create(&th, NULL, rec_thread, r)) { fclose(r->f); r->f = NULL; obj_put(r); res = IMI_FAILURE; }
    else { pthread_detach(th); r->started = r->running = 1; }
out:
    pthread_mutex_unlock(&r->o.mu);
    pthread_mutex_unlock(&g_recmu);
    obj_put(r);
    return set_err(res);
}

static jint rec_end(jlong rh, int destroy) {
    int e;
    rec_t *r = obj_get(rh, K_REC, &e);
    if (!r) return e;
    pthread_mutex_lock(&g_recmu);
    e = rec_stop(r);
    if (destroy) obj_remove(r);
    pthread_mutex_unlock(&g_recmu);
    obj_put(r);
    return destroy ? IMI_OK : set_err(e);
}

JNI(jint, imiRecorderStop)(JNIEnv *env, jclass jc, jlong rh) { return rec_end(rh, 0); }
JNI(jint, imiDestroyRecorder)(JNIEnv *env, jclass jc, jlong rh) { return rec_end(rh, 1); }
