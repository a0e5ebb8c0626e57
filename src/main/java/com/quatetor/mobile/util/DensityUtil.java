package com.quatetor.mobile.util;

import android.content.Context;

public class DensityUtil {

    public static int pxToDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
