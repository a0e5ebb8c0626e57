/*
 * Shows the screen for a device that is already connected: a mirror button with pause and exit
 * controls, two grids of functions built from the device's config bytes, and a floating remote
 * image. Taps pass through time throttles, AppConfig.checkMirrorAuth and EasyPermissions requests
 * before they open another activity or start mirroring through RemoteControl. Starting mirroring
 * runs in order: the overlay check (request 1004), the screen-capture request (1003), then
 * startProjection with its audio request (1005). Messages from MessageDispatcher reach
 * messageHandler once onResume has registered it and until releaseResources unregisters it. They
 * update the mirror controls, rebuild the grids or finish the screen on disconnect. Device name,
 * IP and other shared values live in static AppState and AppConfig fields.
 */
package com.quatetor.mobile.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.Observer;

import app.bus.LiveDataBus;
import app.bus.RemoteControl;
import app.nfc.NfcCallback;
import app.nfc.NfcTagHelper;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.adapter.MainFunctionAdapter;
import com.quatetor.mobile.bean.FuncMode;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.component.RemoteImageView;
import com.quatetor.mobile.dialog.HintDialog;
import com.quatetor.mobile.service.MarkService;
import com.quatetor.mobile.service.SmallBallService;
import com.quatetor.mobile.transfer.ConnectionManager;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.util.IrTransmitter;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.ConfirmWaiter;
import com.torsavel.mobile.common.PlayLevelState;
import com.torsavel.mobile.common.StatusHolder;
import com.torsavel.mobile.utils.Logger;
import com.torsavel.mobile.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as the click listener of both function grids through onFunctionClick, and as the NFC
 * callback whose onWifiInfo and onError are fed by nfcHelper in onNewIntent.
 */
public class ConnectedActivity extends BaseActivity implements MainFunctionAdapter.FunctionClickListener, NfcCallback {

    private static final String TAG = ConnectedActivity.class.getSimpleName();

    /**
     * View references filled in initViews; every method below that touches them assumes onCreate
     * has already run setContentView and initViews.
     */
    private ImageView disconnectButton;
    private TextView deviceNameText;
    private TextView deviceIpText;

    private RelativeLayout mirrorLayout;
    private RelativeLayout rootLayout;
    private RemoteImageView remoteImageView;
    private TextView titleText;

    /**
     * Loaded lazily the first time updateMirrorStatus needs them, then reused for every later
     * fade.
     */
    private Animation alphaInAnimation;
    private Animation alphaOutAnimation;
    /**
     * mirroringLayout (text, pause and exit buttons) and mirrorLayout (the start button) are never
     * both shown after updateMirrorStatus runs: statuses 1 and 2 show the first, status 0 the
     * second.
     */
    private RelativeLayout mirroringLayout;
    private TextView mirroringText;
    private ImageView pauseButton;
    private ImageView exitMirrorButton;

    /**
     * Each grid gets its own adapter over its own list; both adapters report clicks to this
     * activity.
     */
    GridView basicFunctionGrid;
    private MainFunctionAdapter basicFunctionAdapter;
    GridView extraFunctionGrid;
    private MainFunctionAdapter extraFunctionAdapter;

    /**
     * Kept so a new dialog can dismiss the one still open before replacing it, leaving at most one
     * of each kind.
     */
    HintDialog disconnectDialog;
    HintDialog exitDialog;


    /**
     * Written from the default display's DisplayMetrics in onCreate and again in
     * onConfigurationChanged.
     */
    private int screenWidth;
    private int screenHeight;
    HintDialog netSwitchDialog;
    /**
     * Obtained from the system just before each screen-capture request, in startMirror2 and in the
     * delayed overlay re-check.
     */
    private MediaProjectionManager projectionManager;
    /**
     * Set in onCreate to true only when a gyroscope sensor exists; refreshFunctions offers the
     * speech function only while it is true.
     */
    private boolean sensorAvailable = true;

    private float touchStartX;
    private float touchStartY;

    /**
     * Set by the first back press and cleared by handler 3000 ms later; a second press while it is
     * still true ends the whole process.
     */
    private boolean exitPending;
    /**
     * Protocol flag 10 read at the end of refreshFunctions, passed unchanged as the
     * "remoteKeyboard" extra whenever RemoteControlActivity is opened.
     */
    private int remoteKeyboard;
    /**
     * Message 8192 polls RemoteControl once a second for the device name, until one is found. A
     * name already present in AppState.deviceName stops the polling at once. onStop removes any
     * pending poll.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 8192) {
                if (!TextUtils.isEmpty(AppState.deviceName)) {
                    return;
                }
                // Asks RemoteControl for the name of the device at AppState.deviceIp and stores
                // the answer in the shared static field, so other screens see it too.
                AppState.deviceName = RemoteControl.getInstance().getDevName2(AppState.deviceIp);
                if (TextUtils.isEmpty(AppState.deviceName)) {
                    deviceNameText.setText(AppState.deviceName);
                    sendEmptyMessageDelayed(8192, 1000);
                } else {
                    deviceNameText.setText(AppState.deviceName);
                }
            }
        }
    };
    /**
     * Taken from the "isConnectByNFC" extra. When true, initViews clicks the mirror button 500 ms
     * after start and requestIgnoreBatteryOptimization does nothing; startMirror2 resets it to
     * false.
     */
    private boolean connectByNfc = false;
    /**
     * Read from the "deviceInfo" extra; initViews and refreshFunctions look up their own
     * DeviceInfo from AppConfig in locals of the same name.
     */
    private DeviceInfo deviceInfo = null;
    /**
     * Page type kept across the storage-permission round trip: openFunction stores it, and
     * openFunctionPage reads it either at once or after request 1002 is granted. Values: 0 photos,
     * 1 video and audio, 2 documents, 3 snapshot, 4 mirror control, 5 file transfer.
     */
    private int functionType = 1;
    /**
     * Result of AppConfig.checkFloatPermission; 0 lets mirroring go on to the screen-capture
     * request, anything else sends the user to overlay settings.
     */
    private int permissionStatus = 0;
    /**
     * Flipped by the pause button; reset by updateMirrorStatus for statuses 0 and 1 and by
     * messages 4118 and 4206. onResume reads it to pick status 2 over status 1.
     */
    private boolean mirrorPaused = false;
    /**
     * Given to the adapters in initFunctionLists; refreshFunctions clears and refills them in
     * place before calling notifyDataSetChanged.
     */
    private List<FuncMode> basicFunctions = new ArrayList<>();
    private List<FuncMode> extraFunctions = new ArrayList<>();
    /**
     * Click throttle stamps. lastMirrorTime uses SystemClock.uptimeMillis, the rest
     * System.currentTimeMillis. lastClickTime is shared by the disconnect, mirror, pause and exit
     * buttons, so a tap on one blocks the others for the window. Media, document and file transfer
     * share lastMediaTime, and photo shares lastPhotoTime with snapshot.
     */
    private long lastMirrorTime = 0, lastClickTime = 0, lastPhotoTime = 0, lastMediaTime = 0,
            lastDocTime = 0, lastServerScreenTime = 0;
    private final int requestTimeout = 3000 ;
    /**
     * Protocol flag 11 as last read by updateRemoteImage; 1 keeps the floating remote image
     * hidden.
     */
    private int remoteViewFlag = 0;

