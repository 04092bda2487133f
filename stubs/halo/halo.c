/* Stand-in for the native "halo" library: the two JNI entry points of J2MESampleActivity, with empty bodies. */
#include <jni.h>

JNIEXPORT void JNICALL Java_j2me_sample_J2MESampleActivity_haloOnAppStart(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; }
JNIEXPORT void JNICALL Java_j2me_sample_J2MESampleActivity_haloOnAppResume(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; }
