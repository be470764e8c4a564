/*
 * Stand-in for the native game engine and the native BradeRo SDK, which can't be had here.
 * The build compiles this file into libgame.so (the engine) and libbraderosdk.so (the SDK), which
 * the Java side loads with System.loadLibrary, as on a device. Each native method prints one line
 * with its arguments; nativeDispatchKeyEvent answers false, so Java handles every key.
 */
#include <jni.h>
#include <stdio.h>

#define JNI(cls, name) JNICALL Java_com_bradero_##cls##_##name

/* Prints a Java string, or null. */
static void print_string(JNIEnv *env, jstring value)
{
    if (value == NULL) {
        printf("null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    printf("\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

#define LINE_END() do { printf("\n"); fflush(stdout); } while (0)
#define SAY(...) do { printf("[native] " __VA_ARGS__); LINE_END(); } while (0)

/* --- engine: com.bradero.lib ------------------------------------------------------------- */

void JNI(lib_GF2Activity, nativeInitializeAndroid)(JNIEnv *env, jclass cls)
{
    SAY("nativeInitializeAndroid()");
}

void JNI(lib_GF2Activity, nativeOnCreate)(JNIEnv *env, jclass cls, jobject assetManager)
{
    SAY("nativeOnCreate(assetManager=%s)", assetManager != NULL ? "AssetManager" : "null");
}

void JNI(lib_GF2Activity, nativeSetPaths)(JNIEnv *env, jclass cls, jstring apkPath)
{
    printf("[native] nativeSetPaths(");
    print_string(env, apkPath);
    printf(")");
    LINE_END();
}

void JNI(lib_GF2Activity, nativeOnGameCenterLoginFailed)(JNIEnv *env, jclass cls)
{
    SAY("nativeOnGameCenterLoginFailed()");
}

void JNI(lib_GF2Activity, nativeOnGameCenterLoginSucceed)(JNIEnv *env, jclass cls)
{
    SAY("nativeOnGameCenterLoginSucceed()");
}

jboolean JNI(lib_GF2Activity, nativeDispatchKeyEvent)(JNIEnv *env, jclass cls, jint action, jint keyCode)
{
    SAY("nativeDispatchKeyEvent(action=%d, keyCode=%d) -> false", action, keyCode);
    return JNI_FALSE;
}

void JNI(lib_GF2Accelerometer, nativeOnSensorChanged)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z, jlong timestamp)
{
    SAY("nativeOnSensorChanged(x=%f, y=%f, z=%f, timestamp=%lld)", x, y, z, (long long) timestamp);
}

void JNI(lib_GF2GLSurfaceView, nativeOnSurfaceCreated)(JNIEnv *env, jclass cls)
{
    SAY("nativeOnSurfaceCreated()");
}

void JNI(lib_GF2GLSurfaceView, nativeOnSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
    SAY("nativeOnSurfaceChanged(width=%d, height=%d)", width, height);
}

void JNI(lib_GF2GLSurfaceView, nativeRender)(JNIEnv *env, jclass cls)
{
    SAY("nativeRender()");
}

void JNI(lib_GF2CheatsButton, nativeOnCheatsButtonPressed)(JNIEnv *env, jclass cls)
{
    SAY("nativeOnCheatsButtonPressed()");
}

/* --- SDK: com.bradero.ghsdk.BradeRoSdkLib ------------------------------------------------ */

void JNI(ghsdk_BradeRoSdkLib, LoggerLog)(JNIEnv *env, jclass cls, jint level, jstring tag, jstring message)
{
    printf("[native] LoggerLog(level=%d, tag=", level);
    print_string(env, tag);
    printf(", message=");
    print_string(env, message);
    printf(")");
    LINE_END();
}

void JNI(ghsdk_BradeRoSdkLib, LoggerSetLogLevel)(JNIEnv *env, jclass cls, jint level)
{
    SAY("LoggerSetLogLevel(level=%d)", level);
}

void JNI(ghsdk_BradeRoSdkLib, ReachabilityUpdateStatus)(JNIEnv *env, jclass cls, jint status)
{
    SAY("ReachabilityUpdateStatus(status=%d)", status);
}

/* Prints "name(callback=.., param=.., productId=.., price=.., currencyCode=.." without the end. */
static void print_product_event(JNIEnv *env, const char *name, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode)
{
    printf("[native] %s(callback=%lld, param=%lld, productId=", name, (long long) callback, (long long) param);
    print_string(env, productId);
    printf(", price=%.2f, currencyCode=", price);
    print_string(env, currencyCode);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnPurchaseFailed)(JNIEnv *env, jclass cls, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode, jint errorCode)
{
    print_product_event(env, "InAppPurchaseOnPurchaseFailed", callback, param, productId, price, currencyCode);
    printf(", errorCode=%d)", errorCode);
    LINE_END();
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnProductRestored)(JNIEnv *env, jclass cls, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode, jstring purchaseId)
{
    print_product_event(env, "InAppPurchaseOnProductRestored", callback, param, productId, price, currencyCode);
    printf(", purchaseId=");
    print_string(env, purchaseId);
    printf(")");
    LINE_END();
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnRestoreCompleted)(JNIEnv *env, jclass cls, jlong callback, jlong param)
{
    SAY("InAppPurchaseOnRestoreCompleted(callback=%lld, param=%lld)", (long long) callback, (long long) param);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnRestoreFailed)(JNIEnv *env, jclass cls, jlong callback, jlong param, jint errorCode)
{
    SAY("InAppPurchaseOnRestoreFailed(callback=%lld, param=%lld, errorCode=%d)", (long long) callback, (long long) param, errorCode);
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnPurchaseStarted)(JNIEnv *env, jclass cls, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode)
{
    print_product_event(env, "InAppPurchaseOnPurchaseStarted", callback, param, productId, price, currencyCode);
    printf(")");
    LINE_END();
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchaseOnPurchaseSucceeded)(JNIEnv *env, jclass cls, jlong callback, jlong param, jstring productId, jdouble price, jstring currencyCode, jstring purchaseId)
{
    print_product_event(env, "InAppPurchaseOnPurchaseSucceeded", callback, param, productId, price, currencyCode);
    printf(", purchaseId=");
    print_string(env, purchaseId);
    printf(")");
    LINE_END();
}

void JNI(ghsdk_BradeRoSdkLib, InAppPurchasePurchasedProductCallback)(JNIEnv *env, jclass cls, jlong callback, jlong param, jboolean success, jint errorCode, jstring message)
{
    printf("[native] InAppPurchasePurchasedProductCallback(callback=%lld, param=%lld, success=%s, errorCode=%d, message=",
           (long long) callback, (long long) param, success ? "true" : "false", errorCode);
    print_string(env, message);
    printf(")");
    LINE_END();
}
