/*
 * STAND-IN, NOT THE REAL THING. Part of the stand-in for the camera maker's native library and for
 * the camera: a synthetic camera renders a simple scene (back wall at 3.5 m, floor 1 m below the
 * lens, a box at 1.2 m, one person at 2 m waving the right hand) into depth, IR, colour and skeleton
 * frames. This file: stream modes, the scene, frame pacing, device streams (with ImiStream.onFrameReady
 * callbacks from one producer thread per stream) and the UVC colour camera.
 */
#include "imi_stub.h"
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static const fmode_t M_DEPTH[] = {{PF_DEP16, 640, 480, 30}, {PF_DEP16, 320, 240, 30}};
static const fmode_t M_COLOR[] = {{PF_RGB24, 640, 480, 30}, {PF_RGB24, 320, 240, 30}, {PF_RGB24, 1280, 720, 30},
                                  {PF_YUV422, 640, 480, 30}, {PF_YUV420SP, 640, 480, 30}};
static const fmode_t M_DEPIR[] = {{PF_DEPIR16, 640, 480, 30}, {PF_DEPIR16, 320, 240, 30}};
static const fmode_t M_IR[] = {{PF_IR16, 640, 480, 30}, {PF_IR16, 320, 240, 30}};
static const fmode_t M_FLOOD[] = {{PF_IR16, 480, 640, 30}, {PF_IR16, 240, 320, 30}};
static const fmode_t M_CAM[] = {{CPF_RGB888, 640, 480, 30}, {CPF_RGB888, 320, 240, 30}, {CPF_RGB888, 1280, 720, 30},
                                {CPF_YUYV, 640, 480, 30}, {CPF_YUYV, 320, 240, 30}, {CPF_YUV420SP, 640, 480, 30}};
#define NM(a) (int)(sizeof(a) / sizeof(a[0]))

const fmode_t *modes_for(int type, int *n) {
    switch (type) {
    case FT_DEPTH: case FT_DEPTH_SK: case FT_USER_SK: case FT_SKELETON: *n = NM(M_DEPTH); return M_DEPTH;
    case FT_COLOR: *n = NM(M_COLOR); return M_COLOR;
    case FT_DEPTH_IR: *n = NM(M_DEPIR); return M_DEPIR;
    case FT_IR: *n = NM(M_IR); return M_IR;
    case FT_FLOOD_IR: *n = NM(M_FLOOD); return M_FLOOD;
    }
    *n = 0;
    return NULL;
}

/* IMI_OK, or IMI_NOT_SUPPORTED (format not offered) / IMI_INVALID_MODE (size or rate not offered) */
static int check_mode(const fmode_t *l, int n, int fmt, int w, int h, int fps) {
    int i, f = 0;
    for (i = 0; i < n; i++)
        if (l[i].fmt == fmt && (f = 1) && l[i].w == w && l[i].h == h && l[i].fps == fps) return IMI_OK;
    return f ? IMI_INVALID_MODE : IMI_NOT_SUPPORTED;
}

/* frames are due on a grid of the device clock, so streams of one rate share time stamps */
int64_t frame_index(int64_t t_us, int fps, int64_t phase) { return (t_us - phase) * fps / 1000000; }
int64_t frame_time(int64_t k, int fps, int64_t phase) { return phase + (k * 1000000 + fps - 1) / fps; }
/* a depth-IR frame's IR half is taken on the grid, its depth half (the frame's time stamp) 3/4 of a
 * frame later; the frame's number carries that lead in us, as ImiDevice reads it */
int64_t ir_lead(int fps) { return 750000 / fps; }

static void pace_start(pace_t *p, int fps, int64_t phase) {
    p->fps = fps; p->phase = phase; p->started = 1; p->paused = 0;
    p->k0 = p->last = frame_index(now_us(), fps, phase);
}

static int pace_due(const pace_t *p, int64_t now) { return p->started && !p->paused && frame_index(now, p->fps, p->phase) > p->last; }
static int64_t pace_next(const pace_t *p, int64_t now) { return (!p->started || p->paused) ? now + 20000 : frame_time(p->last + 1, p->fps, p->phase); }

/* absolute deadline for a time-out in ms; negative or huge means no limit */
static int64_t deadline(jlong ms) { return (ms < 0 || ms > 1000000000LL) ? INT64_MAX : now_us() + ms * 1000; }

/* with o->mu held: waits until the next frame is due (or dl passes) and takes it as read */
static int pace_wait(obj_t *o, pace_t *p, volatile int *gone, int64_t dl, int64_t *k) {
    for (;;) {
        int64_t now = now_us(), nx = pace_next(p, now);
        if (o->closed || !p->started) return IMI_NOT_OPEN;
        if (gone && __atomic_load_n(gone, __ATOMIC_SEQ_CST)) return IMI_NOT_FOUND;
        if (pace_due(p, now)) { *k = p->last = frame_index(now, p->fps, p->phase); return IMI_OK; }
        if (now >= dl) return IMI_FAILURE;
        cond_wait_until(o, nx < dl ? nx : dl);
    }
}

static uint32_t hsh(uint32_t a) {
    a ^= a >> 16; a *= 0x7feb352dU; a ^= a >> 15; a *= 0x846ca68bU;
    return a ^ (a >> 16);
}

/* ---- the scene ---- */

static const float POSE[20][3] = {
    {0.30f, -0.05f, 2.00f}, {0.30f, 0.20f, 2.00f}, {0.30f, 0.45f, 2.00f}, {0.30f, 0.66f, 2.00f},
    {0.12f, 0.40f, 2.00f}, {0.06f, 0.13f, 2.00f}, {0.04f, -0.10f, 2.00f}, {0.03f, -0.18f, 2.00f},
    {0.48f, 0.40f, 2.00f}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
    {0.20f, -0.10f, 2.00f}, {0.19f, -0.55f, 2.00f}, {0.18f, -0.95f, 2.02f}, {0.18f, -1.00f, 1.92f},
    {0.40f, -0.10f, 2.00f}, {0.41f, -0.55f, 2.00f}, {0.42f, -0.95f, 2.02f}, {0.42f, -1.00f, 1.92f}};

