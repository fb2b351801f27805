/*
 * Stand-in, not the vendor decoder: the plain input format shared by the ECW and MrSID
 * stand-ins (libecw_reader, libmrsid_reader), which replace the vendor SDKs that cannot be had.
 *
 * Input: a binary PNM file, P6 (RGB) or P5 (gray; maxval <= 255 is 8-bit, larger is 16-bit,
 * big-endian as PNM says), whatever its suffix (.ecw, .sid). Its georeferencing is one comment
 * line in the header:
 *     # georef <originX> <originY> <resolutionX> <resolutionY> <epsgCode>
 * origin: map coordinates of the top-left corner; resolution: map units per pixel (Y usually
 * negative); epsgCode 0 means none. Without that line the origin is (0,0), the resolution 1,-1.
 */
#ifndef PNM_IMAGE_H
#define PNM_IMAGE_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

typedef struct {
    int width, height, bands, bytes;   /* bands 1 or 3; bytes per sample 1 or 2 */
    double originX, originY, resX, resY;
    int epsg;
    unsigned char *data;               /* rows top first, samples as in the file */
} pnm_image;

/* Reads the next header token, taking in '# georef' comments on the way. */
static int pnm_token(FILE *f, char *tok, int len, pnm_image *img)
{
    int c, n = 0;
    for (;;) {
        c = fgetc(f);
        if (c == EOF) return 0;
        if (c == '#') {
            char line[512];
            if (!fgets(line, sizeof line, f)) return 0;
            sscanf(line, " georef %lf %lf %lf %lf %d", &img->originX, &img->originY,
                   &img->resX, &img->resY, &img->epsg);
            continue;
        }
        if (c != ' ' && c != '\t' && c != '\r' && c != '\n') break;
    }
    while (c != EOF && c != ' ' && c != '\t' && c != '\r' && c != '\n' && n < len - 1) {
        tok[n++] = (char) c;
        c = fgetc(f);
    }
    tok[n] = 0;
    return n > 0;
}

/* Loads a PNM file; returns NULL when it cannot be read. */
static pnm_image *pnm_load(const char *path)
{
    char tok[64];
    long maxval, size;
    pnm_image *img;
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    img = calloc(1, sizeof *img);
    img->resX = 1.0;
    img->resY = -1.0;
    if (!pnm_token(f, tok, sizeof tok, img) || (strcmp(tok, "P5") && strcmp(tok, "P6"))) goto fail;
    img->bands = tok[1] == '6' ? 3 : 1;
    if (!pnm_token(f, tok, sizeof tok, img) || (img->width = atoi(tok)) <= 0) goto fail;
    if (!pnm_token(f, tok, sizeof tok, img) || (img->height = atoi(tok)) <= 0) goto fail;
    if (!pnm_token(f, tok, sizeof tok, img) || (maxval = atol(tok)) <= 0) goto fail;
    img->bytes = maxval > 255 ? 2 : 1;
    size = (long) img->width * img->height * img->bands * img->bytes;
    img->data = malloc(size);
    if (fread(img->data, 1, size, f) != (size_t) size) goto fail;
    fclose(f);
    return img;
fail:
    fclose(f);
    free(img->data);
    free(img);
    return NULL;
}

static void pnm_free(pnm_image *img)
{
    if (img) {
        free(img->data);
        free(img);
    }
}

/* Sample b of pixel (x,y), clamped to the image. */
static int pnm_sample(const pnm_image *img, int x, int y, int b)
{
    long i;
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x >= img->width) x = img->width - 1;
    if (y >= img->height) y = img->height - 1;
    i = (((long) y * img->width + x) * img->bands + b) * img->bytes;
    return img->bytes == 2 ? (img->data[i] << 8) | img->data[i + 1] : img->data[i];
}

/* Mean of sample b over the source cells [x0,x1) x [y0,y1) (at least one cell). */
static int pnm_box(const pnm_image *img, int x0, int y0, int x1, int y1, int b)
{
    long sum = 0, n = 0;
    int x, y;
    if (x1 <= x0) x1 = x0 + 1;
    if (y1 <= y0) y1 = y0 + 1;
    for (y = y0; y < y1; y++)
        for (x = x0; x < x1; x++, n++)
            sum += pnm_sample(img, x, y, b);
    return (int) (sum / n);
}

/* Packs an RGB pixel as 0x00BBGGRR (8 bits a sample), as the Java colour models read it. */
static jint pnm_rgb(const pnm_image *img, int x0, int y0, int x1, int y1)
{
    int shift = img->bytes == 2 ? 8 : 0, r, g, b;
    if (img->bands == 1) {
        r = g = b = pnm_box(img, x0, y0, x1, y1, 0) >> shift;
    } else {
        r = pnm_box(img, x0, y0, x1, y1, 0) >> shift;
        g = pnm_box(img, x0, y0, x1, y1, 1) >> shift;
        b = pnm_box(img, x0, y0, x1, y1, 2) >> shift;
    }
    return (jint) (r | (g << 8) | (b << 16));
}

static void pnm_throw(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

static void pnm_set_fields(JNIEnv *env, jobject obj, const pnm_image *img, const char *path)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, "width", "I"), img->width);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, "height", "I"), img->height);
    (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, c, "originX", "D"), img->originX);
    (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, c, "originY", "D"), img->originY);
    (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, c, "resolutionX", "D"), img->resX);
    (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, c, "resolutionY", "D"), img->resY);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, "epsgCode", "I"), img->epsg);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, "colorSpace", "I"), img->bands == 3 ? 1 : 4);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, "bytesPerPixel", "I"), img->bytes);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, "numBands", "I"), img->bands);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, c, "fileName", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, path));
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, c, "nativeDataPointer", "J"), (jlong) (intptr_t) img);
}

static pnm_image *pnm_get(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    return (pnm_image *) (intptr_t) (*env)->GetLongField(env, obj,
            (*env)->GetFieldID(env, c, "nativeDataPointer", "J"));
}

static void pnm_clear(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, c, "nativeDataPointer", "J"), 0);
}

#endif
