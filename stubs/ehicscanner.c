/*
 * Stand-in for the EHIC recognition engine: instead of recognizing a printed card, it reads lines
 * "<n> <value>" (n: field index 0 to 8) from an NV21 frame's luma rows, a Bitmap's gray rows or a
 * JPEG's comment segment. Orientation is not used.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_io_gallero_ehicscanner_EHICRecognizer_##name
#define FIELD_COUNT 9
#define VALUE_SIZE 64

static const char COUNTRY_CODES[] = "ATBEBGHRCYCZDKEEFIFRDEGRHUIEITLVLTLUMTNLPLPTROSKSIESSECH";

typedef struct {
    char values[FIELD_COUNT][VALUE_SIZE]; /* "" where the field is not found */
} Frame;

typedef struct {
    int minBirthYear, maxBirthYear, minExpirationYear, maxExpirationYear;
    int maxCountryDetectionAttempts, maxAccumulatedFrameCount, minEqualFrameCount;
} Parameters;

typedef struct {
    Parameters parameters;
    int *acceptedIds, acceptedCount, attempts, frameCount;
    Frame *frames;
} Engine;

#define ENGINE(ptr) ((Engine *) (intptr_t) (ptr))

static void readLine(Frame *frame, const char *line, int length) {
    if (length < 2 || line[0] < '0' || line[0] > '8' || line[1] != ' ') return;
    char *value = frame->values[line[0] - '0'];
    length = length - 2 < VALUE_SIZE - 1 ? length - 2 : VALUE_SIZE - 1;
    memcpy(value, line + 2, length);
    value[length] = 0;
}

/* Each row of the area, clipped to the frame, is a line up to a 0 byte or the area's right edge. */
static void readRows(Frame *frame, const char *luma, int width, int height, int left, int top, int right, int bottom) {
    if (right > width) right = width;
    if (bottom > height) bottom = height;
    for (int y = top < 0 ? 0 : top; y < bottom; y++) {
        int start = left < 0 ? 0 : left, length = 0;
        while (start + length < right && luma[(size_t) y * width + start + length]) length++;
        readLine(frame, luma + (size_t) y * width + start, length);
    }
}

static int accepted(const Engine *engine, const char *country) {
    for (int id = 0; strlen(country) == 2 && id < (int) sizeof COUNTRY_CODES / 2; id++) {
        if (strncmp(COUNTRY_CODES + 2 * id, country, 2)) continue;
        for (int i = 0; i < engine->acceptedCount; i++)
            if (engine->acceptedIds[i] == id) return 1;
        return engine->acceptedCount == 0;
    }
    return 0;
}

/* Whether the year after the last '/' lies in min..max. */
static int yearIn(const char *value, int min, int max) {
    const char *slash = strrchr(value, '/');
    if (!slash || slash[1] < '0' || slash[1] > '9') return 0;
    int year = atoi(slash + 1);
    return year >= min && year <= max;
}

static jobject recognize(JNIEnv *env, Engine *engine, const Frame *frame) {
    const Parameters *parameters = &engine->parameters;
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject fields = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jclass resultClass = (*env)->FindClass(env, "io/gallero/ehicscanner/model/EHICRecognitionResult");
    jmethodID result = (*env)->GetMethodID(env, resultClass, "<init>", "(Ljava/util/List;ILandroid/graphics/Bitmap;)V");
    if (!accepted(engine, frame->values[8])) {
        if (++engine->attempts < parameters->maxCountryDetectionAttempts) return NULL;
        engine->attempts = 0;
        return (*env)->NewObject(env, resultClass, result, fields, 1, NULL);
    }
    engine->attempts = 0;
    engine->frames = realloc(engine->frames, (engine->frameCount + 1) * sizeof(Frame));
    engine->frames[engine->frameCount++] = *frame;
    if (engine->frameCount > parameters->maxAccumulatedFrameCount) {
        int dropped = engine->frameCount - parameters->maxAccumulatedFrameCount;
        engine->frameCount -= dropped;
        memmove(engine->frames, engine->frames + dropped, engine->frameCount * sizeof(Frame));
    }

    jclass fieldClass = (*env)->FindClass(env, "io/gallero/ehicscanner/model/EHICField");
    jmethodID field = (*env)->GetMethodID(env, fieldClass, "<init>", "(ILjava/lang/String;D)V");
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    const char *best[FIELD_COUNT];
    int counted = 0;
    for (int i = 0; i < FIELD_COUNT; i++) {
        int bestCount = 0;
        for (int f = 0; f < engine->frameCount; f++) {
            int count = 0;
            for (int g = 0; g < engine->frameCount; g++)
                count += strcmp(engine->frames[f].values[i], engine->frames[g].values[i]) == 0;
            if (*engine->frames[f].values[i] && count > bestCount) bestCount = count, best[i] = engine->frames[f].values[i];
        }
        if (bestCount == 0 || bestCount < parameters->minEqualFrameCount) continue;
        counted++;
        (*env)->CallBooleanMethod(env, fields, add, (*env)->NewObject(env, fieldClass, field, i,
            (*env)->NewStringUTF(env, best[i]), (double) bestCount / engine->frameCount));
    }
    int status = counted < FIELD_COUNT ? 1
        : yearIn(best[2], parameters->minBirthYear, parameters->maxBirthYear) &&
          yearIn(best[7], parameters->minExpirationYear, parameters->maxExpirationYear) ? 0 : 2;
    return (*env)->NewObject(env, resultClass, result, fields, status, NULL);
}