/* joints in metres (x right, y up, z away from the lens); the right hand sweeps side to side once a
 * second at shoulder height, 0.15..0.85 of the shoulder-hip distance right of the hip centre */
static void skeleton_pose(int64_t t_us, int mirror, float j[20][3]) {
    double t = t_us / 1e6;
    float d = POSE[2][1] - POSE[0][1];
    float nx = (float)(0.5 + 0.35 * sin(2 * M_PI * t)), ny = (float)(0.5 + 0.06 * sin(2 * M_PI * t / 0.7));
    int i;
    memcpy(j, POSE, sizeof POSE);
    j[11][0] = POSE[0][0] + nx * d; j[11][1] = POSE[0][1] + 1.3f * d - ny * d; j[11][2] = 1.90f;
    j[9][0] = (j[8][0] + j[11][0]) / 2 + 0.10f; j[9][1] = (j[8][1] + j[11][1]) / 2 - 0.12f; j[9][2] = 1.95f;
    for (i = 0; i < 3; i++) j[10][i] = 0.8f * j[11][i] + 0.2f * j[9][i];
    for (i = 0; mirror && i < 20; i++) j[i][0] = -j[i][0];
}

enum { MAT_NONE, MAT_WALL, MAT_FLOOR, MAT_BOX, MAT_SHIRT, MAT_SKIN, MAT_PANTS };
/* bones (joint, joint, class): class gives the radius and the material */
static const signed char BONES[][3] = {{0, 1, 0}, {1, 2, 0}, {2, 3, 1}, {3, 3, 2}, {2, 4, 3}, {2, 8, 3}, {4, 5, 4},
    {8, 9, 4}, {5, 6, 5}, {9, 10, 5}, {6, 7, 6}, {10, 11, 6}, {0, 12, 7}, {0, 16, 7}, {12, 13, 8}, {16, 17, 8},
    {13, 14, 8}, {17, 18, 8}, {14, 15, 9}, {18, 19, 9}};
static const float BRAD[10] = {0.16f, 0.05f, 0.11f, 0.07f, 0.055f, 0.045f, 0.05f, 0.10f, 0.075f, 0.05f};
static const unsigned char BMAT[10] = {MAT_SHIRT, MAT_SKIN, MAT_SKIN, MAT_SHIRT, MAT_SHIRT, MAT_SKIN, MAT_SKIN,
                                       MAT_PANTS, MAT_PANTS, MAT_PANTS};

/* depth in mm and material (bit 4: dark floor tile) of every pixel, unmirrored and unrotated */
static void render(const scfg_t *c, int64_t t, uint16_t *dep, unsigned char *mat) {
    int w = c->w, h = c->h, u, v, b, i;
    intr_t in = scale_intr(c->base, w, h);
    float j[20][3];
    for (v = 0; v < h; v++) {
        float dy = -(v - in.cy) / in.fy, zf = dy < -1e-4f ? 1.0f / -dy : 1e9f;
        for (u = 0; u < w; u++) {
            float dx = (u - in.cx) / in.fx, z = 3.5f;
            int m = MAT_WALL;
            if (zf < z) { z = zf; m = MAT_FLOOR | ((((int)floorf(dx * z / 0.5f) + (int)floorf(z / 0.5f)) & 1) << 4); }
            if (dx * 1.2f >= -0.65f && dx * 1.2f <= -0.25f && dy * 1.2f >= -1.0f && dy * 1.2f <= -0.2f && z > 1.2f) {
                z = 1.2f;
                m = MAT_BOX;
            }
            dep[v * w + u] = (uint16_t)lrintf(z * 1000);
            mat[v * w + u] = (unsigned char)m;
        }
    }
    skeleton_pose(t, 0, j);
    for (b = 0; b < NM(BONES); b++) { /* capsules between joints, rasterised over their bounding box */
        const float *pa = j[BONES[b][0]], *pb = j[BONES[b][1]];
        float r = BRAD[(int)BONES[b][2]], ua = in.cx + in.fx * pa[0] / pa[2], va = in.cy - in.fy * pa[1] / pa[2];
        float ub = in.cx + in.fx * pb[0] / pb[2], vb = in.cy - in.fy * pb[1] / pb[2];
        float pr = in.fx * r * 2 / (pa[2] + pb[2]), ddx = ub - ua, ddy = vb - va, l2 = ddx * ddx + ddy * ddy;
        int x0 = (int)fmaxf(0, floorf(fminf(ua, ub) - pr)), x1 = (int)fminf(w - 1, ceilf(fmaxf(ua, ub) + pr));
        int y0 = (int)fmaxf(0, floorf(fminf(va, vb) - pr)), y1 = (int)fminf(h - 1, ceilf(fmaxf(va, vb) + pr));
        for (v = y0; v <= y1; v++)
            for (u = x0; u <= x1; u++) {
                float s = l2 > 0 ? fminf(1, fmaxf(0, ((u - ua) * ddx + (v - va) * ddy) / l2)) : 0, ex, ey, d2, z;
                ex = u - (ua + s * ddx);
                ey = v - (va + s * ddy);
                if ((d2 = ex * ex + ey * ey) > pr * pr) continue;
                z = (pa[2] + s * (pb[2] - pa[2]) - r * sqrtf(1 - d2 / (pr * pr))) * 1000;
                i = v * w + u;
                if (z < dep[i]) { dep[i] = (uint16_t)lrintf(z); mat[i] = BMAT[(int)BONES[b][2]]; }
            }
    }
}

