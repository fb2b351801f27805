/*
 * Stand-in for the vendor ECW decoder (libecw_reader), not the real one: it implements the
 * native methods that com.zalberio.dp.ecw.ECWImageReader calls, over the plain PNM input
 * format described in pnm_image.h, resampling a pixel window to the requested size.
 */
#include "pnm_image.h"

#define ECW_EXCEPTION "com/zalberio/dp/ecw/ECWException"

JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_JNIInit(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_ECWOpen(JNIEnv *env, jobject obj, jstring name)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    pnm_image *img = pnm_load(path);
    if (img) pnm_set_fields(env, obj, img, path);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return img ? 0 : 1;
}

/* Decodes the window [x1,x2) x [y1,y2), row 0 at the top, resampled to w x h. */
static void decode(JNIEnv *env, jobject obj, int x1, int y1, int x2, int y2, int w, int h, jintArray buffer)
{
    pnm_image *img = pnm_get(env, obj);
    jint *out;
    int i, j;
    if (!img) {
        pnm_throw(env, ECW_EXCEPTION, "ECW file is not open");
        return;
    }
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, buffer) < (jsize) w * h) {
        pnm_throw(env, ECW_EXCEPTION, "ECW buffer does not fit the window");
        return;
    }
    out = (*env)->GetIntArrayElements(env, buffer, NULL);
    for (j = 0; j < h; j++) {
        int sy0 = y1 + (int) ((double) j * (y2 - y1) / h);
        int sy1 = y1 + (int) ((double) (j + 1) * (y2 - y1) / h);
        for (i = 0; i < w; i++) {
            int sx0 = x1 + (int) ((double) i * (x2 - x1) / w);
            int sx1 = x1 + (int) ((double) (i + 1) * (x2 - x1) / w);
            out[j * w + i] = pnm_rgb(img, sx0, sy0, sx1, sy1);
        }
    }
    (*env)->ReleaseIntArrayElements(env, buffer, out, 0);
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_decodeECWTileToMemory(JNIEnv *env, jobject obj,
        jint llx, jint lly, jint urx, jint ury, jdouble rotation, jintArray buffer)
{
    decode(env, obj, llx, lly, urx, ury, urx - llx, ury - lly, buffer);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_decodeECW(JNIEnv *env, jobject obj,
        jint x1, jint y1, jint x2, jint y2, jint w, jint h, jintArray buffer)
{
    decode(env, obj, x1, y1, x2, y2, w, h, buffer);
    return 0;
}

JNIEXPORT void JNICALL Java_com_zalberio_dp_ecw_ECWImageReader_ECWClose(JNIEnv *env, jobject obj)
{
    pnm_free(pnm_get(env, obj));
    pnm_clear(env, obj);
}
