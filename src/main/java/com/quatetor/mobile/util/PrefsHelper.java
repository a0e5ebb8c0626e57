/*
 * Stores and reads app preferences in one private SharedPreferences file, keeping every value as a
 * string. Writes turn the value into text by concatenation and commit at once; typed reads convert
 * the text back according to the type of the default value. The SharedPreferences instance is
 * cached in a static field on first use, and the FromApp variants take their context from
 * ClientApp.
 */
package com.quatetor.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatetor.mobile.ClientApp;

public class PrefsHelper {
    private static SharedPreferences prefs;

    // 获取偏好
    public static <T> T getPref(Context ctx, String prefKey, T defaultVal) {
        // The default is also turned into text, so the parse below applies to it too: with an
        // Integer default of 3 and nothing stored, "3" parses back to 3. Stored non-numeric text
        // under an Integer default throws NumberFormatException, while a Boolean default gives
        // false for anything but true.
        String valueStr = getPrefs(ctx).getString(prefKey, defaultVal + "");
        Object result = null;

        Class<T> dc = defaultVal == null ? (Class<T>) String.class : (Class<T>) defaultVal.getClass();

        if (defaultVal instanceof String) {
            result = dc.cast(valueStr);
        } else if (defaultVal instanceof Boolean) {
            result = dc.cast(Boolean.parseBoolean(valueStr));
        } else if (defaultVal instanceof Integer) {
            result = dc.cast(Integer.parseInt(valueStr));
        } else if (defaultVal instanceof Double) {
            result = dc.cast(Double.parseDouble(valueStr));
        } else if (defaultVal instanceof Float) {
            result = dc.cast(Float.parseFloat(valueStr));
        } else if (defaultVal instanceof Long) {
            result = dc.cast(Long.parseLong(valueStr));
        }

        // A null default, or a default of a type not listed above such as Short, skips every
        // branch and returns the default unchanged, ignoring the stored text.
        return result != null ? (T) result : defaultVal;
    }

    // 通过ClientApp 获取偏好
    public static <T> T getPrefFromApp(String prefKey, T defaultVal) {
        Context textContext = ClientApp.getInstance().getApplicationContext();
        return getPref(textContext, prefKey, defaultVal);
    }

    public static String getStringPref(String prefKey) {
        Context applicationContext = ClientApp.getInstance().getApplicationContext();
        return getPrefs(applicationContext).getString(prefKey, "");
    }

    private static SharedPreferences getPrefs(Context ctx) {
        // Only the first caller's context matters, and its application context is used, so no
        // Activity is kept by the cache.
        if (prefs == null)
            prefs = ctx.getApplicationContext().getSharedPreferences("TouPingTransmit", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * 存放一些偏好
     *
     * @param ctx
     * @param prefKey
     * @param newValue
     */
    public static void putPref(Context ctx, String prefKey, Object newValue) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();

        editor.putString(prefKey, newValue + "");
        // commit writes synchronously before returning; its success result is ignored.
        editor.commit();
    }

    /**
     * 存放一些偏好
     */
    public static void putPrefFromApp(String prefKey, Object newValue) {
        Context textContext = ClientApp.getInstance().getApplicationContext();
        putPref(textContext, prefKey, newValue);

    }

}
