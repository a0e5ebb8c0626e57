/*
 * Static helpers with no shared state apart from the fixed list of audio extensions. They cover
 * showing the soft keyboard, showing a toast from a string resource, formatting milliseconds as a
 * clock, checking the locale and whether location is on, reading a JSON QR text into a string map,
 * and testing a path's extension or existence.
 */
package com.quatetor.mobile.util;

import android.content.Context;
import android.location.LocationManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Small static helpers shared by the screens. Bits of DeviceInfo.protocolConfig are read with
 * AppConfig.getProtocolFlag, the overlay state with AppConfig.checkFloatPermission.
 */
public class AndroidUtils {

    /**
     * Lowercase and without the dot, as isSupportedAudio compares them; any extension missing here
     * counts as not audio.
     */
    private static final String[] AUDIO_TYPES = {"mp3", "wav", "aac", "m4a", "flac", "ogg", "wma", "ape", "amr"};

    public static void showSoftInput(EditText editText) {
        // Focus comes first so the input method has a view to attach to; SHOW_IMPLICIT marks the
        // request as not made explicitly by the user.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showToast(Context context, int resId) {
        // The text is resolved on the caller's context before it goes to ToastUtil.
        ToastUtil.show(context, context.getString(resId));
    }

    /**
     * Milliseconds as "mm:ss", or "H:mm:ss" from one hour on: 125000 gives "02:05".
     */
    public static String formatTime(int ms) {
        // Negative input clamps to 0, and leftover milliseconds are dropped: 999 gives "00:00",
        // and 3725000 gives 3725 s, which is "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            // Hours are not padded, while minutes wrap at 60.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isChineseLocale(Context context) {
        // Compares the language code of the current configuration; "zh" matches.
        return context.getResources().getConfiguration().locale.getLanguage().endsWith("zh");
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough; a missing manager counts as off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The QR text is a JSON object such as {"qc":"1","s":"ssid","p":"password"}; every key comes
     * back as a string. Returns null when the text is no JSON object.
     */
    public static Map<String, String> parseQrParams(String qrCode) {
        try {
            // Text that does not parse as a JSON object throws, and the catch below returns null.
            JSONObject json = new JSONObject(qrCode);
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString turns non-string values into text, so {"qc":1} still maps "qc" to "1".
                map.put(key, json.getString(key));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isSupportedAudio(String path) {
        // With no dot, lastIndexOf gives -1, so the whole path is compared; "Song.MP3" yields
        // "mp3".
        String type = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (String audioType : AUDIO_TYPES) {
            if (audioType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean fileExists(String path) {
        // A directory at the path also returns true.
        return new File(path).exists();
    }
}