/* rot: 1 = 90, 2 = 180, 3 = 270 degrees clockwise */
static void rotate(const unsigned char *src, unsigned char *dst, int w, int h, int esz, int rot) {
    int x, y, dx, dy, dw = (rot == 2) ? w : h;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            dx = rot == 1 ? h - 1 - y : rot == 2 ? w - 1 - x : y;
            dy = rot == 1 ? x : rot == 2 ? h - 1 - y : w - 1 - x;
            memcpy(dst + ((size_t)dy * dw + dx) * esz, src + ((size_t)y * w + x) * esz, esz);
        }
}

static void mirror_rows(unsigned char *p, int w, int h, int esz) {
    int x, y;
    unsigned char t[4];
    for (y = 0; y < h; y++)
        for (x = 0; x < w / 2; x++) {
            unsigned char *a = p + ((size_t)y * w + x) * esz, *b = p + ((size_t)y * w + w - 1 - x) * esz;
            memcpy(t, a, esz); memcpy(a, b, esz); memcpy(b, t, esz);
        }
}

/* bytes of a frame; ow x oh after rotation; bpp as ImiBitPerPixelType */
size_t frame_size(const scfg_t *c, int *ow, int *oh, int *bpp) {
    size_t n;
    *ow = (c->rot & 1) ? c->h : c->w;
    *oh = (c->rot & 1) ? c->w : c->h;
    n = (size_t)*ow * *oh;
    *bpp = c->type == FT_DEPTH_IR ? 48 : (c->type == FT_IR || c->type == FT_FLOOD_IR) ? (c->ir8 ? 16 : 17)
         : c->type == FT_COLOR ? (c->fmt == PF_RGB24 && !c->gray) : 32;
    if (c->type == FT_DEPTH_IR) return n * 4;
    if (c->type == FT_IR || c->type == FT_FLOOD_IR) return c->ir8 ? n : n * 2;
    if (c->type != FT_COLOR) return n * 2;
    return c->fmt == PF_YUV422 ? n * 2 : c->fmt == PF_YUV420SP ? n * 3 / 2 : c->gray ? n : n * 3;
}

/* 10-bit IR: reflectance over distance squared, laser speckle (structured light) unless flood IR */
static unsigned ir_val(const scfg_t *c, unsigned z, int m, uint32_t i) {
    static const float refl[8] = {0.3f, 0.8f, 0.6f, 0.5f, 0.7f, 0.9f, 0.6f, 0.5f};
    float zm = z / 1000.0f, v;
    if (zm <= 0) return 20;
    v = refl[m & 7] * 3000.0f / (zm * zm);
    if (c->type == FT_FLOOD_IR) v *= 1.2f;
    else if (!c->laser) v *= 0.05f;
    else if ((hsh(i) & 15) == 0) v *= 1.6f;
    return v > 1023 ? 1023 : (unsigned)v;
}

/* laser off: no depth; hole filter off: 1% holes; denoise off: +-3 mm noise */
static uint16_t depth_out(const scfg_t *c, unsigned z, uint32_t i, int64_t k) {
    uint32_t r = hsh(i * 2654435761u ^ (uint32_t)k);
    if (!c->laser || (c->holes && r % 100 == 0)) return 0;
    return (uint16_t)(c->noise ? z + (r >> 8) % 7 - 3 : z);
}

/* depth and material of the scene at device time t, mirrored and rotated as configured */
static void scene(const scfg_t *c, int64_t t, uint16_t *dep, unsigned char *mat, uint16_t *d2, unsigned char *m2) {
    int w = c->w, h = c->h;
    size_t n = (size_t)w * h;
    render(c, t, dep, mat);
    if (c->mirror) { mirror_rows((unsigned char *)dep, w, h, 2); mirror_rows(mat, w, h, 1); }
    if (c->rot) {
        rotate((unsigned char *)dep, (unsigned char *)d2, w, h, 2, c->rot);
        rotate(mat, m2, w, h, 1, c->rot);
        memcpy(dep, d2, n * 2);
        memcpy(mat, m2, n);
    }
}

/* fills out (frame_size bytes) with frame k of the configured stream, taken at device time t */
void frame_fill(const scfg_t *c, int64_t t, int64_t k, unsigned char *out) {
    static const unsigned char col[8][3] = {{0, 0, 0}, {205, 195, 175}, {150, 145, 140}, {190, 45, 40},
                                            {40, 80, 170}, {230, 185, 155}, {55, 55, 70}, {0, 0, 0}};
    int w = c->w, h = c->h, ow, oh, bpp, ch;
    size_t n = (size_t)w * h, i;
    uint16_t *dep = malloc(n * 2), *d2 = c->rot ? malloc(n * 2) : NULL, *o16 = (uint16_t *)out;
    unsigned char *mat = malloc(n), *m2 = c->rot ? malloc(n) : NULL, *rgb = NULL, px[3];
    if (!dep || !mat || (c->rot && (!d2 || !m2))) goto done;
    scene(c, t, dep, mat, d2, m2);
    frame_size(c, &ow, &oh, &bpp);
    if (c->type == FT_DEPTH || c->type == FT_DEPTH_SK || c->type == FT_SKELETON || c->type == FT_DEPTH_IR)
        for (i = 0; i < n; i++) o16[i] = depth_out(c, dep[i], (uint32_t)i, k);
    if (c->type == FT_USER_SK) /* user index frames: depth << 3 | user (1 for the person) */
        for (i = 0; i < n; i++) o16[i] = (uint16_t)(depth_out(c, dep[i], (uint32_t)i, k) << 3 | ((mat[i] & 15) >= MAT_SHIRT));
    if (c->type == FT_DEPTH_IR) scene(c, t - ir_lead(c->fps), dep, mat, d2, m2); /* the IR half, taken earlier */
    if (c->type == FT_DEPTH_IR || c->type == FT_IR || c->type == FT_FLOOD_IR)
        for (i = 0; i < n; i++) {
            unsigned v = ir_val(c, dep[i], mat[i], (uint32_t)i);
            if (c->type == FT_DEPTH_IR) o16[n + i] = (uint16_t)v;
            else if (c->ir8) out[i] = (unsigned char)(v >> 2);
            else o16[i] = (uint16_t)v;
        }
    if (c->type == FT_COLOR && (rgb = (c->fmt == PF_RGB24) ? out : malloc(n * 3)) != NULL) {
        for (i = 0; i < n; i++) {
            float f = (1.2f - dep[i] * 0.00013f) * ((mat[i] & 16) ? 0.7f : 1.0f);
            for (ch = 0; ch < 3; ch++) px[ch] = (unsigned char)fminf(255.0f, col[mat[i] & 7][ch] * f);
            if (c->gray) px[0] = px[1] = px[2] = (unsigned char)((77 * px[0] + 150 * px[1] + 29 * px[2]) >> 8);
            if (c->gray && c->fmt == PF_RGB24) out[i] = px[0];
            else memcpy(rgb + i * 3, px, 3);
        }
        if (c->fmt == PF_YUV422) rgb_to_yuyv(rgb, ow, oh, out);
        if (c->fmt == PF_YUV420SP) rgb_to_nv21(rgb, ow, oh, out);
        if (rgb != out) free(rgb);
    }
done:
    free(dep); free(mat); free(d2); free(m2);
}

