/*
 * A weakly bound activity handler whose dispatch step ignores every message, including the -1
 * teardown signal.
 */
package com.torsavel.mobile.base;

import android.app.Activity;
import android.os.Message;

public class ActivityHandler extends SafeHandler {

    public ActivityHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void dispatchMessage(Message msg, int id) {
    }

}
