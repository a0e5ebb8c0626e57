/*
 * Runs the remote-control screen. onCreate styles the status bar, inflates the layout, finds and
 * wires every key, builds a RemoteController with the system vibrator, sets bar visibility from
 * the shared AppConfig flags and registers handler with MessageDispatcher. Each key click forwards
 * one call to remoteController. The dialog key opens a countdown that handler ticks once a second
 * through its own delayed message. onDestroy undoes the registration, the pending tick and the
 * dialog.
 */
package com.quatetor.mobile.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.quatetor.mobile.R;
import com.quatetor.mobile.common.BaseActivity;
import app.bus.RemoteControl;
import com.quatetor.mobile.dialog.CountdownDialog;
import com.quatetor.mobile.remote.RemoteController;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.utils.Logger;

/**
 * Remote-control screen: each key forwards to RemoteController, and MessageDispatcher messages
 * decide when the screen refreshes its bars or closes.
 */
public class RemoteControlActivityV2 extends BaseActivity implements View.OnClickListener {
    TextView textChannelUp;
    TextView textChannelDown;
    LinearLayout layoutReturn;
    LinearLayout layoutPowerKey;
    TextView textVolumeUp;
    TextView textVolumeDown;
    LinearLayout layoutOk;
    ImageView ivLeft;
    ImageView ivRight;
    ImageView ivUp;
    ImageView ivDown;
    LinearLayout layoutDialog;
    LinearLayout layoutMute;
    LinearLayout layoutMenu;
    LinearLayout layoutHome;
    RelativeLayout layoutPowerOff;
    RelativeLayout layoutHintBar;
    ImageView ivBack;
    CountdownDialog loadingDialog;
    private RemoteController remoteController;
    private int state = 0;
    String logTag = "RemoteControlActivityV2";