/* ---- configuration snapshots ---- */

static int pflag(imidev_t *d, int id, int dflt) {
    prop_t *p = prop_find(d, id);
    return p ? p->v[0] != 0 : dflt;
}

void dev_snapshot(imidev_t *d, int type, const fmode_t *m, scfg_t *c) {
    prop_t *p;
    intr_t t;
    int ir = type == FT_IR || type == FT_FLOOD_IR;
    memset(c, 0, sizeof *c);
    c->type = type; c->fmt = m->fmt; c->w = m->w; c->h = m->h; c->fps = m->fps;
    c->base.fx = c->base.fy = 578.5f; c->base.cx = 319.5f; c->base.cy = 239.5f;
    pthread_mutex_lock(&d->o.mu);
    c->rot = d->rotation;
    c->mirror = pflag(d, type == FT_COLOR ? 19 : type == FT_DEPTH_IR ? 261 : ir ? 4165 : 52, 0);
    c->laser = pflag(d, 128, 1);
    c->holes = !pflag(d, 51, 1);
    c->noise = !pflag(d, 55, 1);
    c->ir8 = ir && d->ir8bit;
    c->skmirror = pflag(d, 65, 0);
    if ((p = prop_find(d, type == FT_COLOR ? 29 : 54)) != NULL && (memcpy(&t, p->v, sizeof t), t.fx > 0 && t.fy > 0)) c->base = t;
    pthread_mutex_unlock(&d->o.mu);
}

void cam_snapshot(imicam_t *cm, scfg_t *c) {
    memset(c, 0, sizeof *c);
    pthread_mutex_lock(&cm->o.mu);
    c->type = FT_COLOR;
    c->fmt = cm->mode.fmt == CPF_YUYV ? PF_YUV422 : cm->mode.fmt == CPF_YUV420SP ? PF_YUV420SP : PF_RGB24;
    c->w = cm->mode.w; c->h = cm->mode.h; c->fps = cm->mode.fps;
    c->rot = cm->rotation; c->mirror = cm->mirror; c->gray = cm->gray; c->laser = 1; c->cam = 1;
    pthread_mutex_unlock(&cm->o.mu);
    c->base.fx = c->base.fy = 570.0f; c->base.cx = 319.5f; c->base.cy = 239.5f;
}

/* ---- Java objects ---- */

static volatile int g_frame_id;

