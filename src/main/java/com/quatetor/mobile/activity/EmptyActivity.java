/*
 * Shows a 1×1 transparent full-screen window that sends a first-time user to WelcomeActivity, or
 * otherwise passes an NFC tag intent to NfcTagHelper and acts on its callbacks. On an error it
 * opens MainActivity only when no device IP is known. On Wi-Fi credentials it either stores them
 * in AppState for MainActivity or, when a device is known and getMirrorStatus2 returns 0, posts
 * them on the ACTION_SWITCH_NETWORK channel. Each callback ends by finishing the activity.
 */
package com.quatetor.mobile.activity;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.bus.LiveDataBus;
import app.bus.RemoteControl;
import app.nfc.NfcCallback;
import app.nfc.NfcTagHelper;

import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.util.PrefsHelper;

public class EmptyActivity extends AppCompatActivity implements NfcCallback {

    private NfcTagHelper launcher = new NfcTagHelper();

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onError(int i) {
        if (TextUtils.isEmpty(AppState.deviceIp)) {
            startMainActivity();
        }
        finish();
    }

    @Override
    public void onWifiInfo(String ssid, String psw) {
        if (TextUtils.isEmpty(AppState.deviceIp)) {
            // Saved for MainActivity, which is started next; no network is touched here.
            AppState.pendingWifiSwitch = true;
            AppState.pendingWifiSsid = ssid;
            AppState.pendingWifiPassword = psw;
            startMainActivity();
            finish();
        } else {
            int mirror_status = RemoteControl.getInstance().getMirrorStatus2();
            Log.e("EmptyActivity", "EmptyActivity NFCReadSuccess mirror_status = " + mirror_status);
            // Credentials are posted only when the mirror status is 0; otherwise they are dropped
            // and the activity just finishes.
            if (mirror_status == 0) {
                // SSID and password travel as one string joined by "&&&&&", so a receiver has to
                // split on that marker.
                LiveDataBus.getInstance().getChannel("ACTION_SWITCH_NETWORK", String.class).setValue(ssid + "&&&&&" + psw);
            }
            finish();
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("EmptyActivity","OnePxActivity onCreate() enter");
        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Shrinks the window to one transparent pixel at the origin, so nothing is visible while
        // this activity runs.
        attributes.x = 0;
        attributes.y = 0;
        attributes.height = 1;
        attributes.width = 1;
        attributes.alpha = 0;
        window.setAttributes(attributes);
        // Defaults to TRUE when the preference is missing, so a fresh install goes to
        // WelcomeActivity.
        Boolean fist_launch = PrefsHelper.getPrefFromApp("is_first_launch", Boolean.TRUE);
        if (fist_launch) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            Log.e("EmptyActivity","onCreate ----getAction = " + getIntent().getAction());
            launcher.init(this, MainActivity.class, AppState.NOTIFICATION_FLAG);
            launcher.setCallback(this);
            if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction())) {
                // Only tag-discovered and NDEF-discovered actions are forwarded to the helper;
                // other launch actions are not.
                if (getIntent().getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) || getIntent().getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                    launcher.onNewIntent(getIntent());
                }
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("EmptyActivity","onDestroy----");
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("EmptyActivity","onPause----");
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("EmptyActivity","onResume----");
    }
}
