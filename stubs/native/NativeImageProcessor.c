/*
 * Stand-in for the photo-filter library's native part, libNativeImageProcessor: the sub-filters'
 * pixel work behind com.zomato.photofilters.imageprocessors.NativeImageProcessor, over JNI.
 */
#include <jni.h>

static jint clamp(jint value) {
    return value < 0 ? 0 : value > 255 ? 255 : value;
}

JNIEXPORT jintArray JNICALL
Java_com_zomato_photofilters_imageprocessors_NativeImageProcessor_doBrightness(
        JNIEnv *env, jclass cls, jintArray pixels, jint value, jint width, jint height) {
    jint *data = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jint i = 0; i < width * height; i++) {
        jint c = data[i];
        data[i] = (c & 0xff000000)
                | (clamp(((c >> 16) & 0xff) + value) << 16)
                | (clamp(((c >> 8) & 0xff) + value) << 8)
                | clamp((c & 0xff) + value);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, data, 0);
    return pixels;
}
