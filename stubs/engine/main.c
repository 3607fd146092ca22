/*
 * Stand-in for the native engine library (libmain.so): the game itself, in C with SDL, is not
 * part of this repository. Each JNI function of the project's native methods only reports that
 * it was called, as android.util.Log.i("engine", "<method name>"); nativeInit reports and returns.
 */
#include <jni.h>

static void report(JNIEnv *env, const char *name)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, name));
}

#define ENGINE_CALL(cls, name) \
    JNIEXPORT void JNICALL Java_com_fenrenia_theodyssey_##cls##_##name(JNIEnv *env, jclass c) { report(env, #name); }

ENGINE_CALL(SDLActivity, nativeInit)
ENGINE_CALL(SDLActivity, buytheProductSamsung)
ENGINE_CALL(SDLActivity, cancelbuySamsung)
ENGINE_CALL(AmazonInApp, buytheProductAmazon)
ENGINE_CALL(AmazonInApp, cancelbuyAmazon)
ENGINE_CALL(FortumoActivity, buytheProductFortumo)
ENGINE_CALL(FortumoActivity, cancelbuyFortumo)
ENGINE_CALL(FortumoActivity2, buytheProductFortumo)
ENGINE_CALL(FortumoActivity2, cancelbuyFortumo)
