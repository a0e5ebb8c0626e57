/*
 * Shows a give-up-host confirm dialog over a blank activity and sends a raw control command when
 * the user confirms. onCreate reads the hint text and four int extras from the intent and passes
 * them to showGiveUpDialog. Any dismissal finishes the activity, and onDestroy clears
 * AppConfig.giveupHostDialogShowing and closes the dialog.
 */
package com.quatetor.mobile.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import app.bus.RemoteControl;

import com.quatetor.mobile.dialog.HintConfirmDialog;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.utils.Logger;

public class GiveupHostPermissionDialogActivity extends BaseActivity {

    private Context context;

    private HintConfirmDialog confirmDialog;

    private void showGiveUpDialog(String msg, int dev_ip_3, int dev_ip_4, int dev_zk_lock, int dev_zk_host) {
        // The dialog is built only once; later calls just reshow it if it is hidden.
        if (confirmDialog == null) {
            confirmDialog = new HintConfirmDialog(this, getString(R.string.control_host_give_up));
            confirmDialog.show();
            // Without a title from the caller the give-up text stays.
            if (msg != null) {
                confirmDialog.setHintText(msg);
            }
            // Cancel sends nothing.
            confirmDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            confirmDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends control byte 3 with the four values taken from the intent and two
                    // zeros.
                    RemoteControl.getInstance().sendRawControl((byte) 3, dev_ip_3, dev_ip_4, dev_zk_lock, dev_zk_host, 0, 0);
                }
            });

            // Every way the dialog closes ends the activity, so it never stays open as an empty
            // screen.
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        if (!confirmDialog.isShowing()) confirmDialog.show();
    }

    @Override
    public void initLayout() {
        initDefaultLayout();
    }

    @Override
    public void handleActivityMessage(Message msg, int handleCode) {
        super.handleActivityMessage(msg, handleCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logError("GiveupHostDialog", "onDestroy()");
        // The flag is cleared however the activity ends, including finish() from the dismiss
        // listener.
        AppConfig.giveupHostDialogShowing = false;
        if (confirmDialog != null) confirmDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logError("GiveupHostDialog", "onCreate()");
        context = GiveupHostPermissionDialogActivity.this;
        // An empty View is the content, so only the dialog is visible.
        View view = new View(context);
        setContentView(view);

        Intent intent = getIntent();
        if(intent != null) {
            String dialogTitle = intent.getStringExtra("dlg_title");
            // Each missing extra defaults to 0 and is passed on unchanged.
            int dev_ip_3 = intent.getIntExtra("dev_ip_3", 0);
            int dev_ip_4 = intent.getIntExtra("dev_ip_4", 0);
            int dev_zk_lock = intent.getIntExtra("dev_zk_lock", 0);
            int dev_zk_host = intent.getIntExtra("dev_zk_host", 0);

            Log.e("GiveupHostDialog", "GiveupHostPermissionDialogactivity onCreate() intent info: dlg_title=" + dialogTitle + ",dev_ip_3=" + dev_ip_3 + ",dev_ip_4=" + dev_ip_4 + ",dev_zk_lock=" + dev_zk_lock + ",dev_zk_host=" + dev_zk_host);

            showGiveUpDialog(dialogTitle, dev_ip_3, dev_ip_4, dev_zk_lock, dev_zk_host);
        } else{
            // Without an intent there is nothing to confirm, so the activity closes right away.
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logError("GiveupHostDialog", "onStart()");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Logger.logError("GiveupHostDialog", "onUserLeaveHint()");
        // Leaving the app, for example by pressing Home, closes the dialog and the activity
        // without sending anything.
        if(confirmDialog != null) {
            confirmDialog.dismiss();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logError("GiveupHostDialog", "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logError("GiveupHostDialog", "onResume()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logError("GiveupHostDialog", "onStop()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logError("GiveupHostDialog", "onRestart()");
    }
}
