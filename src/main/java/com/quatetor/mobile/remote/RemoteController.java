package com.quatetor.mobile.remote;

import android.content.Context;
import android.os.Vibrator;

import app.bus.LiveDataBus;
import app.bus.RemoteControl;
import com.quatetor.mobile.util.IrTransmitter;
import com.quatetor.mobile.util.PrefsHelper;

/**
 * Remote keys of the TV-style screens: each press vibrates 100 ms and sends its key code through
 * RemoteControl, the same codes as RemoteControlActivity and RemoteControlDialog.
 */
public class RemoteController {
    private Context context;
    private Vibrator vibrator;

    public RemoteController(Context context, Vibrator vibrator) {
        this.context = context;
        this.vibrator = vibrator;
    }

    private void press(int keyCode) {
        if (vibrator != null) {
            vibrator.vibrate(100);
        }
        RemoteControl.getInstance().sendRemoteKey(keyCode);
    }

    public void pressHome() { press(1); }

    public void pressReturn() { press(2); }

    public void pressLeft() { press(10); }

    public void pressRight() { press(11); }

    public void pressUp() { press(12); }

    public void pressDown() { press(13); }

    public void pressOk() { press(14); }

    public void volumeUp() { press(15); }

    public void volumeDown() { press(16); }

    public void pressMenu() { press(19); }

    // 21/22/23: the extra keys the ATV menu sends beside the others
    public void channelUp() { press(21); }

    public void channelDown() { press(22); }

    public void pressMute() { press(23); }

    /**
     * The power key goes out by IR, as on the floating keypad.
     */
    public void pressPower() {
        if (vibrator != null) {
            vibrator.vibrate(100);
        }
        IrTransmitter.sendCode(context, PrefsHelper.getStringPref("spkey_ir_code"));
    }

    /**
     * Confirm of the power-off countdown: powers the receiver off, then disconnects.
     */
    public void cancel() {
        press(20);
        RemoteControl.getInstance().disconnect2();
        LiveDataBus.getInstance().getChannel("MSG_DEV_DISCONNECTED", Integer.class).setValue(1);
    }
}