    /**
     * Registered with MessageDispatcher in onCreate. Messages 4248, 4229, 4256 and 4230 all finish
     * the activity after their notice, and 4219 re-applies the bar visibility.
     */
    private ActivityHandler handler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int what) {
            // The base class handles the message first; the switch only adds this screen's
            // reactions, and codes it does not list do nothing more.
            super.dispatchMessage(msg, what);
            switch (what) {
                case 4219:
                    Log.i(logTag, "What.REMOTE_CONTROL_READY enter");
                    showOrHint2();
                    break;

                // Countdown tick: while the dialog from showLoadingDialog is still showing, it
                // advances the countdown and schedules the next tick a second later. The chain
                // ends by itself once the dialog is dismissed, and onDestroy also removes any
                // pending tick.
                case 73728:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.tick();
                        handler.sendEmptyMessageDelayed(73728, 1000L);
                    }
                    break;
                case 4248:
                    Logger.error(logTag, "have no permission to use this REMOTE_CONTROL function!");
                    finish();
                    break;

                case 4229:
                    showMessage(getString(R.string.remote_control_init_fail));
                    finish();
                    break;

                case 4256://toast提示
                    // Concatenating with an empty string means a null msg.obj is shown as the text
                    // null rather than throwing.
                    showToastText("" + msg.obj);
                    finish();
                    break;

                case 4230:
                    showToastText(getString(R.string.accept_pair));
                    finish();
                    break;
            }
        }
    };


    /**
     * Must run after setContentView, since every lookup reads the inflated layout. It also
     * schedules startRemote through handler 100 ms later instead of starting remote control
     * inline.
     */
    private void findViews() {
        textChannelUp = findViewById(R.id.text_key_p);
        textChannelDown = findViewById(R.id.text_key_q);
        layoutReturn = findViewById(R.id.layout_key_h);
        layoutPowerKey = findViewById(R.id.layout_key_i);
        textVolumeUp = findViewById(R.id.text_key_l);
        textVolumeDown = findViewById(R.id.text_key_k);
        layoutOk = findViewById(R.id.layout_key_a);
        ivLeft = findViewById(R.id.iv_key_c);
        ivRight = findViewById(R.id.iv_key_d);
        ivUp = findViewById(R.id.iv_key_e);
        ivDown = findViewById(R.id.iv_key_b);
        layoutDialog = findViewById(R.id.layout_dialog);
        layoutMute = findViewById(R.id.layout_key_j);
        layoutMenu = findViewById(R.id.layout_key_g);
        layoutHome = findViewById(R.id.layout_key_f);
        layoutPowerOff = findViewById(R.id.layout_power_off);
        layoutHintBar = findViewById(R.id.layout_hint_bar);
        ivBack = findViewById(R.id.iv_back);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRemote();
            }
        }, 100);
    }

    private void startRemote() {
        RemoteControl.getInstance().startRemoteControl();
    }

    /**
     * layoutPowerOff and layoutHintBar get no listener; they are display-only bars that
     * showOrHint2 shows or hides.
     */
    private void bindClickListeners() {
        textChannelDown.setOnClickListener(this);
        textChannelUp.setOnClickListener(this);
        layoutReturn.setOnClickListener(this);
        layoutPowerKey.setOnClickListener(this);
        textVolumeUp.setOnClickListener(this);
        textVolumeDown.setOnClickListener(this);
        layoutOk.setOnClickListener(this);
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        ivUp.setOnClickListener(this);
        ivDown.setOnClickListener(this);
        layoutDialog.setOnClickListener(this);
        layoutMute.setOnClickListener(this);
        layoutMenu.setOnClickListener(this);
        layoutHome.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each key case makes a single remoteController call. layout_dialog opens the countdown
        // dialog instead, iv_back closes the screen, and ids not listed are ignored.
        switch (v.getId()) {
            case R.id.layout_key_f:
                remoteController.pressHome();
                break;
            case R.id.layout_key_g:
                remoteController.pressMenu();
                break;
            case R.id.layout_key_j:
                remoteController.pressMute();
                break;
            case R.id.layout_dialog:
                showLoadingDialog();
                break;
            case R.id.iv_key_b:
                remoteController.pressDown();
                break;
            case R.id.iv_key_e:
                remoteController.pressUp();
                break;
            case R.id.iv_key_d:
                remoteController.pressRight();
                break;
            case R.id.iv_key_c:
                remoteController.pressLeft();
                break;
            case R.id.layout_key_a:
                remoteController.pressOk();
                break;
            case R.id.text_key_k:
                remoteController.volumeDown();
                break;
            case R.id.text_key_l:
                remoteController.volumeUp();
                break;
            case R.id.layout_key_i:
                remoteController.pressPower();
                break;
            case R.id.layout_key_h:
                remoteController.pressReturn();
                break;
            case R.id.text_key_p:
                remoteController.channelUp();
                break;
            case R.id.text_key_q:
                remoteController.channelDown();
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Builds a fresh dialog on every call and keeps only the newest in loadingDialog, which the
     * tick message and onDestroy both read. The dialog's confirm button asks remoteController to
     * cancel.
     */
    private void showLoadingDialog() {
        loadingDialog = new CountdownDialog(this, getString(R.string.loading_pallet));
        loadingDialog.show();
        loadingDialog.setHint(getString(R.string.loading_pallet));
        loadingDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteController.cancel();
            }
        });
        // Starts the one-second tick chain that handler continues under the same message code.
        handler.sendEmptyMessageDelayed(73728, 1000L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is styled before setContentView inflates the layout.
        ImmersionBar.with(this)
                .statusBarColor(R.color.gray_303030)
                .statusBarAlpha(0.3f)
                .barAlpha(0.3f)
                .statusBarDarkFont(true)
                .autoDarkModeEnable(true)
                .autoStatusBarDarkModeEnable(true, 0.2f)
                .fitsSystemWindows(true)
                .statusBarColorTransform(R.color.gray_303030)
                .init();
        logScreenConfig();
        setContentView(R.layout.activity_remote_control_v2);
        findViews();
        bindClickListeners();
        // onClick's key cases dereference remoteController, so it has to be assigned before the
        // first click is handled.
        Vibrator systemService = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
        remoteController = new RemoteController(this, systemService);
        // Applies bar visibility once from the current AppConfig values; message 4219 re-runs the
        // same check later.
        showOrHint2();
        // From here until onDestroy unregisters it, handler receives the dispatcher's messages for
        // this screen.
        MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps dispatcher messages away from a finished screen. Removing 73728 ends
        // the countdown chain, and dismissing a showing dialog keeps it from outliving the
        // activity.
        MessageDispatcher.getInstance().unregister(handler);
        handler.removeMessages(73728);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void logScreenConfig() {
        Configuration configuration = getResources().getConfiguration();
        int swDp = configuration.smallestScreenWidthDp;
        int wDp = configuration.screenWidthDp;
        int hDp = configuration.screenHeightDp;
        Log.d("RESOURCE_DEBUG", "SW: " + swDp + "dp | W: " + wDp + "dp | H: " + hDp + "dp");
    }

    /**
     * Keeps only the size bits of screenLayout, so LARGE and XLARGE return true. For example, a
     * NORMAL screen gives 2, which is below LARGE's 3, so the result is false.
     */
    public boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * layoutPowerOff is always made INVISIBLE so it keeps its space in the layout. Any other bar
     * is removed with GONE on large screens and made INVISIBLE elsewhere.
     */
    private void refreshLayoutVisibility(RelativeLayout layout) {
        if (layout != null && layout == layoutPowerOff) {
            layout.setVisibility(View.INVISIBLE);
            return;
        }
        if (isLargeScreen(this)) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the global AppConfig flags to pick each bar's visibility. When receiverAtv is not 1,
     * both bars are hidden through refreshLayoutVisibility.
     */
    private void showOrHint2() {
        Logger.info(logTag, "initData() GlobalData.receiver_atv = " + AppConfig.receiverAtv);
        if (AppConfig.receiverAtv == 1) {
            Logger.info(logTag, "showOrHint() GlobalData.powerOff = " + AppConfig.powerOff);
            if (AppConfig.powerOff == 1) {
                this.layoutPowerOff.setVisibility(View.VISIBLE);
            } else {
                refreshLayoutVisibility(layoutPowerOff);
            }
            // The hint bar shows only when the selected IP has device info and its protocol config
            // yields 1 for argument 16. A missing device leaves protocolFlag at 0, and the bar is
            // then GONE.
            DeviceInfo deviceInfo = AppConfig.getDeviceInfo(AppConfig.currentSelectedIp);
            int protocolFlag = 0;
            if (deviceInfo != null) {
                protocolFlag = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 16);
            }
            if (deviceInfo != null && protocolFlag == 1)
                this.layoutHintBar.setVisibility(View.VISIBLE);
            else
                this.layoutHintBar.setVisibility(View.GONE);
        } else {
            refreshLayoutVisibility(layoutPowerOff);
            refreshLayoutVisibility(layoutHintBar);
        }
    }
}
