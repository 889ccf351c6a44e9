/*
 * Stand-in for the app's native library (its face renderer and file codecs are not to be had
 * here). The renderer draws nothing, since the GL context is the host's: it keeps the pose,
 * expression, blink and blood values it is given and hands them back, and answers the eye, mouth
 * and teeth positions from the face's feature points in MPFace.data (six numbers: right eye x y,
 * left eye x y, mouth x y; 0..1 of the face square, y up), read from the folder of the face's
 * background file. The face square is the screen-high square in the middle of the view, so a
 * position is x across that square and y down the view. Unzip is real (libzip); the resource
 * decoders decode nothing and write nothing; the AVI and sound-mix calls do nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <zip.h>

#define FN(cls, name) Java_com_velvavan_VampireBooth_##cls##_##name

static float exprGain[32], neckRot[3], neckTransl[3], blinkGain[4], blinkAlpha[4];
static float unCnsExpGain, unCnsNeckRotGain, bothEyeClose, pupil[3];
static float face[6] = { 0.35f, 0.6f, 0.65f, 0.6f, 0.5f, 0.3f };
static int bloodDrops, paused;

static void getFloats(JNIEnv *env, jfloatArray a, float *src, int n) {
    (*env)->SetFloatArrayRegion(env, a, 0, n, src);
}
static void setFloats(JNIEnv *env, jfloatArray a, float *dst, int n) {
    (*env)->GetFloatArrayRegion(env, a, 0, n, dst);
}

JNIEXPORT void JNICALL FN(DemoRenderer, nativeInit)(JNIEnv *env, jclass c, jint kind) {
    memset(exprGain, 0, sizeof exprGain); memset(neckRot, 0, sizeof neckRot);
    memset(neckTransl, 0, sizeof neckTransl); memset(blinkGain, 0, sizeof blinkGain);
    memset(blinkAlpha, 0, sizeof blinkAlpha);
    bloodDrops = 0; paused = 0;
}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeResize)(JNIEnv *env, jclass c, jint w, jint h) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativePause)(JNIEnv *env, jclass c, jboolean p) { paused = p; }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeResume)(JNIEnv *env, jclass c) { paused = 0; }

JNIEXPORT void JNICALL FN(DemoRenderer, nativeReloadFaceWithFaceanim)(JNIEnv *env, jclass c, jint factor,
        jstring bgPath, jstring dir2, jstring faceanim, jint invisible) {
    const char *bg = (*env)->GetStringUTFChars(env, bgPath, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s", bg);
    (*env)->ReleaseStringUTFChars(env, bgPath, bg);
    char *slash = strrchr(path, '/');
    if (slash) strcpy(slash + 1, "MPFace.data");
    FILE *f = fopen(path, "r");
    if (!f) return;
    float v[6];
    if (fscanf(f, "%f %f %f %f %f %f", &v[0], &v[1], &v[2], &v[3], &v[4], &v[5]) == 6) memcpy(face, v, sizeof v);
    fclose(f);
}

JNIEXPORT void JNICALL FN(DemoRenderer, nativeClearHairHigeLayer)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeSetLoadFaceParts)(JNIEnv *env, jclass c, jint i, jint l, jint k, jstring p) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeLoadRegisteredFaceParts)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeRemoveAdditionalFacePartsAtLayer)(JNIEnv *env, jclass c, jint l) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeClearTextures)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeRender2)(JNIEnv *env, jclass c, jint flag, jint t, jint gx, jint gy, jint gz) {}

/* Face-square coordinates (y up) to the view's (y down). */
static void pos(float *out, int i) { out[0] = face[i]; out[1] = 1.0f - face[i + 1]; }

JNIEXPORT void JNICALL FN(DemoRenderer, nativeGetMouthPosition)(JNIEnv *env, jclass c, jfloatArray m) {
    float p[2]; pos(p, 4); getFloats(env, m, p, 2);
}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeGetEyePositions)(JNIEnv *env, jclass c, jfloatArray l, jfloatArray r) {
    float pl[2], pr[2]; pos(pl, 2); pos(pr, 0);
    getFloats(env, l, pl, 2); getFloats(env, r, pr, 2);
}
/* Mouth centre, left and right corner, in -2..2 about the view centre. */
JNIEXPORT void JNICALL FN(DemoRenderer, nativeGetDrawTeethPosition)(JNIEnv *env, jclass c, jfloatArray t) {
    float m[2]; pos(m, 4);
    float half = 0.3f * (face[2] - face[0]);
    float v[6] = { m[0], m[1], m[0] - half, m[1], m[0] + half, m[1] };
    for (int i = 0; i < 6; i++) v[i] = (v[i] - 0.5f) * 4.0f;
    getFloats(env, t, v, 6);
}

