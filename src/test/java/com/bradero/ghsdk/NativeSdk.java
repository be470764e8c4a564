package com.bradero.ghsdk;

import java.lang.reflect.Method;

/**
 * Calls InAppPurchase's private static ...FromJNI methods, as the native SDK does through JNI.
 */
final class NativeSdk {
    static Object call(String name, Object... args) throws Exception {
        for (Method method : InAppPurchase.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
