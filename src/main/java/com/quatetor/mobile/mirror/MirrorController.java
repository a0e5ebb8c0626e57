package com.quatetor.mobile.mirror;

import android.os.SystemClock;

import app.bus.RemoteControl;
import com.quatetor.mobile.ClientApp;

/**
 * Starts, pauses, resumes and stops mirroring through RemoteControl, as ConnectedActivity does,
 * and tells the listener the state: 0 idle, 1 mirroring, 2 paused.
 */
public class MirrorController {
    private static int status = 0;
    private static MirrorStateListener listener;

    public static void setListener(MirrorStateListener l) {
        listener = l;
    }

    public static int getCurrentStatus() {
        return status;
    }

    public static void setStatus(int s) {
        status = s;
        if (listener != null) {
            listener.onMirrorStateChanged(s);
        }
    }

    public static void readyToSendMirrorPlay() {
        RemoteControl.getInstance().startMirrorPlay2();
        setStatus(1);
    }

    // pause
    public static void refreshStatus() {
        RemoteControl.getInstance().setVideoRecordEnabled(true);
        setStatus(2);
    }

    // resume
    public static void restoreStatus() {
        RemoteControl.getInstance().setVideoRecordEnabled(false);
        setStatus(1);
    }

    public static void stopMirror() {
        RemoteControl.getInstance().setVideoRecordEnabled(false);
        // The ATV menu also comes here on "mirror stopped" (4206): a stopped mirror needs no stop request.
        if (RemoteControl.getInstance().getMirrorStatus2() != 0) {
            RemoteControl.getInstance().stopTffMirror2();
        }
        RemoteControl.getInstance().stopMediaProjection2();
        SystemClock.sleep(50);
        if (ClientApp.getInstance().markService != null) {
            ClientApp.getInstance().markService.setButtonsVisibility(0x08);
        }
        setStatus(0);
    }
}