JNIEXPORT void JNICALL FN(DemoRenderer, nativeGetExprGain)(JNIEnv *env, jclass c, jfloatArray a) { getFloats(env, a, exprGain, 32); }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeSetExprGain)(JNIEnv *env, jclass c, jfloatArray a) { setFloats(env, a, exprGain, 32); }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeGetNeckRot)(JNIEnv *env, jclass c, jfloatArray a) { getFloats(env, a, neckRot, 3); }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeSetNeckRot)(JNIEnv *env, jclass c, jfloatArray a) { setFloats(env, a, neckRot, 3); }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeGetNeckTransl)(JNIEnv *env, jclass c, jfloatArray a) { getFloats(env, a, neckTransl, 3); }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeSetNeckTransl)(JNIEnv *env, jclass c, jfloatArray a) { setFloats(env, a, neckTransl, 3); }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeGetBlink)(JNIEnv *env, jclass c, jfloatArray g, jfloatArray a) {
    getFloats(env, g, blinkGain, 4); getFloats(env, a, blinkAlpha, 4);
}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeSetBlink)(JNIEnv *env, jclass c, jfloatArray g, jfloatArray a) {
    setFloats(env, g, blinkGain, 4); setFloats(env, a, blinkAlpha, 4);
}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeSetUnCnsExpGain)(JNIEnv *env, jclass c, jfloat g) { unCnsExpGain = g; }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeSetUnCnsNeckRotGain)(JNIEnv *env, jclass c, jfloat g) { unCnsNeckRotGain = g; }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeSetBothEyeClose)(JNIEnv *env, jclass c, jfloat d) { bothEyeClose = d; }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeImposePupilPos)(JNIEnv *env, jclass c, jfloatArray a) { setFloats(env, a, pupil, 3); }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeAddBlood)(JNIEnv *env, jclass c, jint type, jint scale, jint x, jint y,
        jint vx, jint vy, jint vlimit, jint t) { bloodDrops++; }
JNIEXPORT void JNICALL FN(DemoRenderer, nativeRemoveAllBlood)(JNIEnv *env, jclass c) { bloodDrops = 0; }

/* Movie making below API 18 (AVI) and its sound mix: nothing is made here. */
JNIEXPORT void JNICALL FN(DemoRenderer, nativeVideoGenInit)(JNIEnv *env, jclass c, jint fps, jstring dir) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeVideoGenSoundInit)(JNIEnv *env, jclass c, jint d, jint b, jint r, jint n, jint s) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeVideoGenSoundStartIdAndNameAtIndex)(JNIEnv *env, jclass c, jint i, jint id, jstring n) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeVideoGenSoundStartParamsAtIndex)(JNIEnv *env, jclass c, jint i, jfloatArray p) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeVideoGenSoundStopParamsAtIndex)(JNIEnv *env, jclass c, jint i, jfloatArray p) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeVideoGenSoundProc)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeVideoGenVideoInit)(JNIEnv *env, jclass c, jint n, jint s, jint r, jint b,
        jint w, jint h, jstring out, jstring jpg) {}
JNIEXPORT void JNICALL FN(DemoRenderer, nativeVideoGenVideoProc)(JNIEnv *env, jclass c, jint sound) {}

/* Extracts every entry of the zip under destDir, folders kept. */
static void unzipTo(JNIEnv *env, jstring zipPath, jstring destDir) {
    const char *zp = (*env)->GetStringUTFChars(env, zipPath, NULL);
    const char *dd = (*env)->GetStringUTFChars(env, destDir, NULL);
    int err = 0;
    zip_t *z = zip_open(zp, ZIP_RDONLY, &err);
    if (z) {
        zip_int64_t n = zip_get_num_entries(z, 0);
        char buf[8192];
        for (zip_int64_t i = 0; i < n; i++) {
            const char *name = zip_get_name(z, i, 0);
            char out[4096];
            snprintf(out, sizeof out, "%s/%s", dd, name);
            for (char *p = out + strlen(dd) + 1; *p; p++)
                if (*p == '/') { *p = 0; mkdir(out, 0755); *p = '/'; }
            if (name[strlen(name) - 1] == '/') continue;
            zip_file_t *zf = zip_fopen_index(z, i, 0);
            FILE *f = zf ? fopen(out, "wb") : NULL;
            zip_int64_t r;
            while (f && (r = zip_fread(zf, buf, sizeof buf)) > 0) fwrite(buf, 1, r, f);
            if (f) fclose(f);
            if (zf) zip_fclose(zf);
        }
        zip_close(z);
    }
    (*env)->ReleaseStringUTFChars(env, zipPath, zp);
    (*env)->ReleaseStringUTFChars(env, destDir, dd);
}
JNIEXPORT void JNICALL FN(Tools, nativeUnzip)(JNIEnv *env, jclass c, jstring zip, jstring pw, jstring dest) { unzipTo(env, zip, dest); }

/* The app's hidden resources stay hidden: nothing is decoded or written. */
JNIEXPORT void JNICALL FN(Tools, nativeDecodeDll)(JNIEnv *env, jclass c, jstring dll, jstring out, jint len) {}
JNIEXPORT jint JNICALL FN(Tools, nativeDecodeDllm)(JNIEnv *env, jclass c, jstring dll, jbyteArray dst, jint len) { return 0; }
