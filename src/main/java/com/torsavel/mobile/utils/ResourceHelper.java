package com.torsavel.mobile.utils;

import com.torsavel.mobile.R;

/**
 * Resource ids looked up by name in the generated R; 0 when there is no such resource.
 */
public class ResourceHelper {

    public static int getLayoutResource(String name) {
        return lookup(R.layout.class, name);
    }

    public static int getIdResource(String name) {
        return lookup(R.id.class, name);
    }

    private static int lookup(Class<?> type, String name) {
        try {
            return type.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
