/*
 * Static device helpers: hiding the soft keyboard for a view, and telling vendor builds apart by
 * Build.BRAND and Build.MANUFACTURER.
 */
package com.torsavel.mobile.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class NetworkUtils {

    /**
     * Does nothing when view is null, i.e. nothing has focus.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // getSystemService may return null, so the hide is skipped rather than failing.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.BRAND) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Redmi phones count as Xiaomi through the brand only; every match ignores case.
     */
    public static boolean isXiaomiBrand() {
        return "xiaomi".equalsIgnoreCase(Build.BRAND) || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                || "redmi".equalsIgnoreCase(Build.BRAND);
    }
}
