/*
 * Lets the user write a Wi-Fi SSID and password, or blank values, to an NFC tag. onCreate restores
 * the saved fields and wires the controls. The start button saves the values and opens a waiting
 * dialog. While the activity is in the foreground, NFC foreground dispatch hands tags to
 * onNewIntent, which writes only while that dialog is showing. Each outcome is posted to
 * messageHandler as a 1006 message, shown for three seconds and then faded out by 1007. The Wi-Fi
 * list button checks the Wi-Fi state, location services and permission, in that order, before
 * opening the network picker.
 */
package com.quatetor.mobile.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.nfc.NfcCallback;
import app.nfc.NfcTagHelper;

import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.dialog.HintDialog;
import com.quatetor.mobile.dialog.NfcWaitingDialog;
import com.quatetor.mobile.dialog.WifiListDialog;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.util.PrefsHelper;
import com.quatetor.mobile.util.WifiAdmin;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.utils.NetworkUtils;
import com.torsavel.mobile.utils.Logger;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class NfcWriterActivity extends BaseActivity implements NfcCallback {
    final String TAG = "NfcWriterActivity";
    private Intent lastIntent;
    /**
     * Set up in onCreate, switched on and off in onResume and onPause, and used for the actual tag
     * write in onNewIntent.
     */
    private NfcTagHelper nfcHelper = new NfcTagHelper();
    private EditText ssidEdit, pwdEdit;
    private Button startWriteButton;
    private ImageView backImage, wifiListButton;
    private TextView contentView, messageView;
    private Animation fadeOutAnimation;
    /**
     * Created on the first start click and reused afterwards; whether it is showing is what
     * onNewIntent uses to decide if an arriving tag should be written.
     */
    NfcWaitingDialog writingDialog;
    Handler messageHandler;
    private CheckBox wifiInfoCheckBox;
    WifiAdmin wifiAdmin;
    HintDialog wifiErrorDialog;
    private boolean permissionRequested = false;

    public NfcWriterActivity() {
        // The handler is built in the constructor, so it uses the looper of the thread that
        // creates the activity, which is the main thread; its cases change views directly.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // 1006: show a message, 1007: hide it again
                    case 1006:
                        if (writingDialog != null) {
                            writingDialog.dismiss();
                        }
                        // Dropping a pending hide keeps an earlier timer from cutting this message
                        // short: a second message posted 2 s after the first would otherwise
                        // vanish 1 s later instead of staying its full 3 s.
                        removeMessages(1007);
                        messageView.setVisibility(View.VISIBLE);
                        String msg2 = (String) msg.obj;
                        messageView.setText(msg2);
                        sendEmptyMessageDelayed(1007, 3000);
                        Toast.makeText(NfcWriterActivity.this, msg2, Toast.LENGTH_SHORT).show();
                        break;
                    case 1007:
                        messageView.setVisibility(View.INVISIBLE);
                        // The fade animation is loaded on first use and reused for later hides.
                        if (fadeOutAnimation == null) {
                            fadeOutAnimation = AnimationUtils.loadAnimation(NfcWriterActivity.this, R.anim.alpha_out);
                        }
                        messageView.startAnimation(fadeOutAnimation);
                        break;
                }
            }
        };
    }

    @Override
    public void onWifiInfo(String ssid, String pwd) {
    }

    @Override
    public void onError(int errorCode) {
    }


    /**
     * Checked mode lets the user edit the fields and ties the start button to the SSID through the
     * watcher. Unchecked mode locks and greys the fields and removes the watcher, because
     * onNewIntent then writes blank values and needs no SSID.
     */
    private void setInputsEnabled(boolean enabled) {
        if (enabled) {
            ssidEdit.addTextChangedListener(ssidWatcher);
            ssidEdit.setEnabled(true);
            pwdEdit.setEnabled(true);
            wifiListButton.setEnabled(true);
            wifiListButton.setAlpha((float) 1.0);
            ssidEdit.setTextColor(Color.parseColor("#0179ff"));
            pwdEdit.setTextColor(Color.parseColor("#0179ff"));
            // The watcher reacts only to later edits, so the button state is synced here from the
            // text already present.
            startWriteButton.setEnabled(ssidEdit.getText().length() > 0);
        } else {
            ssidEdit.removeTextChangedListener(ssidWatcher);
            // The button is enabled even with an empty SSID, since nothing has to be typed in this
            // mode.
            startWriteButton.setEnabled(true);
            ssidEdit.setEnabled(false);
            pwdEdit.setEnabled(false);
            wifiListButton.setEnabled(false);
            ssidEdit.setTextColor(Color.parseColor("#aaaaaa"));
            pwdEdit.setTextColor(Color.parseColor("#aaaaaa"));
            wifiListButton.setAlpha((float) 0.4);
        }
    }

    /**
     * Filling both fields from the picked network also triggers ssidWatcher when it is attached,
     * which updates the start button.
     */
    private void showWifiList() {
        WifiListDialog dialog = new WifiListDialog(this);
        dialog.setSelectListener(new WifiListDialog.WifiSelectListener() {
            @Override
            public void onWifiSelected(String ssid, String password) {
                ssidEdit.setText(ssid);
                pwdEdit.setText(password);
            }
        });
        dialog.show();
    }

    /**
     * Any earlier hint dialog is closed first, so at most one is open. Confirming opens the system
     * Wi-Fi settings; cancelling adds no action of its own.
     */
    private void showWifiErrorDialog() {
        if (wifiErrorDialog != null) {
            wifiErrorDialog.dismiss();
            wifiErrorDialog = null;
        }
        wifiErrorDialog = new HintDialog(NfcWriterActivity.this, getString(R.string.cannot_open_wifi));
        wifiErrorDialog.show();

        wifiErrorDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        wifiErrorDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goWifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(goWifiIntent);
            }
        });
    }


    /**
     * Chooses the permission set by API level. On Android 13 and later, the granted check reads
     * ACCESS_FINE_LOCATION alone, while the request asks for Permissions.NEARBY_WIFI_PERMISSIONS.
     * With permission held, the picker opens at once.
     */
    public void checkLocationPermission() {
        String[] locationPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Permissions.NEARBY_WIFI_PERMISSIONS : Permissions.LOCATION_PERMISSIONS;
        boolean hasLocationPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            hasLocationPermission = (locationPermission == PackageManager.PERMISSION_GRANTED);
            Logger.e("verifyLocationPermissions , locationPermission = " + locationPermission + ", hasLocationPermission = " + hasLocationPermission);
        } else {
            hasLocationPermission = EasyPermissions.hasPermissions(this, locationPermissions);
        }

        if (!hasLocationPermission) {
            if (!permissionRequested) {

                // Cancelling the hint closes the whole activity. Confirming requests the
                // permissions with code 1001, which onPermissionsGranted and onPermissionsDenied answer.
                showResetHintDialog(getString(R.string.permission_gps_hint), view -> {
                    finish();
                }, view -> {
                    EasyPermissions.requestPermissions(this, getString(R.string.open_location_permission_first), 1001, locationPermissions);
                });
            } else {
                permissionRequested = true;
            }
        } else {
            showWifiList();
        }
    }

    /**
     * Only request 1001 continues to the network picker; other codes are ignored here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        if (requestCode == 1001) {
            showWifiList();
        }
    }


    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {

        // Only a permanent denial of request 1001 leads to the app-settings dialog. A plain denial
        // does nothing, so the user can tap the list button again to be asked again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            if (requestCode == 1001) {
                new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom)
                        .setTitle(getString(R.string.permission_need_setting))
                        .setRationale(getString(R.string.permission_deny_cause_wifi_err)).build().show();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes the waiting dialog first, which ends write mode; a tag arriving afterwards
        // gets the nfc_no_start message instead of a write.
        if (writingDialog != null && writingDialog.isShowing()) {
            writingDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_writer);

        Log.d(TAG, "--onCreate");

        contentView = (TextView) findViewById(R.id.content);
        messageView = (TextView) findViewById(R.id.text_msg);
        backImage = (ImageView) findViewById(R.id.iv_back);
        ssidEdit = (EditText) findViewById(R.id.edit_ssid);
        pwdEdit = (EditText) findViewById(R.id.edit_pwd);
        startWriteButton = (Button) findViewById(R.id.btn_start_write);
        wifiInfoCheckBox = (CheckBox) findViewById(R.id.checkbox_wifi_info);
        wifiListButton = (ImageView) findViewById(R.id.btn_show_wifi_list);


        // Restores the last values saved by the start button, with "" as the default. The button
        // is enabled only when a saved SSID exists.
        ssidEdit.setText(PrefsHelper.getPrefFromApp("nfc_ssid", ""));
        pwdEdit.setText(PrefsHelper.getPrefFromApp("nfc_pwd", ""));
        if (ssidEdit.getText().length() > 0) {
            startWriteButton.setEnabled(true);
        }


        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must run before the adapter checks below and before the dispatch calls in onResume and
        // onPause.
        nfcHelper.init(this, NfcWriterActivity.class, AppState.NOTIFICATION_FLAG);

        // Returning skips all listener setup. An activity finished inside onCreate is destroyed
        // without reaching onResume, so dispatch never starts.
        if (!nfcHelper.hasNfcAdapter()) {
            Toast toast = Toast.makeText(this, getString(R.string.nfc_not_support), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
            return;
        }

        // NFC being switched off only gives a warning; the screen stays open so the user can turn
        // NFC on and come back.
        if (!nfcHelper.isNfcEnabled()) {
            Toast toast = Toast.makeText(this, getString(R.string.nfc_not_open), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // The click does not touch a tag. It saves the trimmed values and opens the waiting
        // dialog, and the write happens later in onNewIntent.
        startWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkUtils.hideKeyboard(NfcWriterActivity.this, getCurrentFocus());
                String ssid = ssidEdit.getText().toString().trim();
                String pwd = pwdEdit.getText().toString().trim();

                PrefsHelper.putPrefFromApp("nfc_ssid", ssid);
                PrefsHelper.putPrefFromApp("nfc_pwd", pwd);

                if (writingDialog == null) {
                    writingDialog = new NfcWaitingDialog(NfcWriterActivity.this);
                }
                writingDialog.show();
            }
        });

        wifiListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wifiAdmin == null) {
                    wifiAdmin = new WifiAdmin(NfcWriterActivity.this);
                }
                // Any state other than enabled offers the Wi-Fi settings dialog and stops here.
                int wifiState = wifiAdmin.getWifiState();
                // 3: Wi-Fi enabled
                if (wifiState != 3) {
                    Log.e(TAG, "startConnectSsid() to openWifi() by wifiAdmin.checkState()=" + wifiState + ", android version = " + Build.VERSION.SDK_INT);
                    showWifiErrorDialog();
                    return;
                }

                boolean isGpsEnabled = AndroidUtils.isLocationEnabled(NfcWriterActivity.this);
                // With location services off, only a toast is shown and the permission flow is not
                // started.
                if (!isGpsEnabled) {
                    Toast.makeText(NfcWriterActivity.this, getString(R.string.gps_unable), Toast.LENGTH_SHORT).show();
                } else {
                    checkLocationPermission();
                }
            }
        });

        // Runs after the prefs restore, so non-empty ActivityTracker values replace the saved SSID
        // and password.
        if (!TextUtils.isEmpty(ActivityTracker.localName)) {
            ssidEdit.setText(ActivityTracker.localName);
        }
        if (!TextUtils.isEmpty(ActivityTracker.remoteName)) {
            pwdEdit.setText(ActivityTracker.remoteName);
        }
        // The listener is attached before setChecked so that restoring the state also saves it.
        // setChecked fires only when the state changes, so setInputsEnabled is also called
        // directly below to cover a box that is already in the restored state.
        wifiInfoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PrefsHelper.putPrefFromApp("nfc_need_wifi", isChecked);
                setInputsEnabled(isChecked);
            }
        });
        // With nothing saved, Wi-Fi info mode starts switched on.
        boolean needWifi = PrefsHelper.getPrefFromApp("nfc_need_wifi", Boolean.TRUE).booleanValue();
        wifiInfoCheckBox.setChecked(needWifi);
        setInputsEnabled(needWifi);
    }


    /**
     * Attached only while the inputs are enabled, so in blank-write mode typing never disables the
     * start button.
     */
    TextWatcher ssidWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Trimming means a whitespace-only SSID, such as "  ", keeps the button disabled,
            // matching the trimmed value the write would use.
            if (ssidEdit.getText().toString().trim().length() > 0) {
                startWriteButton.setEnabled(true);
            } else {
                startWriteButton.setEnabled(false);
            }
        }
    };

    /**
     * Reads the current field text, not the saved prefs, and ends with one of three 1006 messages:
     * missing SSID, the write result, or write mode not started.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        lastIntent = intent;

        Log.d(TAG, "--onNewIntent");
        String ssid = ssidEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        // A missing SSID in Wi-Fi info mode reports an error before the dialog is checked, so no
        // write is tried even while waiting.
        if (TextUtils.isEmpty(ssid) && wifiInfoCheckBox.isChecked()) {
            Message msg = Message.obtain();
            msg.what = 1006;
            msg.obj = getString(R.string.nfc_info_error_hint);
            // An uptime of 0 is already past, so the message is handled on the next pass of the
            // main looper; that handling also dismisses the waiting dialog.
            messageHandler.sendMessageAtTime(msg, 0);
        } else {
            if (writingDialog != null && writingDialog.isShowing()) {
                // With the box unchecked, blank SSID and password are written no matter what the
                // fields hold.
                if (!wifiInfoCheckBox.isChecked()) {
                    ssid = "";
                    pwd = "";
                }
                int writeTagResult = nfcHelper.writeTag(intent, ssid, pwd, "www.nfc-share.example/app/index.html");
                // Only 0 counts as success; any other return value reports failure. Either way the
                // 1006 handling dismisses the dialog, so each start click allows one write.
                if (writeTagResult == 0) {
                    Message msg = Message.obtain();
                    msg.what = 1006;
                    msg.obj = getString(R.string.nfc_write_success);
                    messageHandler.sendMessageAtTime(msg, 0);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1006;
                    msg.obj = getString(R.string.nfc_write_failed);
                    messageHandler.sendMessageAtTime(msg, 0);
                }
            } else {
                Message msg = Message.obtain();
                msg.what = 1006;
                msg.obj = getString(R.string.nfc_no_start);
                messageHandler.sendMessageAtTime(msg, 0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "--onPause");
        // Dispatch is stopped in onPause and restarted in onResume, so tags reach onNewIntent only
        // while this screen is in the foreground.
        nfcHelper.stopForegroundDispatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "--onResume 111");
        nfcHelper.startForegroundDispatch();
        Log.d(TAG, "--onResume 222");
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "--onStop");
    }


}
