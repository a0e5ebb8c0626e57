/*
 * Handler base that holds its owner, an activity or fragment, only through a weak reference and
 * checks on each message whether that owner is still usable. handleMessage passes -1 instead of
 * msg.what when the owner has been collected, an activity is finishing or a fragment is being
 * removed; subclasses implement dispatchMessage to act on the id.
 */
package com.torsavel.mobile.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.torsavel.mobile.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * 避免内存泄漏
 *
 */
public abstract class SafeHandler extends Handler {
    protected WeakReference<Object> ref;

    private boolean gone;

    public SafeHandler(Object object) {
        ref = new WeakReference<>(object);
    }

    @Override
    public void handleMessage(Message msg) {
        if (ref == null || ref.get() == null) {
            Logger.logWithCaller("WeakReference == null || WeakReference.get() == null");
            dispatchMessage(msg, -1);
        } else {
            if (ref.get() instanceof Activity) {
                gone = ((Activity) ref.get()).isFinishing();
            } else if (ref.get() instanceof Fragment) {
                gone = ((Fragment) ref.get()).isRemoving();
            } else {
                // Any other owner type fails only when its first message is handled, not at
                // construction.
                throw new RuntimeException("not is activity or fragment Handler");
            }
            if (gone) {
                Logger.logWithCaller("Activity or fragment is gone");
                dispatchMessage(msg, -1);
            } else {
                dispatchMessage(msg, msg.what);
            }
        }
    }

    public abstract void dispatchMessage(Message msg, int id);
}
