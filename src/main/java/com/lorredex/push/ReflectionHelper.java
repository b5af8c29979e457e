package com.lorredex.push;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Calls into classes that may or may not be on the device, by reflection.
 */
final class ReflectionHelper {

    /**
     * getMethod finds public methods only, inherited ones included, and only with no parameters.
     */
    static Object invokeMethod(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        // The method is public but its class may not be, and then invoke could throw
        // IllegalAccessException.
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * The advertising id from Google Play services' ads client, or null where there is none.
     */
    static String getAdId(Context context) {
        try {
            return (String) invokeMethod(getAdvertisingIdInfo(context), "getId");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * False when the user limited ad tracking, or null where that can't be read.
     */
    static Boolean isTrackingEnabled(Context context) {
        try {
            // A null answer fails on unboxing inside the try, so it also gives null.
            return !(Boolean) invokeMethod(getAdvertisingIdInfo(context), "isLimitAdTrackingEnabled");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Throws ClassNotFoundException when the ads client isn't on the device. Google Play services
     * also refuses this call on the main thread, so callers get null there.
     */
    private static Object getAdvertisingIdInfo(Context context) throws Exception {
        return Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
    }
}