JNI(jlong, ctorNative)(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(Engine));
}

JNI(void, dtor)(JNIEnv *env, jobject self, jlong ptr) {
    free(ENGINE(ptr)->acceptedIds);
    free(ENGINE(ptr)->frames);
    free(ENGINE(ptr));
}

JNI(void, setLiveDetectionParameters)(JNIEnv *env, jobject self, jlong ptr, jobject countries, jint minBirthYear,
        jint maxBirthYear, jint minExpirationYear, jint maxExpirationYear, jint maxCountryDetectionAttempts,
        jint maxAccumulatedFrameCount, jint minEqualFrameCount) {
    Engine *engine = ENGINE(ptr);
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    engine->acceptedCount = (*env)->CallIntMethod(env, countries, (*env)->GetMethodID(env, listClass, "size", "()I"));
    engine->acceptedIds = realloc(engine->acceptedIds, (engine->acceptedCount + 1) * sizeof(int));
    for (int i = 0; i < engine->acceptedCount; i++) {
        jobject country = (*env)->CallObjectMethod(env, countries, get, i);
        jmethodID getId = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, country), "getId", "()I");
        engine->acceptedIds[i] = (*env)->CallIntMethod(env, country, getId);
    }
    engine->parameters = (Parameters) {minBirthYear, maxBirthYear, minExpirationYear, maxExpirationYear,
                                       maxCountryDetectionAttempts, maxAccumulatedFrameCount, minEqualFrameCount};
}

JNI(jobject, detectAndRecognizeInArea)(JNIEnv *env, jobject self, jlong ptr, jbyteArray nv21, jint width,
        jint height, jint left, jint top, jint areaWidth, jint areaHeight, jint orientation) {
    Frame frame = {0};
    if ((*env)->GetArrayLength(env, nv21) >= (jlong) width * height * 3 / 2) {
        jbyte *data = (*env)->GetByteArrayElements(env, nv21, NULL);
        readRows(&frame, (const char *) data, width, height, left, top, left + areaWidth, top + areaHeight);
        (*env)->ReleaseByteArrayElements(env, nv21, data, JNI_ABORT);
    }
    return recognize(env, ENGINE(ptr), &frame);
}

JNI(jobject, detectAndRecognize)(JNIEnv *env, jobject self, jlong ptr, jbyteArray nv21, jint width, jint height,
        jint orientation) {
    return Java_io_gallero_ehicscanner_EHICRecognizer_detectAndRecognizeInArea(
        env, self, ptr, nv21, width, height, 0, 0, width, height, orientation);
}

/* The lines of the comment segments (FF FE) among the markers before the image data. */
JNI(jobject, detectAndRecognizeJPEG)(JNIEnv *env, jobject self, jlong ptr, jbyteArray jpeg, jint orientation) {
    Frame frame = {0};
    int size = (*env)->GetArrayLength(env, jpeg);
    unsigned char *data = (unsigned char *) (*env)->GetByteArrayElements(env, jpeg, NULL);
    int end = 0;
    for (int at = 2; size >= 2 && data[0] == 0xFF && data[1] == 0xD8 && at + 4 <= size && data[at] == 0xFF &&
                     data[at + 1] != 0xDA && data[at + 1] != 0xD9; at = end) {
        end = at + 2 + (data[at + 2] << 8 | data[at + 3]);
        for (int line = at + 4, stop; data[at + 1] == 0xFE && line < end && line < size; line = stop + 1) {
            for (stop = line; stop < end && stop < size && data[stop] != '\n'; stop++) {}
            readLine(&frame, (const char *) data + line, stop - line);
        }
    }
    (*env)->ReleaseByteArrayElements(env, jpeg, (jbyte *) data, JNI_ABORT);
    return recognize(env, ENGINE(ptr), &frame);
}

/* The rows of the Bitmap, each pixel's gray level (R+G+B)/3 as the byte. */
JNI(jobject, detectAndRecognizeBitmap)(JNIEnv *env, jobject self, jlong ptr, jobject image, jint orientation) {
    jclass bitmapClass = (*env)->GetObjectClass(env, image);
    int width = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, image, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    char *luma = malloc((size_t) width * height + 1);
    for (int i = 0; i < width * height; i++)
        luma[i] = (char) (((argb[i] >> 16 & 0xFF) + (argb[i] >> 8 & 0xFF) + (argb[i] & 0xFF)) / 3);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    Frame frame = {0};
    readRows(&frame, luma, width, height, 0, 0, width, height);
    free(luma);
    return recognize(env, ENGINE(ptr), &frame);
}

JNI(void, cleanCache)(JNIEnv *env, jobject self, jlong ptr) {
    ENGINE(ptr)->frameCount = 0;
    ENGINE(ptr)->attempts = 0;
}
