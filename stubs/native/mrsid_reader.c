/*
 * Stand-in for the vendor MrSID decoder (libmrsid_reader), not the real one: it implements the
 * native methods that com.zalberio.dp.mrsid.MrSIDImageReader calls, over the plain PNM input
 * format described in pnm_image.h. Magnification levels are powers of two from 1 down to the
 * level where the image's smaller side is one pixel (at most 1/256); a level below 1 averages
 * the source cells that each output pixel covers.
 */
#include "pnm_image.h"

#define MRSID_EXCEPTION "com/zalberio/dp/mrsid/MrSIDException"

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_JNIInit(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_MrSIDOpen(JNIEnv *env, jobject obj, jstring name)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    pnm_image *img = pnm_load(path);
    if (img) {
        jclass c = (*env)->GetObjectClass(env, obj);
        int side = img->width < img->height ? img->width : img->height, levels = 0;
        while (side > 1 && levels < 8) {
            side /= 2;
            levels++;
        }
        pnm_set_fields(env, obj, img, path);
        (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, c, "minMag", "D"), 1.0 / (1 << levels));
        (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, c, "maxMag", "D"), 1.0);
    }
    (*env)->ReleaseStringUTFChars(env, name, path);
    return img ? 0 : 1;
}

/*
 * Fills w x h pixels from (xOff,yOff) of the image magnified by mag, rows top first, through
 * put(i, value) where value is the packed RGB or the gray sample.
 */
#define DECODE(PUT)                                                                  \
    pnm_image *img = pnm_get(env, obj);                                              \
    int i, j;                                                                        \
    if (!img) {                                                                      \
        pnm_throw(env, MRSID_EXCEPTION, "MrSID file is not open");                   \
        return 1;                                                                    \
    }                                                                                \
    if (w <= 0 || h <= 0 || mag <= 0 || (*env)->GetArrayLength(env, buffer) < (jsize) w * h) { \
        pnm_throw(env, MRSID_EXCEPTION, "MrSID buffer does not fit the tile");       \
        return 1;                                                                    \
    }                                                                                \
    for (j = 0; j < h; j++) {                                                        \
        int y0 = (int) ((yOff + j) / mag), y1 = (int) ((yOff + j + 1) / mag);        \
        for (i = 0; i < w; i++) {                                                    \
            int x0 = (int) ((xOff + i) / mag), x1 = (int) ((xOff + i + 1) / mag);    \
            PUT;                                                                     \
        }                                                                            \
    }                                                                                \
    return 0;

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_decodeMrSIDTileToMemory(JNIEnv *env, jobject obj,
        jint xOff, jint yOff, jint w, jint h, jdouble mag, jintArray buffer)
{
    jint v;
    DECODE((v = pnm_rgb(img, x0, y0, x1, y1), (*env)->SetIntArrayRegion(env, buffer, j * w + i, 1, &v)))
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_decodeMrSIDTileToMemoryGS8(JNIEnv *env, jobject obj,
        jint xOff, jint yOff, jint w, jint h, jdouble mag, jbyteArray buffer)
{
    jbyte v;
    DECODE((v = (jbyte) (pnm_box(img, x0, y0, x1, y1, 0) >> (img->bytes == 2 ? 8 : 0)),
            (*env)->SetByteArrayRegion(env, buffer, j * w + i, 1, &v)))
}

JNIEXPORT jint JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_decodeMrSIDTileToMemoryGS16(JNIEnv *env, jobject obj,
        jint xOff, jint yOff, jint w, jint h, jdouble mag, jshortArray buffer)
{
    jshort v;
    DECODE((v = (jshort) (img->bytes == 2 ? pnm_box(img, x0, y0, x1, y1, 0) : pnm_box(img, x0, y0, x1, y1, 0) * 257),
            (*env)->SetShortArrayRegion(env, buffer, j * w + i, 1, &v)))
}

JNIEXPORT void JNICALL Java_com_zalberio_dp_mrsid_MrSIDImageReader_MrSIDClose(JNIEnv *env, jobject obj)
{
    pnm_free(pnm_get(env, obj));
    pnm_clear(env, obj);
}
