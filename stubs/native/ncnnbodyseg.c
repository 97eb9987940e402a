/*
 * Stand-in for libncnnbodyseg, the native neural body-segmentation model behind
 * com.welroza.idphoto.tool.NcnnBodyseg (no registry serves it). It lets the app's code run:
 * loadModel succeeds and getBitmap leaves the photo as it is.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_welroza_idphoto_tool_NcnnBodyseg_loadModel(JNIEnv *env, jobject thiz, jobject mgr, jint modelid, jint cpugpu) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_welroza_idphoto_tool_NcnnBodyseg_getBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
    return JNI_TRUE;
}