    /**
     * A missing intent leaves connectByNfc false and deviceInfo null.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        connectByNfc = intent.getBooleanExtra("isConnectByNFC", false);
        deviceInfo = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
    }

    /**
     * Must run after setContentView because it looks up views by id. It also creates the adapters,
     * which refreshFunctions needs, so onCreate calls it first.
     */
    private void initViews() {
        disconnectButton = findViewById(R.id.iv_disconnect);
        rootLayout = findViewById(R.id.connected_layout_root);
        mirrorLayout = findViewById(R.id.mirror_layout);
        mirroringLayout = findViewById(R.id.mirroring_layout);
        deviceNameText = findViewById(R.id.connected_dev_name_text);
        deviceIpText = findViewById(R.id.connected_dev_ip_text);
        titleText = findViewById(R.id.title_bar_title_text_view);
        basicFunctionGrid = findViewById(R.id.basic_function_gridView);
        extraFunctionGrid = findViewById(R.id.extra_function_gridView);
        mirroringText = findViewById(R.id.tv_mirroring);
        pauseButton = findViewById(R.id.btn_pause_mirror);
        exitMirrorButton = findViewById(R.id.btn_exit_mirror);

        // Created in code and added to rootLayout after the inflated children, so it is drawn
        // above them. Whether its dialog is enabled depends on IrTransmitter.canTransmit, and
        // message 4265 checks this again later.
        remoteImageView = new RemoteImageView(this);
        remoteImageView.setDialogEnabled(IrTransmitter.canTransmit(this));
        rootLayout.addView(remoteImageView);
        mirroringLayout.setActivated(true);

        findViewById(R.id.image_wifi).setVisibility(View.GONE);
        findViewById(R.id.image_setting).setOnClickListener(clickListener);
        disconnectButton.setOnClickListener(clickListener);
        mirrorLayout.setOnClickListener(clickListener);

        pauseButton.setOnClickListener(clickListener);
        exitMirrorButton.setOnClickListener(clickListener);
        // Protocol flag 11 equal to 1 hides the remote image from the start; refreshFunctions
        // applies the same flag again through updateRemoteImage, which also checks
        // AppState.floatRemoteEnabled.
        DeviceInfo deviceInfo = AppConfig.getDeviceInfo(AppConfig.currentSelectedIp);
        if (deviceInfo != null) {
            int temp = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 11);
            if (temp == 1) {
                remoteImageView.setVisibility(View.GONE);
            }
        }


        deviceNameText.setText(AppState.deviceName);
        deviceIpText.setText(AppState.deviceIp);
        // Starts the name polling one second after the labels are filled; the handler stops at
        // once if a name is already known.
        handler.sendEmptyMessageDelayed(8192, 1000);