/* six ImiSkeletonData, the first tracked (id 1, user 1, 20 joints in metres), the rest empty */
static jobjectArray skeletons(JNIEnv *env, int64_t t, int mirror) {
    jclass sc = find_cls(env, PKG "ImiSkeletonData"), vc = find_cls(env, PKG "ImiVector4");
    jmethodID sm = sc ? (*env)->GetMethodID(env, sc, "<init>", "()V") : NULL, vm = NULL;
    jobjectArray arr = NULL, pos;
    jobject s, v;
    jintArray st;
    jint states[20];
    float j[20][3];
    int i, k;
    if (!jexc(env) && vc) vm = (*env)->GetMethodID(env, vc, "<init>", "(FFFF)V");
    if (!jexc(env) && sm && vm) arr = (*env)->NewObjectArray(env, 6, sc, NULL);
    skeleton_pose(t, mirror, j);
    for (i = 0; arr && i < 6 && (*env)->PushLocalFrame(env, 64) == 0; i++) {
        s = (*env)->NewObject(env, sc, sm);
        pos = (*env)->NewObjectArray(env, 20, vc, NULL);
        st = (*env)->NewIntArray(env, 20);
        for (k = 0; s && pos && st && k < 20; k++) {
            v = (*env)->NewObject(env, vc, vm, i ? 0.0 : j[k][0], i ? 0.0 : j[k][1], i ? 0.0 : j[k][2], i ? 0.0 : 1.0);
            (*env)->SetObjectArrayElement(env, pos, k, v);
            (*env)->DeleteLocalRef(env, v);
            states[k] = i ? 0 : 2;
        }
        if (s && pos && st) {
            (*env)->SetIntArrayRegion(env, st, 0, 20, states);
            v = (*env)->NewObject(env, vc, vm, i ? 0.0 : j[0][0], i ? 0.0 : j[0][1], i ? 0.0 : j[0][2], i ? 0.0 : 1.0);
            fset(env, s, "trackingState", "I", i ? 0 : 2);
            fset(env, s, "trackingID", "J", (jlong)(i ? 0 : 1));
            fset(env, s, "userIndex", "J", (jlong)(i ? 0 : 1));
            fset(env, s, "position", "L" PKG "ImiVector4;", v);
            fset(env, s, "skeletonPositions", "[L" PKG "ImiVector4;", pos);
            fset(env, s, "skeletonPositionTrackingState", "[I", st);
            (*env)->SetObjectArrayElement(env, arr, i, s);
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    jexc(env);
    if (sc) (*env)->DeleteLocalRef(env, sc);
    if (vc) (*env)->DeleteLocalRef(env, vc);
    return arr;
}

/* an ImiImageFrame (device stream) or ImiCameraFrame (UVC) holding frame k, numbered num */
static jobject make_frame(JNIEnv *env, const scfg_t *c, int64_t k, int64_t num, int64_t ts) {
    int ow, oh, bpp, cam = c->cam, id = (__atomic_add_fetch(&g_frame_id, 1, __ATOMIC_SEQ_CST) & 0x3fffffff) + 1;
    size_t n = frame_size(c, &ow, &oh, &bpp);
    unsigned char *a = NULL;
    jobject buf, f = NULL;
    jclass fc;
    jmethodID m;
    if ((*env)->PushLocalFrame(env, 16) < 0) return NULL;
    if ((buf = new_buf(env, n, &a)) != NULL && a) {
        frame_fill(c, ts, k, a);
        fc = find_cls(env, cam ? PKG "ImiCameraFrame" : PKG "ImiImageFrame");
        m = fc ? (*env)->GetMethodID(env, fc, "<init>", "(I)V") : NULL;
        f = m ? (*env)->NewObject(env, fc, m, (jint)id) : NULL;
        jexc(env);
    }
    if (f && cam) {
        fset(env, f, "mFrameNum", "I", (jint)num); fset(env, f, "mTimeStamp", "J", (jlong)ts);
        fset(env, f, "mFps", "I", c->fps); fset(env, f, "mWidth", "I", ow); fset(env, f, "mHeight", "I", oh);
        fset(env, f, "mData", "Ljava/nio/ByteBuffer;", buf); fset(env, f, "mSize", "I", (jint)n);
        fset(env, f, "mPixelFormat", "I", c->fmt == PF_YUV422 ? CPF_YUYV : c->fmt == PF_YUV420SP ? CPF_YUV420SP : CPF_RGB888);
        fset(env, f, "rotationAngle", "I", c->rot); fset(env, f, "bitPerPixel", "I", bpp);
        fset(env, f, "pictureMode", "I", c->gray ? 2 : 1);
    } else if (f) {
        fset(env, f, "type", "I", c->type); fset(env, f, "frameNum", "I", (jint)num);
        fset(env, f, "timeStamp", "J", (jlong)ts); fset(env, f, "fps", "I", c->fps);
        fset(env, f, "width", "I", ow); fset(env, f, "height", "I", oh);
        fset(env, f, "mData", "Ljava/nio/ByteBuffer;", buf); fset(env, f, "size", "I", (jint)n);
        fset(env, f, "rotationAngle", "I", c->rot); fset(env, f, "bitPerPixel", "I", bpp);
        if (c->type == FT_DEPTH_SK || c->type == FT_USER_SK || c->type == FT_SKELETON)
            fset(env, f, "skeletonDatas", "[L" PKG "ImiSkeletonData;", skeletons(env, ts, c->skmirror));
    }
    return (*env)->PopLocalFrame(env, f);
}

static jobject new_mode(JNIEnv *env, int cam, const fmode_t *m) {
    jobject e = enum_from(env, cam ? PKG "ImiCameraPixelFormat" : PKG "ImiPixelFormat", m->fmt), r = NULL;
    jclass c = find_cls(env, cam ? PKG "ImiCameraFrameMode" : PKG "ImiFrameMode");
    jmethodID ct = c ? (*env)->GetMethodID(env, c, "<init>", cam ? "(L" PKG "ImiCameraPixelFormat;III)V" : "(L" PKG "ImiPixelFormat;III)V") : NULL;
    if (ct) r = (*env)->NewObject(env, c, ct, e, m->w, m->h, m->fps);
    jexc(env);
    if (c) (*env)->DeleteLocalRef(env, c);
    if (e) (*env)->DeleteLocalRef(env, e);
    return r;
}

/* appends new ImiFrameMode / ImiCameraFrameMode objects to the caller's list */
static jint add_modes(JNIEnv *env, jobject list, int cam, const fmode_t *l, int n) {
    jclass lc = list ? (*env)->GetObjectClass(env, list) : NULL;
    jmethodID add = lc ? (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z") : NULL;
    int i;
    jobject m;
    jexc(env);
    if (lc) (*env)->DeleteLocalRef(env, lc);
    if (!add) return set_err(IMI_INVALID_PARAM);
    for (i = 0; i < n; i++) {
        if ((m = new_mode(env, cam, &l[i])) != NULL) {
            (*env)->CallBooleanMethod(env, list, add, m);
            (*env)->DeleteLocalRef(env, m);
        }
        if (jexc(env)) return set_err(IMI_FAILURE);
    }
    return IMI_OK;
}

static jint fill_mode(JNIEnv *env, jobject o, int cam, const fmode_t *m) {
    jobject e;
    if (!o) return set_err(IMI_INVALID_PARAM);
    e = enum_from(env, cam ? PKG "ImiCameraPixelFormat" : PKG "ImiPixelFormat", m->fmt);
    fset(env, o, cam ? "mPixelFormat" : "mFormat", cam ? "L" PKG "ImiCameraPixelFormat;" : "L" PKG "ImiPixelFormat;", e);
    fset(env, o, "mResolutionX", "I", m->w);
    fset(env, o, "mResolutionY", "I", m->h);
    fset(env, o, cam ? "mFps" : "mFramerate", "I", m->fps);
    if (e) (*env)->DeleteLocalRef(env, e);
    return IMI_OK;
}

/* ---- device stream modes ---- */

JNI(jint, imiGetSupportFrameMode)(JNIEnv *env, jclass jc, jlong h, jint type, jobject list) {
    int e, n;
    imidev_t *d = obj_get(h, K_DEV, &e);
    const fmode_t *l = modes_for(type, &n);
    if (!d) return e;
    obj_put(d);
    return l ? add_modes(env, list, 0, l, n) : set_err(IMI_INVALID_PARAM);
}

JNI(jint, imiGetCurrentFrameMode)(JNIEnv *env, jclass jc, jlong h, jint type, jobject mode) {
    int e, n;
    imidev_t *d = obj_get(h, K_DEV, &e);
    fmode_t m;
    if (!d) return e;
    if (!modes_for(type, &n)) { obj_put(d); return set_err(IMI_INVALID_PARAM); }
    pthread_mutex_lock(&d->o.mu);
    m = d->cur[type];
    pthread_mutex_unlock(&d->o.mu);
    obj_put(d);
    return fill_mode(env, mode, 0, &m);
}

/* callers pass (device, frameType, width, height, framerate, pixelFormat, bitsPerPixel) */
JNI(jint, imiSetFrameMode)(JNIEnv *env, jclass jc, jlong h, jint type, jint w, jint hh, jint fps, jint fmt, jint bpp) {
    void *l[256];
    int e, n, r, i;
    imidev_t *d = obj_get(h, K_DEV, &e);
    const fmode_t *ms = modes_for(type, &n);
    fmode_t m = {fmt, w, hh, fps};
    if (!d) return e;
    r = ms ? check_mode(ms, n, fmt, w, hh, fps) : IMI_INVALID_PARAM;
    for (i = 0, n = obj_list(K_STREAM, l, 256); i < n; i++) { /* not while a stream of the type runs */
        if (((strm_t *)l[i])->dev == d && ((strm_t *)l[i])->type == type && r == IMI_OK) r = IMI_NOT_PERMITTED;
        obj_put(l[i]);
    }
    pthread_mutex_lock(&d->o.mu);
    if (r == IMI_OK) d->cur[type] = m;
    pthread_mutex_unlock(&d->o.mu);
    obj_put(d);
    return set_err(r);
}

/* ---- device streams ---- */

/* calls ImiStream.onFrameReady(handle) each time a frame becomes due, until the stream closes */
static void *producer(void *arg) {
    strm_t *s = arg;
    JNIEnv *env = attach_thread();
    pthread_mutex_lock(&s->o.mu);
    while (!s->o.closed) {
        int64_t now = now_us(), k = frame_index(now, s->pc.fps, s->pc.phase);
        if (s->pc.paused || k <= s->notified) {
            cond_wait_until(&s->o, s->pc.paused ? now + 50000 : frame_time(s->notified + 1, s->pc.fps, s->pc.phase));
            continue;
        }
        s->notified = k;
        pthread_mutex_unlock(&s->o.mu);
        if (env) call_frame_ready(env, s->o.handle);
        pthread_mutex_lock(&s->o.mu);
    }
    pthread_mutex_unlock(&s->o.mu);
    if (env) detach_thread();
    obj_put(s);
    return NULL;
}

JNI(jint, imiOpenStream)(JNIEnv *env, jclass jc, jlong h, jint type, jobject out) {
    int e, n, sh;
    imidev_t *d = obj_get(h, K_DEV, &e);
    strm_t *s;
    pthread_t th;
    jobject hb;
    if (!d) return e;
    cache_callbacks(env);
    e = (!out || !modes_for(type, &n)) ? IMI_INVALID_PARAM : __atomic_load_n(&d->detached, __ATOMIC_SEQ_CST) ? IMI_NOT_FOUND : IMI_OK;
    if (e || !(s = obj_new(sizeof(strm_t), K_STREAM))) { obj_put(d); return set_err(e ? e : IMI_FAILURE); }
    s->dev = d; /* the stream keeps this reference to its device */
    s->type = type;
    pthread_mutex_lock(&d->o.mu);
    s->mode = d->cur[type];
    pthread_mutex_unlock(&d->o.mu);
    pace_start(&s->pc, s->mode.fps, type == FT_DEPTH_IR ? ir_lead(s->mode.fps) : 0);
    s->notified = s->pc.k0;
    if ((sh = obj_add(s)) < 0) { obj_put(s); return set_err(IMI_FAILURE); }
    hb = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong)sh);
    set_out(env, out, hb);
    if (hb) (*env)->DeleteLocalRef(env, hb);
    obj_ref(s);
    if (pthread_create(&th, NULL, producer, s)) obj_put(s);
    else pthread_detach(th);
    obj_put(s);
    return IMI_OK;
}

static jint close_obj(jlong h, int kind) {
    int e;
    void *o = obj_get(h, kind, &e);
    if (!o) return e;
    obj_remove(o);
    obj_put(o);
    return IMI_OK;
}

JNI(jint, imiCloseStream)(JNIEnv *env, jclass jc, jlong h) { return close_obj(h, K_STREAM); }

/* timeout in ms (negative: no limit); no frame in time gives IMI_FAILURE and leaves out alone */
JNI(jint, imiReadNextFrame)(JNIEnv *env, jclass jc, jlong h, jobject out, jlong timeout) {
    int e, r;
    strm_t *s = obj_get(h, K_STREAM, &e);
    int64_t k = 0;
    scfg_t cfg;
    jobject f;
    if (!s) return e;
    if (!out) { obj_put(s); return set_err(IMI_INVALID_PARAM); }
    pthread_mutex_lock(&s->o.mu);
    r = pace_wait(&s->o, &s->pc, &s->dev->detached, deadline(timeout), &k);
    pthread_mutex_unlock(&s->o.mu);
    if (r == IMI_OK) {
        dev_snapshot(s->dev, s->type, &s->mode, &cfg);
        if (!(f = make_frame(env, &cfg, k, s->type == FT_DEPTH_IR ? ir_lead(cfg.fps) : k - s->pc.k0,
                             frame_time(k, cfg.fps, s->pc.phase)))) r = IMI_FAILURE;
        else { set_out(env, out, f); (*env)->DeleteLocalRef(env, f); }
    }
    obj_put(s);
    return set_err(r);
}



/* the 10-byte command of ImiDevice.hotStartOrStopStream written to property 4095:
 * 01 00 32 02 00 04 <1 depth | 3 IR | 4 depth-IR | 5 flood IR> <5 start | 4 stop> ff ff */
void stream_apply_hot(imidev_t *d, const unsigned char *b, int len) {
    static const unsigned char head[6] = {1, 0, 0x32, 2, 0, 4};
    void *l[256];
    int i, n, t;
    if (len < 10 || memcmp(b, head, 6) || (b[7] != 4 && b[7] != 5)) return;
    for (i = 0, n = obj_list(K_STREAM, l, 256); i < n; i++) {
        strm_t *s = l[i];
        t = s->type;
        if (s->dev == d && ((b[6] == 1 && t <= FT_SKELETON) || (b[6] == 3 && t == FT_IR) ||
                            (b[6] == 4 && t == FT_DEPTH_IR) || (b[6] == 5 && t == FT_FLOOD_IR))) {
            pthread_mutex_lock(&s->o.mu);
            s->pc.paused = (b[7] == 4);
            pthread_cond_broadcast(&s->o.cv);
            pthread_mutex_unlock(&s->o.mu);
        }
        obj_put(s);
    }
}

/* ---- the UVC colour camera ---- */

static jint cam_open(JNIEnv *env, jobject jdev, int fd, int vid, int pid, int check) {
    static const cprop_t P[] = {{0, 0, 0, 1, 0}, {1, 156, 1, 5000, 0}, {2, 0, 0, 2, 0}, {3, 5000, 5000, 5000, 1},
        {4, 1, 1, 1, 1}, {766, 1023, 1023, 1023, 1}, {767, 0, 0, 0, 1}, {768, 1, 0, 1, 0}, {769, 0, 0, 1023, 0},
        {770, 0, 0, 100, 0}, {771, 0, 0, 100, 0}, {772, 0, -180, 180, 0}, {773, 0, -180, 180, 0},
        {774, 0, -180, 180, 0}, {775, 0, -64, 64, 0}, {776, 32, 0, 100, 0}, {777, 64, 0, 100, 0},
        {778, 0, -180, 180, 0}, {779, 64, 0, 100, 0}, {780, 3, 0, 100, 0}, {781, 100, 72, 500, 0},
        {782, 4600, 2800, 6500, 0}, {783, 3000, 0, 60000, 0}, {4211, 1, 0, 1, 0}};
    imicam_t *c;
    int h;
    if (!inited()) return set_err(IMI_NOT_INITIALIZED);
    if (!jdev || (check && fd <= 0)) return set_err(IMI_INVALID_PARAM);
    if (check && (vid != 0x2DBB || pid < 0x201 || pid > 0x209)) return set_err(IMI_INVALID_DEVICE);
    if (!(c = obj_new(sizeof(imicam_t), K_CAM))) return set_err(IMI_FAILURE);
    c->mode = M_CAM[0];
    c->mirror = 1;
    memcpy(c->props, P, sizeof P);
    c->nprops = NM(P);
    if ((h = obj_add(c)) < 0 || fset(env, jdev, "m_cameraHandle", "J", (jlong)h) < 0) { obj_remove(c); h = -1; }
    obj_put(c);
    return h < 0 ? set_err(IMI_FAILURE) : IMI_OK;
}

JNI(jint, nativeOpenCamera2)(JNIEnv *env, jclass jc, jobject jdev, jint vid, jint pid, jint fd, jint bus, jint dev, jstring usbfs) {
    return cam_open(env, jdev, fd, vid, pid, 1);
}
JNI(jint, nativeCloseCamera)(JNIEnv *env, jclass jc, jlong h) { return close_obj(h, K_CAM); }

JNI(jint, nativeGetCameraSupportFrameModes)(JNIEnv *env, jclass jc, jlong h, jobject list) {
    int e;
    imicam_t *cm = obj_get(h, K_CAM, &e);
    if (!cm) return e;
    obj_put(cm);
    return add_modes(env, list, 1, M_CAM, NM(M_CAM));
}

JNI(jint, nativeGetCameraCurrentFrameMode)(JNIEnv *env, jclass jc, jlong h, jobject mode) {
    int e;
    fmode_t m;
    imicam_t *cm = obj_get(h, K_CAM, &e);
    if (!cm) return e;
    pthread_mutex_lock(&cm->o.mu);
    m = cm->mode;
    pthread_mutex_unlock(&cm->o.mu);
    obj_put(cm);
    return fill_mode(env, mode, 1, &m);
}

/* what: 0 set mode, 1 start with mode, 2 stop, 3 hot start/stop, 4 mirror, 5 rotation, 6 grey,
 * 7 frame sync, 8 exposure area, 9 clear exposure area */
static jint cam_op(jlong h, int what, int a, int b, int cc, int d) {
    int e, r = IMI_OK;
    imicam_t *cm = obj_get(h, K_CAM, &e);
    fmode_t m = {cc, a, b, d};
    if (!cm) return e;
    pthread_mutex_lock(&cm->o.mu);
    switch (what) {
    case 0: case 1:
        r = check_mode(M_CAM, NM(M_CAM), cc, a, b, d);
        if (r == IMI_OK && cm->pc.started && memcmp(&m, &cm->mode, sizeof m)) r = IMI_NOT_PERMITTED;
        if (r == IMI_OK) cm->mode = m;
        if (r == IMI_OK && what == 1 && !cm->pc.started) pace_start(&cm->pc, m.fps, cm->sync ? 0 : 13000);
        break;
    case 2: r = cm->pc.started ? IMI_OK : IMI_NOT_OPEN; cm->pc.started = 0; break;
    case 3: if (!cm->pc.started) r = IMI_NOT_OPEN; else cm->pc.paused = !a; break;
    case 4: cm->mirror = a; break;
    case 5: if (a < 0 || a > 3) r = IMI_INVALID_PARAM; else cm->rotation = a; break;
    case 6: cm->gray = a; break;
    case 7: cm->sync = a; cm->pc.phase = a ? 0 : 13000; break; /* unsynchronised colour runs 13 ms late */
    case 8:
        if (a < 0 || b < 0 || cc <= 0 || d <= 0) r = IMI_INVALID_PARAM;
        else { cm->aer_set = 1; cm->aer[0] = a; cm->aer[1] = b; cm->aer[2] = cc; cm->aer[3] = d; }
        break;
    case 9: cm->aer_set = 0; break;
    }
    pthread_cond_broadcast(&cm->o.cv);
    pthread_mutex_unlock(&cm->o.mu);
    obj_put(cm);
    return set_err(r);
}

/* callers of both pass (camera, width, height, ImiCameraPixelFormat, fps) */
JNI(jint, nativeSetCameraFrameMode)(JNIEnv *env, jclass jc, jlong h, jint w, jint hh, jint fmt, jint fps) { return cam_op(h, 0, w, hh, fmt, fps); }
JNI(jint, nativeStartCameraStream)(JNIEnv *env, jclass jc, jlong h, jint w, jint hh, jint fmt, jint fps) { return cam_op(h, 1, w, hh, fmt, fps); }
JNI(jint, nativeStopCameraStream)(JNIEnv *env, jclass jc, jlong h) { return cam_op(h, 2, 0, 0, 0, 0); }
JNI(jint, nativeStartOrStopCameraStream)(JNIEnv *env, jclass jc, jlong h, jboolean on) { return cam_op(h, 3, on != 0, 0, 0, 0); }
JNI(jint, nativeSetCameraMirrorCapability)(JNIEnv *env, jclass jc, jlong h, jboolean on) { return cam_op(h, 4, on != 0, 0, 0, 0); }
JNI(jint, nativeSetRotationAngle)(JNIEnv *env, jclass jc, jlong h, jint angle) { return cam_op(h, 5, angle, 0, 0, 0); }
JNI(jint, nativeSetRGB2Gray)(JNIEnv *env, jclass jc, jlong h, jboolean on) { return cam_op(h, 6, on != 0, 0, 0, 0); }
/* callers pass the camera handle */
JNI(jint, nativeSetFramesSync)(JNIEnv *env, jclass jc, jlong h, jboolean on) { return cam_op(h, 7, on != 0, 0, 0, 0); }
JNI(jint, nativeSetExposureArea)(JNIEnv *env, jclass jc, jlong h, jint x, jint y, jint w, jint hh) { return cam_op(h, 8, x, y, w, hh); }
JNI(jint, nativeClearExposureArea)(JNIEnv *env, jclass jc, jlong h) { return cam_op(h, 9, 0, 0, 0, 0); }

JNI(jint, nativeReadNextFrame)(JNIEnv *env, jclass jc, jlong h, jlong timeout, jobject out) {
    int e, r;
    imicam_t *cm = obj_get(h, K_CAM, &e);
    int64_t k = 0, k0, ph;
    scfg_t cfg;
    jobject f;
    if (!cm) return e;
    if (!out) { obj_put(cm); return set_err(IMI_INVALID_PARAM); }
    pthread_mutex_lock(&cm->o.mu);
    r = pace_wait(&cm->o, &cm->pc, NULL, deadline(timeout), &k);
    k0 = cm->pc.k0;
    ph = cm->pc.phase;
    pthread_mutex_unlock(&cm->o.mu);
    if (r == IMI_OK) {
        cam_snapshot(cm, &cfg);
        if (!(f = make_frame(env, &cfg, k, k - k0, frame_time(k, cfg.fps, ph)))) r = IMI_FAILURE;
        else { set_out(env, out, f); (*env)->DeleteLocalRef(env, f); }
    }
    obj_put(cm);
    return set_err(r);
}

/* camera properties: 0 AE mode (0 auto, 1 manual), 1 exposure time, 2 backlight compensation,
 * 3/4 exposure max/min (read-only), 766..783 focus, iris, zoom, pan, tilt, roll, brightness, contrast,
 * gain, hue, saturation, sharpness, gamma, white balance, data time-out; 4211 IR upload */
static jint cam_prop(JNIEnv *env, jlong h, int id, int set, int v, jobject out, int isbyte) {
    int e, i, r = IMI_NOT_SUPPORTED, val = 0;
    imicam_t *cm = obj_get(h, K_CAM, &e);
    jobject b;
    if (!cm) return e;
    pthread_mutex_lock(&cm->o.mu);
    for (i = 0; i < cm->nprops; i++) {
        cprop_t *p = &cm->props[i];
        if (p->id != id) continue;
        if (!set) { val = p->val; r = out ? IMI_OK : IMI_INVALID_PARAM; }
        else if (p->ro) r = IMI_NOT_PERMITTED;
        else if (v < p->lo || v > p->hi) r = IMI_INVALID_PARAM;
        else { p->val = v; r = IMI_OK; }
    }
    pthread_mutex_unlock(&cm->o.mu);
    obj_put(cm);
    if (r == IMI_OK && !set) {
        b = isbyte ? box(env, "java/lang/Byte", "(B)Ljava/lang/Byte;", (int)(jbyte)val)
                   : box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jint)val);
        set_out(env, out, b);
        if (b) (*env)->DeleteLocalRef(env, b);
    }
    return set_err(r);
}

JNI(jint, nativeImiCamSetByteProperty)(JNIEnv *env, jclass jc, jlong h, jint id, jbyte v) { return cam_prop(env, h, id, 1, v, NULL, 1); }
JNI(jint, nativeImiCamGetByteProperty)(JNIEnv *env, jclass jc, jlong h, jint id, jobject o) { return cam_prop(env, h, id, 0, 0, o, 1); }
JNI(jint, nativeImiCamSetIntProperty)(JNIEnv *env, jclass jc, jlong h, jint id, jint v) { return cam_prop(env, h, id, 1, v, NULL, 0); }
JNI(jint, nativeImiCamGetIntProperty)(JNIEnv *env, jclass jc, jlong h, jint id, jobject o) { return cam_prop(env, h, id, 0, 0, o, 0); }
