/*
 * Stand-in for the native game engine and the native BradeRo SDK, which can't be had here.
 * The build compiles this file into libgame.so (the engine) and libbraderosdk.so (the SDK), which
 * the Java side loads with System.loadLibrary, as on a device. Each native method prints one line
 * with its arguments, "[native] name(arguments)", through the JVM's System.out, so that it goes
 * where the Java side's output goes; nativeDispatchKeyEvent answers false, so Java handles every
 * key.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(cls, name) JNIEXPORT JNICALL Java_com_bradero_##cls##_##name

/* Prints one line, made from a printf format, with System.out.println. */
static void say(JNIEnv *env, const char *format, ...)
{
    va_list args;
    va_start(args, format);
    int length = vsnprintf(NULL, 0, format, args);
    va_end(args);

    char *line = malloc(length + 10);
    sprintf(line, "[native] ");
    va_start(args, format);
    vsnprintf(line + 9, length + 1, format, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
    free(line);
}

/* A Java string's characters, quoted, for say(); free it after use. */
static char *quote(JNIEnv *env, jstring value)
{
    if (value == NULL)
        return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int length = snprintf(NULL, 0, "\"%s\"", chars);
    char *quoted = malloc(length + 1);
    sprintf(quoted, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return quoted;
}

/* --- engine: com.bradero.lib ------------------------------------------------------------- */

void JNI(lib_GF2Activity, nativeInitializeAndroid)(JNIEnv *env, jclass cls)
{
    say(env, "nativeInitializeAndroid()");
}

void JNI(lib_GF2Activity, nativeOnCreate)(JNIEnv *env, jclass cls, jobject assetManager)
{
    say(env, "nativeOnCreate(assetManager=%s)", assetManager != NULL ? "AssetManager" : "null");
}

void JNI(lib_GF2Activity, nativeSetPaths)(JNIEnv *env, jclass cls, jstring apkPath)
{
    char *path = quote(env, apkPath);
    say(env, "nativeSetPaths(%s)", path);
    free(path);
}

void JNI(lib_GF2Activity, nativeOnGameCenterLoginFailed)(JNIEnv *env, jclass cls)
{
    say(env, "nativeOnGameCenterLoginFailed()");
}

void JNI(lib_GF2Activity, nativeOnGameCenterLoginSucceed)(JNIEnv *env, jclass cls)
{
    say(env, "nativeOnGameCenterLoginSucceed()");
}

jboolean JNI(lib_GF2Activity, nativeDispatchKeyEvent)(JNIEnv *env, jclass cls, jint action, jint keyCode)
{
    say(env, "nativeDispatchKeyEvent(action=%d, keyCode=%d) -> false", action, keyCode);
    return JNI_FALSE;
}

void JNI(lib_GF2Accelerometer, nativeOnSensorChanged)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z, jlong timestamp)
{
    say(env, "nativeOnSensorChanged(x=%.2f, y=%.2f, z=%.2f, timestamp=%lld)", x, y, z, (long long) timestamp);
}

void JNI(lib_GF2GLSurfaceView, nativeOnSurfaceCreated)(JNIEnv *env, jclass cls)
{
    say(env, "nativeOnSurfaceCreated()");
}

void JNI(lib_GF2GLSurfaceView, nativeOnSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
    say(env, "nativeOnSurfaceChanged(width=%d, height=%d)", width, height);
}

void JNI(lib_GF2GLSurfaceView, nativeRender)(JNIEnv *env, jclass cls)
{
    say(env, "nativeRender()");
}

void JNI(lib_GF2CheatsButton, nativeOnCheatsButtonPressed)(JNIEnv *env, jclass cls)
{
    say(env, "nativeOnCheatsButtonPressed()");
}

/* --- SDK: com.bradero.ghsdk.BradeRoSdkLib ------------------------------------------------ */

void JNI(ghsdk_BradeRoSdkLib, LoggerLog)(JNIEnv *env, jclass cls, jint level, jstring tag, jstring message)
{
    char *tagText = quote(env, tag), *messageText = quote(env, message);
    say(env, "LoggerLog(level=%d, tag=%s, message=%s)", level, tagText, messageText);
    free(tagText);
    free(messageText);
}

void JNI(ghsdk_BradeRoSdkLib, LoggerSetLogLevel)(JNIEnv *env, jclass cls, jint level)
{
    say(env, "LoggerSetLogLevel(level=%d)", level);
}

void JNI(ghsdk_BradeRoSdkLib, ReachabilityUpdateStatus)(JNIEnv *env, jclass cls, jint status)
{
    say(env, "ReachabilityUpdateStatus(status=%d)", status);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnPurchaseFailed)(JNIEnv *env, jclass cls, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode, jint errorCode)
{
    char *product = quote(env, productId), *currency = quote(env, currencyCode);
    say(env, "InAppPurchaseOnPurchaseFailed(callback=%lld, param=%lld, productId=%s, price=%.2f, currencyCode=%s, errorCode=%d)",
        (long long) callback, (long long) param, product, price, currency, errorCode);
    free(product);
    free(currency);
}

/* Prints an event about a product that the player owns. */
static void say_owned(JNIEnv *env, const char *name, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode, jstring purchaseId)
{
    char *product = quote(env, productId), *currency = quote(env, currencyCode), *purchase = quote(env, purchaseId);
    say(env, "%s(callback=%lld, param=%lld, productId=%s, price=%.2f, currencyCode=%s, purchaseId=%s)",
        name, (long long) callback, (long long) param, product, price, currency, purchase);
    free(product);
    free(currency);
    free(purchase);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnProductRestored)(JNIEnv *env, jclass cls, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode, jstring purchaseId)
{
    say_owned(env, "InAppPurchaseOnProductRestored", callback, param, productId, price, currencyCode, purchaseId);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnRestoreCompleted)(JNIEnv *env, jclass cls, jlong callback, jlong param)
{
    say(env, "InAppPurchaseOnRestoreCompleted(callback=%lld, param=%lld)", (long long) callback, (long long) param);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnRestoreFailed)(JNIEnv *env, jclass cls, jlong callback, jlong param, jint errorCode)
{
    say(env, "InAppPurchaseOnRestoreFailed(callback=%lld, param=%lld, errorCode=%d)", (long long) callback, (long long) param, errorCode);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnPurchaseStarted)(JNIEnv *env, jclass cls, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode)
{
    char *product = quote(env, productId), *currency = quote(env, currencyCode);
    say(env, "InAppPurchaseOnPurchaseStarted(callback=%lld, param=%lld, productId=%s, price=%.2f, currencyCode=%s)",
        (long long) callback, (long long) param, product, price, currency);
    free(product);
    free(currency);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnPurchaseSucceeded)(JNIEnv *env, jclass cls, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode, jstring purchaseId)
{
    say_owned(env, "InAppPurchaseOnPurchaseSucceeded", callback, param, productId, price, currencyCode, purchaseId);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchasePurchasedProductCallback)(JNIEnv *env, jclass cls, jlong callback, jlong param, jboolean success, jint errorCode, jstring message)
{
    char *messageText = quote(env, message);
    say(env, "InAppPurchasePurchasedProductCallback(callback=%lld, param=%lld, success=%s, errorCode=%d, message=%s)",
        (long long) callback, (long long) param, success ? "true" : "false", errorCode, messageText);
    free(messageText);
}
