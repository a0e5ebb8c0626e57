/*
 * Remote-control keypad dialog. The constructor sets the layout and wires the buttons, so
 * findViewById works straight away and callers can enable keys or show the power row before
 * show(). Every button click goes to onClick. It vibrates and then either sends an infrared code
 * from preferences through IrTransmitter for the power key, or passes a fixed integer key code to
 * the RemoteControl singleton for every other key. Unlike the other dialogs here, touching outside
 * closes it.
 */
package com.quatetor.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.bus.RemoteControl;
import com.quatetor.mobile.util.IrTransmitter;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;
import com.torsavel.mobile.utils.Logger;

public class RemoteControlDialog extends Dialog implements View.OnClickListener {

    private final String TAG = "RemoteDialog";

    private Vibrator vibrator;
    /**
     * While this is true, onClick drops clicks before vibrating or sending anything.
     */
    private boolean busy = false;

    public RemoteControlDialog(@NonNull Context context) {
        super(context, R.style.dialogTheme);

        setContentView(R.layout.dlg_remote);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        setCanceledOnTouchOutside(true);

        bindKeys();
    }

    /**
     * All buttons share this dialog as their listener, and onClick tells them apart by view id.
     * The power row starts hidden, so the power key cannot be pressed until
     * setPowerRowVisible(true) is called.
     */
    private void bindKeys() {
        // Power
        findViewById(R.id.btn_key_power).setOnClickListener(this);
        // Home
        findViewById(R.id.btn_key_home).setOnClickListener(this);
        // Back
        findViewById(R.id.btn_key_back).setOnClickListener(this);
        // Volume-
        findViewById(R.id.btn_vol_down).setOnClickListener(this);
        // Volume+
        findViewById(R.id.btn_vol_up).setOnClickListener(this);

        findViewById(R.id.keycode_dpad_left).setOnClickListener(this);
        findViewById(R.id.keycode_dpad_right).setOnClickListener(this);
        findViewById(R.id.keycode_dpad_up).setOnClickListener(this);
        findViewById(R.id.keycode_dpad_down).setOnClickListener(this);
        findViewById(R.id.keycode_dpad_center).setOnClickListener(this);
        findViewById(R.id.keycode_dpad_page_down).setOnClickListener(this);
        findViewById(R.id.keycode_dpad_page_up).setOnClickListener(this);

        setPowerRowVisible(false);
    }

    private void sendKey(int keycode) {
        RemoteControl.getInstance().sendRemoteKey(keycode);
    }

    // 启用或禁用除电源键外的功能键
    public void setKeysEnabled(boolean enabled) {
        findViewById(R.id.btn_key_home).setEnabled(enabled);
        findViewById(R.id.btn_key_back).setEnabled(enabled);
        findViewById(R.id.btn_vol_down).setEnabled(enabled);
        findViewById(R.id.btn_vol_up).setEnabled(enabled);
        findViewById(R.id.keycode_dpad_left).setEnabled(enabled);
        findViewById(R.id.keycode_dpad_right).setEnabled(enabled);
        findViewById(R.id.keycode_dpad_up).setEnabled(enabled);
        findViewById(R.id.keycode_dpad_down).setEnabled(enabled);
        findViewById(R.id.keycode_dpad_center).setEnabled(enabled);
        findViewById(R.id.keycode_dpad_page_down).setEnabled(enabled);
        findViewById(R.id.keycode_dpad_page_up).setEnabled(enabled);
    }

    public void setPowerRowVisible(boolean visible) {
        findViewById(R.id.ll_remote_power).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (busy) {
            return;
        }
        // Vibrates for 100 milliseconds on every accepted click, before any key is sent, including
        // clicks from ids that no branch below matches.
        vibrator.vibrate(100);
        if (id == R.id.btn_key_power) {
            // The code is read from preferences on each press, so a newly saved code takes effect
            // on the next press. It is logged and then handed to IrTransmitter with the dialog's
            // context.
            String code = PrefsHelper.getStringPref("spkey_ir_code");
            Logger.info(TAG, "sendIrCodeByNec() code=" + code);
            IrTransmitter.sendCode(getContext(), code);
        }
        else if (id == R.id.btn_key_home) {
            // Each remaining button maps to one fixed integer that goes unchanged to
            // RemoteControl. Changing a number here changes the key the button sends.
            sendKey(1);
        }else if (id == R.id.btn_key_back) {
            sendKey(2);
        }else if (id == R.id.btn_vol_down) {
            sendKey(16);
        }else if (id == R.id.btn_vol_up) {
            sendKey(15);
        }else if (id == R.id.keycode_dpad_left) {
            sendKey(10);
        }else if (id == R.id.keycode_dpad_right) {
            sendKey(11);
        }else if (id == R.id.keycode_dpad_up) {
            sendKey(12);
        }else if (id == R.id.keycode_dpad_down) {
            sendKey(13);
        }else if (id == R.id.keycode_dpad_center) {
            sendKey(14);
        }else if (id == R.id.keycode_dpad_page_down) {
            sendKey(18);
        }else if (id == R.id.keycode_dpad_page_up) {
            sendKey(17);
        }
    }

    @Override
    public void show() {
        // The width comes from a fixed dimension resource rather than a share of the screen, and
        // the height wraps the content. The attributes are set after super.show() so the window
        // exists.
        super.show();
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = getContext().getResources().getDimensionPixelSize(R.dimen.x700);
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }
}