        initFunctionLists();
        // For an NFC-started connection, the mirror button is clicked 500 ms later, so the
        // automatic start passes through the same throttle, device check and auth check as a real
        // tap. lastClickTime starts at 0, so the first throttle test always passes.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectByNfc) {
                    mirrorLayout.performClick();
                }
            }
        }, 500);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.iv_disconnect:
                    // The disconnect button uses a 1000 ms window, the other buttons 1500 ms, all
                    // measured from the shared lastClickTime. Example: disconnect tapped at 10000
                    // ms, mirror tapped at 11200 ms: 1200 < 1500, so the mirror tap only shows the
                    // toast.
                    if (System.currentTimeMillis() - lastClickTime < 1000) {
                        showToastResource(R.string.click_too_fast);
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    // Status 1 (mirroring) first asks for confirmation through
                    // showDisconnectDialog; any other status disconnects at once.
                    if (1 == RemoteControl.getInstance().getMirrorStatus2()) {
                        showDisconnectDialog();
                    } else {
                        disconnect();
                    }
                    break;
                case R.id.mirror_layout:
                    if (System.currentTimeMillis() - lastClickTime < 1500) {
                        showToastResource(R.string.click_too_fast);
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    if (!RemoteControl.getInstance().isDeviceExisted2(AppState.deviceIp)) {
                        showMessageResource(R.string.dev_not_exist);
                        return;
                    } else {
                        // Status 1 stops mirroring. Status 0 starts it only when
                        // checkMirrorAuth(1) returns 0. Any other status, such as paused, does
                        // nothing here.
                        int status = RemoteControl.getInstance().getMirrorStatus2();
                        Log.e(TAG, TAG + " mirror_layout onClick() to startMirror or stopMirror, mirror_status = " + status);
                        if (1 == status) {
                            stopMirror();
                        } else if (status == 0 && AppConfig.checkMirrorAuth(1) == 0) {
                            startMirror2("mirror_layout");
                        }
                    }
                    break;
                case R.id.btn_pause_mirror:
                    if (System.currentTimeMillis() - lastClickTime < 1500) {
                        showToastResource(R.string.click_too_fast);
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    // Paused shows status 2 and calls setVideoRecordEnabled(true) after 500 ms;
                    // resumed shows status 1 and calls setVideoRecordEnabled(false) after 100 ms.
                    // The runnable reads mirrorPaused when it runs, and the 1500 ms throttle keeps
                    // a second toggle from landing inside either delay.
                    mirrorPaused = !mirrorPaused;
                    int status = 1;
                    status = mirrorPaused ? 2 : 1;
                    updateMirrorStatus(status);
                    int delay = 100;
                    delay = mirrorPaused ? 500 : 100;
                    pauseButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RemoteControl.getInstance().setVideoRecordEnabled(mirrorPaused);
                        }
                    },delay);
                    Log.e(TAG, TAG + " btn_pause_mirror onClick() 2222 isMirrorPaused = " + mirrorPaused);
                    break;
                case R.id.btn_exit_mirror:
                    if (System.currentTimeMillis() - lastClickTime < 1500) {
                        showToastResource(R.string.click_too_fast);
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    // stopMirror leaves the controls as they are; messageHandler resets them with
                    // updateMirrorStatus(0) on message 4206, and onResume does it from the current
                    // status.
                    stopMirror();
                    break;
                case R.id.image_setting:
                    startActivity(new Intent(ConnectedActivity.this, SettingsActivity.class));
                    break;
            }
        }
    };
    /**
     * Initialized again on each NFC intent in onNewIntent, which also sets this activity as its
     * callback.
     */
    private NfcTagHelper nfcHelper = new NfcTagHelper();

    /**
     * Turns a selected grid entry into an action. File-based pages go through openFunction with
     * the page types stored in functionType. Server screen and remote need checkMirrorAuth to
     * return 0, the microphone needs the record-audio permission, and speech and backend setting
     * open their activities directly. A function with no branch here does nothing.
     */
    private void onFunctionSelected(FuncMode functionMode) {
        if (functionMode.function == FuncMode.FunctionEnum.photo) {
            long time = System.currentTimeMillis();
            // Each throttle compares against the stamp of its group and refreshes it only when the
            // tap is accepted. Example: photo at 5000 ms, then snapshot at 5600 ms: 600 < 1000, so
            // the snapshot tap only shows a toast.
            if (time - lastPhotoTime < 1000) {
                AndroidUtils.showToast(ConnectedActivity.this, R.string.click_too_fast);
                return;
            }
            lastPhotoTime = time;
            openFunction(0);
        } else if (functionMode.function == FuncMode.FunctionEnum.media) {
            long time = System.currentTimeMillis();
            if (time - lastMediaTime < 1000) {
                AndroidUtils.showToast(ConnectedActivity.this, R.string.click_too_fast);
                return;
            }
            lastMediaTime = time;
            openFunction(1);
        } else if (functionMode.function == FuncMode.FunctionEnum.document) {
            long time = System.currentTimeMillis();
            if (time - lastMediaTime < 1000) {
                AndroidUtils.showToast(ConnectedActivity.this, R.string.click_too_fast);
                return;
            }
            lastMediaTime = time;
            openFunction(2);
        } else if (functionMode.function == FuncMode.FunctionEnum.file_transfer) {
            long time = System.currentTimeMillis();
            if (time - lastMediaTime < 1000) {
                AndroidUtils.showToast(ConnectedActivity.this, R.string.click_too_fast);
                return;
            }
            lastMediaTime = time;
            openFunction(5);
        } else if (functionMode.function == FuncMode.FunctionEnum.server_screen) {
            long time = System.currentTimeMillis();
            if (time - lastServerScreenTime < 1000) {
                AndroidUtils.showToast(ConnectedActivity.this, R.string.click_too_fast);
                return;
            }
            lastServerScreenTime = time;
            // A checkAuth result of 0 lets the function open. The numbers passed here (1, 8, 10)
            // are the same values onExtraDialogCommand matches in AppConfig.pendingAction.
            int result = AppConfig.checkMirrorAuth(8);
            if (result == 0) {
                openFunction(4);
            }
        } else if (functionMode.function == FuncMode.FunctionEnum.remote) {
            // Remote has no throttle of its own; only the 1500 ms window in onFunctionClick
            // applies.
            int result = AppConfig.checkMirrorAuth(10);
            if (result == 0) {
                startActivity(new Intent(ConnectedActivity.this, RemoteControlActivity.class).putExtra("remoteKeyboard", remoteKeyboard));
            }
        } else if (functionMode.function == FuncMode.FunctionEnum.microphone) {
            startCameraWithPermission();
        } else if (functionMode.function == FuncMode.FunctionEnum.speech) {
            startActivity(new Intent(ConnectedActivity.this, SpeechToolActivity.class));
        } else if (functionMode.function == FuncMode.FunctionEnum.snapshot) {
            long time = System.currentTimeMillis();
            if (time - lastPhotoTime < 1000) {
                AndroidUtils.showToast(ConnectedActivity.this, R.string.click_too_fast);
                return;
            }
            lastPhotoTime = time;
            openFunction(3);
        } else if (functionMode.function == FuncMode.FunctionEnum.backend_setting) {
            startActivity(new Intent(ConnectedActivity.this, BackendSettingActivity.class));
        }
    }

    /**
     * Rebuilds both grids from the current device's config. The protocolConfig flags read through
     * AppConfig.getProtocolFlag switch functions off when equal to 1. The receiverConfig bits read
     * with getBit switch them on when equal to 1. Example: receiverConfig 25 (binary 00011001)
     * sets bits 0, 3 and 4, so server screen (if protocolBit1 is not 1), remote (if remoteOffBit
     * is not 1) and snapshot are added. Auth bit 5 is 0, so the ball state is reset. Returns
     * without change until initViews has created both adapters.
     */
    private void refreshFunctions() {
            DeviceInfo deviceInfo = AppConfig.getDeviceInfo(AppConfig.currentSelectedIp);
            if (deviceInfo == null || basicFunctionAdapter == null || extraFunctionAdapter == null) {
                return;
            }

            // Stored in the static PlayLevelState so the server-screen check below, and other code
            // reading PlayLevelState, see the same value.
            PlayLevelState.protocolBit1 = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 1);

            byte speechOffBit = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 2);
            byte remoteOffBit = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 3);
            byte mediaOffBit = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 4);
            AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 5);
            byte photoOffBit = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 6);
            AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 7);
            // When flag 8 is 1, backend setting becomes the first basic entry and the remote image
            // is hidden, overriding what updateRemoteImage set just before.
            byte backendBit = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 8);
            byte fileTransferBit = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 9);
            //规则：1代表可以使用,0代表不可以
            byte locationConfig = deviceInfo.receiverConfig;
            byte serverScreenBit = getBit(locationConfig, 0);
            byte documentBit = getBit(locationConfig, 1);
            byte microphoneBit = getBit(locationConfig, 2);
            byte snapshotBit = getBit(locationConfig, 3);
            byte remoteBit = getBit(locationConfig, 4);
            byte authBit = getBit(locationConfig, 5);
            byte levelBit = getBit(locationConfig, 6);
            byte speechBit = getBit(locationConfig, 7);

            // Both lists start empty on each call, so only functions allowed by the bits below
            // appear. Unlike initFunctionLists, document appears here only when receiverConfig bit
            // 1 is set.
            basicFunctions.clear();
            extraFunctions.clear();

//                         BASIC FUNC
            updateRemoteImage(deviceInfo);
            if(backendBit == 1){
                FuncMode.FunctionEnum function = FuncMode.FunctionEnum.backend_setting;
                basicFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_backend_setting).toString(), R.mipmap.icon_func_backend_setting));
                remoteImageView.setVisibility(View.GONE);
            }
            if (photoOffBit != 1) {
                {
                    FuncMode.FunctionEnum function = FuncMode.FunctionEnum.photo;
                    basicFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_image).toString(), R.mipmap.icon_func_photo));
                }
            }
            if (mediaOffBit != 1) {
                {
                    FuncMode.FunctionEnum function = FuncMode.FunctionEnum.media;
                    basicFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_media).toString(), R.mipmap.icon_func_video));
                }
            }
            if (documentBit == 1) {
                {
                    FuncMode.FunctionEnum function = FuncMode.FunctionEnum.document;
                    basicFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_document).toString(), R.mipmap.icon_func_document));
                }
            }


//            小球等级
            if(levelBit != PlayLevelState.playLevel ){
                PlayLevelState.playLevel = levelBit;
            }

