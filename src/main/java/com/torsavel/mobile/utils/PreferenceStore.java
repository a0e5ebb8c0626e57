/*
 * Reads and writes app settings in one private SharedPreferences file, storing every value as its
 * string form and parsing it back by the type of the caller's default. The static accessors take
 * the application context from ClientApplication, and getPrefs opens the file once and caches it
 * for every later call.
 */
package com.torsavel.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavel.mobile.ui.ClientApplication;

public class PreferenceStore {
    private static SharedPreferences prefs = null;

    /**
     * With nothing stored, the default 0 becomes the string "0" and parses back to 0; a stored
     * non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    public static int getInt(String key) {
        return (int) getPreference(key, 0);
    }

    public static <T> T getPreference(String key, T defValue) {
        ClientApplication app = ClientApplication.getInstance();
        return readPreference(app.getApplicationContext(), key, defValue);
    }

    public static String getString2(String key) {
        ClientApplication app = ClientApplication.getInstance();
        return getPrefs(app.getApplicationContext()).getString(key, "");
    }

    /**
     * The stored string is parsed by the class of defValue: a String is used as is, a Boolean goes
     * through parseBoolean (anything but "true", in any case, gives false), and Integer, Double,
     * Float and Long go through their parse methods. For a null default or any other type, value
     * stays null and defValue is returned.
     */
    @SuppressWarnings("unchecked")
    public static <T> T readPreference(Context context, String key, T defValue) {
        SharedPreferences settings = getPrefs(context);
        // A missing key falls back to defValue's string form, so a missing key read with Integer
        // default 5 gives "5", which parses back to 5.
        String data = settings.getString(key, defValue + "");
        T value = null;
        Class<T> clazz = (Class<T>) String.class;
        if (defValue != null) {
            clazz = (Class<T>) defValue.getClass();
            if (defValue instanceof String) {
                value = clazz.cast(data);
            } else if (defValue instanceof Boolean) {
                value = clazz.cast(Boolean.parseBoolean(data));
            } else if (defValue instanceof Integer) {
                value = clazz.cast(Integer.parseInt(data));
            } else if (defValue instanceof Double) {
                value = clazz.cast(Double.parseDouble(data));
            } else if (defValue instanceof Float) {
                value = clazz.cast(Float.parseFloat(data));
            } else if (defValue instanceof Long) {
                value = clazz.cast(Long.parseLong(data));
            }
        }
        if (value != null) {
            return value;
        }
        return defValue;
    }

    /**
     * Caches the first SharedPreferences opened; the application context is used so the static
     * field never holds an Activity that was passed in.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("TouPingTransmit", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Values are written as o + "", so null is stored as "null"; commit() writes synchronously and
     * its result is not checked.
     */
    public static void writePreference(Context context, String key, Object o) {
        SharedPreferences settings = getPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, o + "");
        editor.commit();
    }

    public static void setPreference(String key, Object data) {
        ClientApplication app = ClientApplication.getInstance();
        writePreference(app.getApplicationContext(), key, data);
    }
}