//            以下是 AUtH 认证权限那一块
            if(authBit == 0){
             // The same steps as releaseResources: under ActivityTracker.stateLock, set the small
             // ball state to 0 when the service exists and clear channelState.
             ActivityTracker.stateLock.lock();
                 if ( ClientApp.getInstance().smallBallService != null)
                 {
                     ClientApp.getInstance().smallBallService.setBallState(0);
                 }
                 ActivityTracker.channelState = 0;
             ActivityTracker.stateLock.unlock();
            }

            if (1 != PlayLevelState.protocolBit1) {
                // Server screen needs protocolBit1 not equal to 1, and then either its own bit or
                // both level 1 and auth 1. Remote below follows the same pattern with remoteOffBit
                // and remoteBit.
                if(serverScreenBit == 1 || (1 == PlayLevelState.getPlayLevel() && 1 ==  authBit  )){
                        {
                            FuncMode.FunctionEnum function = FuncMode.FunctionEnum.server_screen;
                            extraFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.play_auth_mirrorcontrol).toString(), R.mipmap.icon_func_mirror_control));
                        }
                }
            }
            if (1 != remoteOffBit) {
                if(remoteBit == 1 || (1 == PlayLevelState.getPlayLevel() && 1 ==  authBit  )){
                        {
                            FuncMode.FunctionEnum function = FuncMode.FunctionEnum.remote;
                            extraFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_remote).toString(), R.mipmap.icon_func_remote));
                        }
                }
            }
            if (1 != speechOffBit && sensorAvailable) {
                // Speech is stricter than server screen and remote: flag 2 must not be 1, a
                // gyroscope must exist, and its bit, level 1 and auth 1 must all hold together.
                if(speechBit == 1 && 1 == PlayLevelState.getPlayLevel() && 1 ==  authBit){
                        {
                            FuncMode.FunctionEnum function = FuncMode.FunctionEnum.speech;
                            extraFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_speech).toString(), R.mipmap.icon_func_speech));
                        }
                }
            }

            // Snapshot, microphone and file transfer depend only on their own bit.
            if(snapshotBit == 1){
                FuncMode.FunctionEnum function = FuncMode.FunctionEnum.snapshot;
                extraFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.zk_wireless_snapshot).toString(), R.mipmap.icon_func_snapshot));

            }
            if(microphoneBit == 1){
                {
                    FuncMode.FunctionEnum function = FuncMode.FunctionEnum.microphone;
                    extraFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.zk_wireless_speak).toString(), R.mipmap.icon_func_micronphone));
                }
            }


            if (fileTransferBit == 1) {
                FuncMode.FunctionEnum function = FuncMode.FunctionEnum.file_transfer;
                extraFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_file_transfer).toString(), R.mipmap.icon_func_file_transfer));
            }

            // Both grids redraw from the refilled lists; without these calls they would keep
            // showing the old entries.
            basicFunctionAdapter.notifyDataSetChanged();
            extraFunctionAdapter.notifyDataSetChanged();

            remoteKeyboard = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 10);


    }


    /**
     * @param mirror_status 0：no mirror, 1:mirroring, 2:mirror is paused；一共是这三种状态
     */
    private void updateMirrorStatus(int mirror_status) {
        // Any value other than 0, 1 or 2 only writes the log line and changes nothing.
        Log.e(TAG, "refreshMirrorStatus mirror_status = " + mirror_status + ", mirror_layout.isShown() = " + mirrorLayout.isShown());
        if (mirror_status == 0) {
            // to set button and text as "start mirror" status
            if (alphaOutAnimation == null) {
                alphaOutAnimation = AnimationUtils.loadAnimation(ConnectedActivity.this, R.anim.alpha_out);
            }
            // The fade-out plays only when the mirroring panel is on screen, and the fade-in below
            // only when it is not. A repeated call with the same status, as from each onResume,
            // leaves the panel as it is without replaying the animation.
            if (mirroringLayout.isShown()) {
                mirroringLayout.startAnimation(alphaOutAnimation);
            }
            mirroringLayout.setVisibility(View.GONE);
            mirrorLayout.setVisibility(View.VISIBLE);
            mirrorPaused = false;
        } else if (mirror_status == 1) {
            // to set button and text as "mirroring or stop mirror" status
            if (alphaInAnimation == null) {
                alphaInAnimation = AnimationUtils.loadAnimation(ConnectedActivity.this, R.anim.alpha_in);
            }

            if (!mirroringLayout.isShown()) {
                mirroringLayout.startAnimation(alphaInAnimation);
            }
            mirroringText.setText(ConnectedActivity.this.getText(R.string.device_playing) + "...");
            mirroringLayout.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the start button's space in the layout, so the
            // surrounding views do not move while mirroring.
            mirrorLayout.setVisibility(View.INVISIBLE);
            pauseButton.setImageResource(R.mipmap.icon_func_mirror_to_pause);
            mirrorPaused = false;
        } else if (mirror_status == 2) {
            // to set button and text as "mirror paused" status
            mirroringText.setText(ConnectedActivity.this.getText(R.string.video_status_paused));
            mirrorLayout.setVisibility(View.INVISIBLE);
            mirroringLayout.setVisibility(View.VISIBLE);
            pauseButton.setImageResource(R.mipmap.icon_func_mirror_to_resume);
            mirrorPaused = true;
        }
    }

    /**
     * Without the record-audio permission this asks for it with request 1006; onPermissionsGranted
     * then opens CameraActivity.
     */
    private void startCameraWithPermission() {
        if (EasyPermissions.hasPermissions(this, Permissions.RECORD_AUDIO_PERMISSIONS)) {
            startActivity(new Intent(ConnectedActivity.this, CameraActivity.class));
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.open_audio_permission_first),
                    1006, Permissions.RECORD_AUDIO_PERMISSIONS);
        }
    }

    /**
     * Fills the grids with defaults before any device config is applied: photo, media and
     * document, then snapshot and microphone. Each adapter is created only once. setListener
     * routes grid clicks to onFunctionClick, and the transparent selector removes the pressed
     * highlight.
     */
    private void initFunctionLists() {
        basicFunctions.clear();
        {
            FuncMode.FunctionEnum function = FuncMode.FunctionEnum.photo;
            basicFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_image).toString(), R.mipmap.icon_func_photo));
        }
        {
            FuncMode.FunctionEnum function = FuncMode.FunctionEnum.media;
            basicFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_media).toString(), R.mipmap.icon_func_video));
        }
        {
            FuncMode.FunctionEnum function = FuncMode.FunctionEnum.document;
            basicFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.function_document).toString(), R.mipmap.icon_func_document));
        }

        if (basicFunctionAdapter == null) {
            basicFunctionAdapter = new MainFunctionAdapter(ConnectedActivity.this, basicFunctions);
        }
        basicFunctionGrid.setAdapter(basicFunctionAdapter);
        basicFunctionAdapter.notifyDataSetChanged();
        basicFunctionAdapter.setListener(ConnectedActivity.this);
        basicFunctionGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        basicFunctionGrid.setLongClickable(false);

        extraFunctions.clear();

        {
            FuncMode.FunctionEnum function = FuncMode.FunctionEnum.snapshot;
        extraFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.zk_wireless_snapshot).toString(), R.mipmap.icon_func_snapshot));
        }
        {
            FuncMode.FunctionEnum function = FuncMode.FunctionEnum.microphone;
        extraFunctions.add(new FuncMode(function, ConnectedActivity.this.getText(R.string.zk_wireless_speak).toString(), R.mipmap.icon_func_micronphone));
        }

        if (extraFunctionAdapter == null) {
            extraFunctionAdapter = new MainFunctionAdapter(ConnectedActivity.this, extraFunctions);
        }
        extraFunctionGrid.setAdapter(extraFunctionAdapter);
        extraFunctionAdapter.notifyDataSetChanged();
        extraFunctionAdapter.setListener(ConnectedActivity.this);
        extraFunctionGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        extraFunctionGrid.setLongClickable(false);
    }

    @Override
    protected void onExtraDialogCommand() {
        int action = AppConfig.pendingAction;
        if (action == 1) {
            startMirror2("mirror_layout");
        } else if (action == 6) {
            startCameraWithPermission();
        } else if (action == 8) {
            openFunction(4);
        } else if (action == 10) {
            startActivity(new Intent(ConnectedActivity.this, RemoteControlActivity.class).putExtra("remoteKeyboard", remoteKeyboard));
        }
    }

    /**
     * On Android 10 and later, mirroring waits for the audio permission (request 1005).
     * onPermissionsGranted or onPermissionsDenied continues with startMirrorPlay2 after the
     * user answers.
     */
    private void startProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!EasyPermissions.hasPermissions(this, Permissions.RECORD_AUDIO_PERMISSIONS)) {
                EasyPermissions.requestPermissions(this, getString(R.string.open_audio_permission_first),
                        1005, Permissions.RECORD_AUDIO_PERMISSIONS);
                return;
            }
        }
        Logger.warn(TAG, "onActivityResult() PROJECTION permission is ok, to call readyToSendMirrorPlay()");
        // Reached either right after the screen-capture result is stored in onActivityResult, or,
        // when RemoteControl reports it is already recording, straight from startMirror2.
        RemoteControl.getInstance().startMirrorPlay2();
    }

    /**
     * Visible only when flag 11 is not 1 and AppState.floatRemoteEnabled is not 0. Example: flag 0
     * and floatRemoteEnabled 1 make it visible; flag 1 or floatRemoteEnabled 0 hides it.
     */
    private void updateRemoteImage(DeviceInfo deviceInfo) {
        remoteViewFlag = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 11);
        if (remoteViewFlag != 1 && AppState.floatRemoteEnabled != 0) {
            remoteImageView.setVisibility(View.VISIBLE);
        } else {
            remoteImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the system overlay-permission screen for this package; the user's return arrives in
     * onActivityResult as request 1004, where the permission is checked again.
     */
    public void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 1004);
    }

    /**
     * Android 13 and later asks for the media permissions, older versions for storage. Either way
     * the page in functionType opens at once when granted, or after request 1002 succeeds in
     * onPermissionsGranted.
     */
    public void requestStoragePermissionAndOpen() {
        String[] storagePermissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePermissions = Permissions.MEDIA_PERMISSIONS;
        } else {
            storagePermissions = Permissions.STORAGE_PERMISSIONS;
        }
        if (EasyPermissions.hasPermissions(this, storagePermissions)) {
            openFunctionPage(functionType);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.no_sdcard_permission),
                    1002, storagePermissions);
        }
    }

    private void openFunctionPage(int type) {
        // Active mirroring (status 1) is stopped before any page opens, even for a type with no
        // branch below.
        int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
        if (1 == mirrorStatus) {
            RemoteControl.getInstance().stopTffMirror2();
        }
        if (type == 2) {
            // Documents open DocListForAndroidRActivity from Android 11 on and DocListActivity
            // below it. Type 1 passes position 0 and the current device name and IP as extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startActivity(new Intent(ConnectedActivity.this, DocListForAndroidRActivity.class));
            } else {
                startActivity(new Intent(ConnectedActivity.this, DocListActivity.class));
            }
        } else if (type == 5) {
            startActivity(new Intent(ConnectedActivity.this, FileTransferAndroidRActivity.class));
        } else if (type == 4) {
            startActivity(new Intent(ConnectedActivity.this, MirrorControlActivity.class));
        } else if (type == 3) {
            startActivity(new Intent(ConnectedActivity.this, SnapshotPagerActivity.class));
        } else if (type == 0) {
            startActivity(new Intent(ConnectedActivity.this, PhotosListActivity.class));
        } else if (type == 1) {
            Intent intent = new Intent(ConnectedActivity.this, VideoAudioBrowserActivity.class);
            intent.putExtra("position", 0);
            intent.putExtra("dev_name", AppState.deviceName);
            intent.putExtra("dev_ip", AppState.deviceIp);
            startActivity(intent);
        }
    }

    /**
     * True only when an active network exists and its type is Wi-Fi; no active network gives
     * false.
     */
    protected boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
            return true;
        }
        return false;
    }



    /**
     * Starts mirroring in steps: a 1500 ms uptime throttle, stopping other media when the status
     * is above 1, the overlay check, then either startProjection or the screen-capture request
     * 1003. The throttle includes the boundary and shares lastMirrorTime with onFunctionClick.
     * Example: a grid tap at uptime 3600 and mirror start at 5000 gives 1400 ≤ 1500, so only a
     * toast shows.
     */
    private void startMirror2(String where) {
        Log.e(TAG, "startMirror() who=" + where);
        long curMirrorTime = SystemClock.uptimeMillis();
        int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
        connectByNfc = false;
        if (curMirrorTime - lastMirrorTime <= 1500) {
            AndroidUtils.showToast(this, R.string.click_too_fast);
            return;
        } else {
            lastMirrorTime = curMirrorTime;
        }
        if (mirrorStatus > 1) {
            Log.e("play-stop", "startMirror() before call stopMedia()");
            RemoteControl.getInstance().stopMedia2();
            Log.e("play-stop", "startMirror() after call stopMedia()");
        }
        permissionStatus = AppConfig.checkFloatPermission();
        if (permissionStatus == 0) {
            // When RemoteControl reports it is already recording, the stored projection is reused
            // and the capture prompt is skipped.
            if (RemoteControl.getInstance().isScreenRecording()) {
                startProjection();
            } else {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent intent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(intent, 1003);
            }
            // Publishes 1 on the "CanDrawOverlays" LiveData channel once the overlay check has
            // passed; setValue runs here on the main thread, as LiveData requires.
            LiveDataBus.getInstance().getChannel("CanDrawOverlays", Integer.class).setValue(1);
        } else {
            requestOverlayPermission();
        }
    }

    /**
     * Ends mirroring in order: recording off, mirror stopped, media projection stopped, then a 50
     * ms pause on the calling thread before the mark service buttons are set to 0x08. It clears
     * mirrorPaused but leaves the on-screen controls to updateMirrorStatus.
     */
    private void stopMirror() {
        mirrorPaused = false;
        RemoteControl.getInstance().setVideoRecordEnabled(false);
        RemoteControl.getInstance().stopTffMirror2();
        RemoteControl.getInstance().stopMediaProjection2();
        SystemClock.sleep(50);

        if (ClientApp.getInstance().markService!= null){
            ClientApp.getInstance().markService.setButtonsVisibility(0x08);
        }
    }

    /**
     * 从本页面或连接中返回主页面时断开设备
     */
    private void disconnect() {
        // Status 1 stops mirroring and resets the controls; any other nonzero status stops media
        // playback instead.
        int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
        if (1 == mirrorStatus) {
            stopMirror();
            updateMirrorStatus(0);
        } else if (mirrorStatus != 0) {
            RemoteControl.getInstance().stopMedia2();
        }
        // exitApp receives the IP before deviceIp and deviceName are cleared; clearing them first
        // would pass null.
        AppState.exitApp(AppState.deviceIp);
        AppState.deviceIp = null;
        AppState.deviceName = null;
        showToastText(ConnectedActivity.this.getString(R.string.device_disconnected));
        // Pending outgoing data is dropped before finish, so nothing queued for this device is
        // sent after the disconnect.
        ConnectionManager.getInstance().clearAllSendData();
        finish();
    }

    /**
     * Replaces any open disconnect dialog with a new one. Only the confirm button acts, by calling
     * disconnect; the cancel listener does nothing.
     */
    private void showDisconnectDialog() {
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
        disconnectDialog = new HintDialog(ConnectedActivity.this, ConnectedActivity.this.getString(R.string.confirm_to_disconnect));
        disconnectDialog.show();
        disconnectDialog.setHintText(ConnectedActivity.this.getString(R.string.confirm_to_disconnect));
        disconnectDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        disconnectDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
            }
        });
    }

    /**
     * Asked before leaving active mirroring for a function. Confirm stops mirroring and then runs
     * onFunctionSelected directly, so the 1500 ms check in onFunctionClick is not repeated.
     */
    private void showExitMirrorDialog(final FuncMode functionMode) {
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        exitDialog = new HintDialog(ConnectedActivity.this, ConnectedActivity.this.getString(R.string.exit_screencast_msg));
        exitDialog.show();
        exitDialog.setHintText(ConnectedActivity.this.getString(R.string.exit_screencast_msg));
        exitDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        exitDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMirror();
                onFunctionSelected(functionMode);
            }
        });
    }

    /**
     * Only one switch dialog exists at a time. On confirm, the SSID and password are stored in
     * AppState.pendingWifiSsid and AppState.pendingWifiPassword. The disconnect button is then clicked, so
     * its 1000 ms throttle and mirror check apply.
     */
    private void showNetSwitchDialog(final String ssid,final   String pwd) {
        if (netSwitchDialog != null) {
            netSwitchDialog.dismiss();
            netSwitchDialog = null;
        }
        netSwitchDialog = new HintDialog(ConnectedActivity.this, ConnectedActivity.this.getString(R.string.net_switch_msg));
        netSwitchDialog.show();
        netSwitchDialog.setHintText(ConnectedActivity.this.getString(R.string.net_switch_msg) + ssid);
        netSwitchDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        netSwitchDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.pendingWifiSwitch = true;
                AppState.pendingWifiSsid = ssid;
                AppState.pendingWifiPassword = pwd;
                disconnectButton.performClick();
            }
        });
    }

    /**
     * Checks with RemoteControl that the device at AppState.deviceIp still exists. If it does, the
     * type is stored in functionType before the permission step, which may finish later in
     * onPermissionsGranted.
     */
    private void openFunction(int type) {
        if (!RemoteControl.getInstance().isDeviceExisted2(AppState.deviceIp)) {
            showMessageResource(R.string.dev_not_exist);
        } else {
            functionType = type;
            requestStoragePermissionAndOpen();
        }
    }

    @Override
    public void onFunctionClick(FuncMode functionMode) {
        if (SystemClock.uptimeMillis() - lastMirrorTime <= 1500) {
            return;
        }
        lastMirrorTime = SystemClock.uptimeMillis();
        if (RemoteControl.getInstance().getMirrorStatus2() == 1) {
            showExitMirrorDialog(functionMode);
        } else {
            onFunctionSelected(functionMode);
        }
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 1002) {
            openFunctionPage(functionType);
        } else if (requestCode == 1001) {

        } else if (requestCode == 1005) {
            RemoteControl.getInstance().startMirrorPlay2();
        } else if (requestCode == 1006) {
            startActivity(new Intent(ConnectedActivity.this, CameraActivity.class));
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A refused audio permission (1005) still starts mirror playback. For other codes a
        // settings dialog appears only when some permission is permanently denied; otherwise the
        // refusal does nothing. Codes 1001 and 1006 use the same rationale text.
        if (requestCode == 1005) {
            RemoteControl.getInstance().startMirrorPlay2();
            return;
        }
        if (EasyPermissions.somePermissionPermanentlyDenied(ConnectedActivity.this, perms)) {
            if (requestCode == 1002) {
                new AppSettingsDialog.Builder(ConnectedActivity.this).setThemeResId(R.style.AlertDialogCustom).setTitle(getString(R.string.permission_need_setting)).setRationale(getString(R.string.no_sdcard_permission)).build().show();
            } else if (requestCode == 1001) {
                new AppSettingsDialog.Builder(ConnectedActivity.this).setThemeResId(R.style.AlertDialogCustom).setTitle(getString(R.string.permission_need_setting)).setRationale(getString(R.string.permission_deny_cause_wifi_err)).build().show();
            } else if (requestCode == 1006) {
                new AppSettingsDialog.Builder(ConnectedActivity.this).setThemeResId(R.style.AlertDialogCustom).setTitle(getString(R.string.permission_need_setting)).setRationale(getString(R.string.permission_deny_cause_wifi_err)).build().show();
            }
        }
    }

    @Override
    public void onWifiInfo(String ssid, String pwd) {
        String current =  MainActivity.getWifiSsid(this);
        Log.e(TAG, "NFCReadSuccess() ssid = " + ssid + ", currentSsid = " + current);
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        if (TextUtils.isEmpty(current) || current.equals("NULL") ||  (!current.equals("\"" +ssid+ "\"") &&  !current.equals(ssid) ) ) {
            int status = RemoteControl.getInstance().getMirrorStatus2();
            Log.e(TAG, TAG + " mirror_layout onClick() to startMirror or stopMirror, mirror_status = " + status);
            if (status == 0) {
                showNetSwitchDialog(ssid,pwd);
            }
        } else {
            int status = RemoteControl.getInstance().getMirrorStatus2();
            Log.e(TAG, TAG + " mirror_layout onClick() to startMirror or stopMirror, mirror_status = " + status);
            if (status == 0 && AppConfig.checkMirrorAuth(1) == 0) {
                startMirror2("mirror_layout");
            }
        }
    }

    @Override
    public void onError(int result) {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult() requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        // Only RESULT_OK stores the capture data and continues to startProjection; a cancelled
        // prompt leaves mirroring off and the controls unchanged.
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                RemoteControl.getInstance().setProjectionResultData2(data);
                startProjection();
            }
        } else if (1004 == requestCode) {
            // When the permission is already granted the re-check runs at once (delay 0);
            // otherwise after 500 ms. Still refused, it sends message 10001 through
            // MessageDispatcher instead of asking for screen capture. The Handler binds to the
            // looper of the current thread, here the main thread.
            permissionStatus = AppConfig.checkFloatPermission();
            Log.e(TAG, "before f_permission=" + permissionStatus);
            // query the overlay permission again after a short delay when it is not granted yet
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    permissionStatus = AppConfig.checkFloatPermission();
                    Log.e(TAG, "after f_permission=" + permissionStatus);
                    if (permissionStatus == 0) {
                        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        Intent captureIntent = projectionManager.createScreenCaptureIntent();
                        startActivityForResult(captureIntent, 1003);
                        LiveDataBus.getInstance().getChannel("CanDrawOverlays", Integer.class).setValue(1);
                    } else {
                        MessageDispatcher.getInstance().sendEmptyMessage(10001);
                    }
                }
            }, permissionStatus != 0 ? 500 : 0);
        }
    }

    @Override
    public void onBackPressed() {
        if (exitPending) {
            // The exit path turns recording off if mirroring, leaves the device, empties the
            // shared audio, video and pending message lists, finishes MainActivity, stops both
            // overlay services and the mobile service, then kills background processes and calls
            // System.exit(0). Nothing after System.exit runs.
            if (1 == RemoteControl.getInstance().getMirrorStatus2()) {
                RemoteControl.getInstance().setVideoRecordEnabled(false);
            }
            AppState.exitApp(AppState.deviceIp);
            AppState.audios.clear();
            AppState.videos.clear();
            AppState.pendingMessages.clear();

            if (AppState.mainActivity != null) {
                AppState.mainActivity.finish();
            }
            stopService(new Intent(ConnectedActivity.this, SmallBallService.class));
            stopService(new Intent(ConnectedActivity.this, MarkService.class));

            RemoteControl.getInstance().stopTffMobileService2(this);
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            am.killBackgroundProcesses(getPackageName());
            Log.e(TAG, "onBackPressed() exit. before call System.exit(0)");
            System.exit(0);
        } else {
            showToastText(getString(R.string.exit_tip));
            exitPending = true;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 3000);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged() enter.");
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        Point point = new Point();
        mWindowManager.getDefaultDisplay().getRealSize(point);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Size of screen.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        Point point = new Point();
        mWindowManager.getDefaultDisplay().getRealSize(point);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        setContentView(R.layout.activity_connected);
        //检查手机是否支持陀螺仪
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorAvailable = (sensorManager != null) && (null != sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        Log.d(TAG, "check  isSensorAvailable = " + sensorAvailable);
        parseIntent();
        initViews();
        refreshFunctions();
        messageHandler.postDelayed(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void run() {
                requestIgnoreBatteryOptimization();
            }
        }, 250);
        // The observer is tied to this activity's lifecycle. Its payload is the Wi-Fi name and
        // password joined by "&&&&&". Example: "Lab&&&&&abc" gives name Lab and password abc;
        // "Lab" gives an empty password; "&&&&&abc" gives an empty name and is ignored.
        LiveDataBus.getInstance().getChannel("ACTION_SWITCH_NETWORK", String.class).observe(ConnectedActivity.this, new Observer<String>() {
            @Override
            public void onChanged(String str) {
                Log.d(TAG, "ACTION_SWITCH_NETWORK received");
                String[] tokens = str.split("&&&&&");
                String ssid = "";
                String pwd = "";
                if (tokens.length > 0) {
                    ssid = tokens[0];
                } else {
                    ssid = "";
                }
                if (tokens.length > 1) {
                    pwd = tokens[1];
                } else {
                    pwd = "";
                }
                Log.d(TAG, "ACTION_SWITCH_NETWORK ssid = " + ssid);
                if (TextUtils.isEmpty(ssid)) {
                    return;
                }
                onWifiInfo(ssid, pwd);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy() enter.");
        releaseResources();

    }

    /**
     * Unregisters messageHandler first, so no message can act on the closing screen. Then it stops
     * active mirroring and, under ActivityTracker.stateLock, resets the small ball state and
     * channelState as refreshFunctions does when the auth bit is 0.
     */
    private void releaseResources() {
        MessageDispatcher.getInstance().unregister(messageHandler);
        int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
        if (1 == mirrorStatus) {
            stopMirror();
        }
        ActivityTracker.stateLock.lock();
        if ( ClientApp.getInstance().smallBallService != null)
        {
            ClientApp.getInstance().smallBallService.setBallState(0);
        }
        ActivityTracker.channelState = 0;
        ActivityTracker.stateLock.unlock();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (PrefsHelper.getPrefFromApp("is_first_launch", Boolean.TRUE).booleanValue()) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) || intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            Log.e(TAG, "onNewIntent() getAction = " + intent.getAction());
            nfcHelper.init(ConnectedActivity.this, ConnectedActivity.class, AppState.NOTIFICATION_FLAG);
            nfcHelper.setCallback(this);
            nfcHelper.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause() enter.");
        super.onPause();
        Log.e(TAG, "onPause() exit.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.currentActivity = this;
        int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
        Log.e(TAG, "onResume() enter. mirror_status = " + mirrorStatus);
        if (1 == mirrorStatus || 10 == mirrorStatus) {
            updateMirrorStatus(mirrorPaused ? 2 : 1);
        } else {
            updateMirrorStatus(0);
        }
        // A floatRemoteEnabled of 0 hides the remote image no matter what the config bits say, matching
        // updateRemoteImage.
        if (AppState.floatRemoteEnabled == 0) {
            remoteImageView.setVisibility(View.GONE);
        }
        MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), messageHandler);
        Log.e(TAG, "onResume() exit.");
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop() enter.");
        super.onStop();
        // Removes any pending name poll so the handler does not touch the label while the screen
        // is stopped.
        handler.removeMessages(8192);
        Log.e(TAG, "onStop() exit");
    }

    /**
     * Runs each dispatched message through ActivityHandler's own handling first, then acts on its
     * code. Codes not listed here get only the superclass handling.
     */
    private ActivityHandler messageHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int what) {
            super.dispatchMessage(msg, what);

            switch (what) {
                case 4229:
                    String gyroRss = getString(R.string.lockmode_playing);
                    showMessage(gyroRss);
                    break;
                case 4230:
                    String stcRss = getString(R.string.masterpapa_playing);
                    showToastText(stcRss);
                    break;
                case 4098: // request timeout
                    // Stops the projection, then wakes the thread waiting on StatusHolder with
                    // level 1. The synchronized block is required because Object.notify throws
                    // IllegalMonitorStateException without the monitor. After 50 ms the controls
                    // reset only when the status has reached 0.
                    RemoteControl.getInstance().stopMediaProjection2();
                    synchronized (StatusHolder.getInstance()) {
                        Log.e(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
                        StatusHolder.getInstance().setLevel(1);
                        StatusHolder.getInstance().notify();
                    }
                    SystemClock.sleep(50);
                    int timeoutStatus = RemoteControl.getInstance().getMirrorStatus2();
                    Log.e(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT timeoutStatus=" + timeoutStatus);
                    if (timeoutStatus == 0) {
                        updateMirrorStatus(0);
                    }
                    break;
                case 4118: // request rejected
                    // A rejection always resets the controls to the start button, whatever status
                    // RemoteControl reports after the 50 ms pause.
                    showToastResource(R.string.per_reject);
                    mirrorPaused = false;
                    RemoteControl.getInstance().stopMediaProjection2();
                    SystemClock.sleep(50);
                    int rejectstatus = RemoteControl.getInstance().getMirrorStatus2();
                    Log.e(TAG, TAG + " handleMessages() case What.REQUEST_REJECT state=" + rejectstatus);
                    updateMirrorStatus(0);
                    break;
                case 4205: // mirror started
                    // Wakes the thread waiting on ConfirmWaiter with result 1. The mark service is
                    // set to 0x00 only when AppState.localMarkEnabled is 1.
                    synchronized (ConfirmWaiter.getInstance()) {
                        Log.e(TAG, TAG + " handleMessages() case What.START_MIRROR");
                        ConfirmWaiter.getInstance().setValue(1);
                        ConfirmWaiter.getInstance().notify();
                    }
                    SystemClock.sleep(50);
                    int status = RemoteControl.getInstance().getMirrorStatus2();
                    Log.e(TAG, TAG + " handleMessages() case What.START_MIRROR status=" + status);
                    if (1 == status) {
                        updateMirrorStatus(1);
                    }
                    if (ClientApp.getInstance().markService!= null && AppState.localMarkEnabled == 1)
                    {
                        ClientApp.getInstance().markService.setButtonsVisibility(0x00);
                    }

                    break;
                case 4206: // mirror stopped
                    // The stop always resets the controls and the mark buttons. msg.arg1 picks an
                    // extra toast: 5 shows the lockmode text and 6 the masterpapa text; any other
                    // value shows none.
                    mirrorPaused = false;
                    RemoteControl.getInstance().stopMediaProjection2();
                    SystemClock.sleep(50);
                    int stopStatus = RemoteControl.getInstance().getMirrorStatus2();
                    Log.e(TAG, TAG + " handleMessages() case What.STOP_MIRROR stopStatus="+ stopStatus + ",arg1 = "+ msg.arg1);
                    updateMirrorStatus(0);

                    if (ClientApp.getInstance().markService!= null ){
                        ClientApp.getInstance().markService.setButtonsVisibility(0x08);
                    }

                    String tip = "";
                    if (msg.arg1 == 5) {
                        tip = getString(R.string.lockmode_playing);
                    }  else if (msg.arg1 == 6) {
                        tip = getString(R.string.masterpapa_playing);
                    }
                    if (!TextUtils.isEmpty(tip)) {
                        Toast.makeText(ConnectedActivity.this, tip, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4255: // device disconnected
                    // Tells the small ball service the connection is gone, resets the mark
                    // buttons, clears the device IP and name without calling exitApp, and closes
                    // this screen.
                    Log.e(TAG, "deal case What.MSG_DEV_DISCONNECTED , finish to  MainActivity !");
                    if ( ClientApp.getInstance().smallBallService != null)
                    {
                        ClientApp.getInstance().smallBallService.onConnectionChanged(false);
                    }
                    if (ClientApp.getInstance().markService!= null ){
                        ClientApp.getInstance().markService.setButtonsVisibility(0x08);
                    }

                    String deviceIp = (String) msg.obj;
                    AppState.deviceIp = null;
                    AppState.deviceName = null;
                    finish();
                    break;
                case 4265:
                    // Checks again whether IR transmission is possible and updates the remote
                    // image's dialog setting.
                    if (remoteImageView != null) {
                        remoteImageView.setDialogEnabled(IrTransmitter.canTransmit(ConnectedActivity.this));
                    }
                    break;
                case 4208:
                    // Rebuilds both grids from the device config currently held by AppConfig.
                    refreshFunctions();
                    break;
            }
        }
    };

    /**
     * Tracks Wi-Fi changes. A connectivity change only updates the cached wifiConnected flag. A
     * network state of DISCONNECTED, or a Wi-Fi state of 1 (WifiManager.WIFI_STATE_DISABLED),
     * schedules disconnect message 4255 after 200 ms. Any pending 4255 is removed first, so a
     * burst of broadcasts produces a single disconnect.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        NetworkInfo.DetailedState lastDetailedState;
        boolean wifiConnected;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                boolean state = isWifiConnected();
                Logger.warn(TAG, "onReceive() case1 action=" + action + ", wifiConnectState=" + wifiConnected + ", state=" + state);
                if (state != wifiConnected) {
                    wifiConnected = state;
                }
            } else if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                Logger.warn(TAG, "onReceive() case2 action=" + action);
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                if (networkInfo != null) {
                    NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                    if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                        Logger.warn(TAG, "onReceive() case2.1 getDetailedState()=" + detailedState + ",  disconnect device!!");
                        messageHandler.removeMessages(4255);
                        messageHandler.sendEmptyMessageDelayed(4255, 200);
                    }
                    lastDetailedState = detailedState;
                }
            } else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                int wifiState = intent.getIntExtra("wifi_state", 0);
                if (wifiState == 1) {
                    Logger.warn(TAG, "onReceive() case3 action=" + action + ", wifiState=" + wifiState + ",  disconnect device!!");
                    messageHandler.removeMessages(4255);
                    messageHandler.sendEmptyMessageDelayed(4255, 200);
                }
            } else {
                Logger.warn(TAG, "onReceive() case4 action=" + action + ", childName=" + TAG);
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void requestIgnoreBatteryOptimization() {
        if (connectByNfc) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                if (!hasIgnored) {
                    if (NetworkUtils.isVivo()) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
                        intent.setComponent(cn);
                        startActivity(intent);
                    } else if (NetworkUtils.isXiaomiBrand()) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG + "_ex", ex.getMessage());
        }
    }

    /**
     * Returns bit number location of b as 0 or 1, and 0 for a location outside 0 to 7. Example: b
     * = 44 (binary 00101100): location 2 gives 44 >> 2 = 11, and 11 & 1 = 1; location 4 gives 2 &
     * 1 = 0. For b = -128 and location 7, the sign-extending shift gives -1, which the mask turns
     * into 1.
     */
    public static byte getBit(byte b, int location) {
        if (location > 7 || location < 0) {
            return 0;
        }
        return (byte) ((b >> location) & 1);
    }
}
