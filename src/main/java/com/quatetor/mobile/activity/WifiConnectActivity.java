/*
 * Lists nearby Wi-Fi networks and connects the phone to the one the user taps. onResume waits 600
 * ms, then checks the location or nearby-Wi-Fi permission; once it is granted, initWifi2 starts a
 * scan loop driven by handler message 1002, which calls refreshWifiList. A tap on a row sets
 * targetSsid, then the flow runs through checkOverlayAndConnect, checkWifiAndConnect and
 * connectTargetSsid, and may ask the user for a password first. connectTargetSsid posts message
 * 4258 six seconds later, and checkTargetWifiState then compares the current SSID and the
 * wifiEnabled flag with the target. The registered wifiReceiver keeps wifiEnabled, lastState and
 * the list in step with system Wi-Fi broadcasts.
 */
package com.quatetor.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.dialog.HintDialog;
import com.quatetor.mobile.dialog.InputDialog;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.util.WifiAdmin;
import com.quatetor.mobile.util.WifiHelper;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.ui.adapter.ViewHolder;
import com.torsavel.mobile.ui.adapter.ViewHolderAdapter;
import com.torsavel.mobile.utils.Logger;
import app.bus.LiveDataBus;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class WifiConnectActivity extends BaseActivity {

    private TextView deviceTipView;
    private TextView wifiStatusView;
    private ListView wifiListView;
    private ViewHolderAdapter<ScanResult> wifiAdapter;
    /**
     * wifi列表
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    /**
     * 当前wifi的ssid
     */
    private String currentSsid;
    /**
     * Scroll position saved when the list goes idle, and restored by updateListAdapter after every
     * refresh so a rescan does not jump the list back to the top.
     */
    private int firstVisiblePosition = 0;
    private int firstVisibleTop = 0;
    /**
     * SSID the user last picked; while it is empty, onWifiOn skips connecting and
     * checkTargetWifiState returns at once.
     */
    String targetSsid = "";
    /**
     * Default password used for networks whose SSID contains "PTB"; for other unsaved networks it
     * is replaced by the text typed in the input dialog.
     */
    String targetPassword = "12345678";
    /**
     * Lets the delayed permission checks posted from onResume and onWifiOn give up if the activity
     * was paused during the 600 ms wait.
     */
    private boolean resumed = false;
    /**
     * Makes the permission hint dialog appear at most once per activity instance; later denied
     * checks return without prompting.
     */
    private boolean gpsPermissionAsked = false;
    /**
     * Runs on the main looper so both handlers may touch views: 1002 rescans and reschedules
     * itself, 4258 checks whether the last connect attempt worked.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1002:
                    /** 刷新wifi列表 */
                    refreshWifiList();
                    // Polls every 2 s while no networks are found, then slows to every 30 s once
                    // the list has entries.
                    if (scanResults.size() == 0) {
                        handler.sendEmptyMessageDelayed(1002, 2000);
                    } else {
                        handler.sendEmptyMessageDelayed(1002, 30000);
                    }
                    break;
                case 4258:
                    checkTargetWifiState();
                    break;
            }
        }
    };

    private WifiAdmin wifiAdmin;
    private InputDialog inputDialog;
    HintDialog messageDialog;
    /**
     * Caps how often the app-settings dialog is shown after a permanent denial: values 0 and 1
     * pass the check, so it is shown at most twice.
     */
    private int permissionRetryCount = 0;

    /**
     * Dismisses any earlier dialog first, so only one password prompt exists and the confirm
     * listener always reads the current one.
     */
    private void showInputDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        inputDialog = new InputDialog(this, 0, 20);
        inputDialog.show();
        inputDialog.setTitleText(targetSsid);
        inputDialog.showKeyboard();
        inputDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        inputDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty input leaves targetPassword empty and starts no connection.
                targetPassword = inputDialog.getInputText();
                if (!TextUtils.isEmpty(targetPassword)) {
                    if (wifiAdapter != null) {
                        wifiAdapter.notifyDataSetChanged();
                    }
                    checkOverlayAndConnect();
                }
            }
        });
    }

    private void initViews() {
        deviceTipView = findViewById(R.id.tv_device_tip);
        wifiStatusView = findViewById(R.id.tv_wifi_status);
        wifiListView = findViewById(R.id.lv_wifis);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    /**
     * On API 33 and later, the permission request uses the nearby-Wi-Fi set, but the granted test
     * looks only at ACCESS_FINE_LOCATION; below 33, both the request and the test use the location
     * set.
     */
    public void verifyLocationPermissions() {
        String[] perms;
        if (Build.VERSION.SDK_INT >= 33){
            perms = Permissions.NEARBY_WIFI_PERMISSIONS;
        } else {
            perms = Permissions.LOCATION_PERMISSIONS;
        }
        boolean hasLocationPermission = false;
        if (Build.VERSION.SDK_INT >= 33){
            int locationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
            if (locationPermission == PackageManager.PERMISSION_GRANTED){
                hasLocationPermission = true;
            }
            Logger.logError("verifyLocationPermissions , locationPermission = " + locationPermission + ", hasLocationPermission = " + hasLocationPermission);
        } else {
            hasLocationPermission = EasyPermissions.hasPermissions(this, perms);
        }
        if (!hasLocationPermission) {
            if (!gpsPermissionAsked){
                gpsPermissionAsked = true;
                // Cancel closes the activity; confirm asks for the permissions under request code
                // 1001, which comes back through onPermissionsGranted or onPermissionsDenied.
                showResetHintDialog(getString(R.string.permission_gps_hint), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EasyPermissions.requestPermissions(WifiConnectActivity.this, getString(R.string.open_location_permission_first), 1001, perms);
                    }
                });
            } else {
                gpsPermissionAsked = true;
            }
        } else {
            initWifi2();
        }
    }

    /**
     * Creates wifiAdmin on first use, so every later method that touches wifiAdmin relies on this
     * method, or on checkWifiAndConnect or onActivityResult, having run first.
     */
    private void initWifi2(){
        if (wifiAdmin == null) {
            wifiAdmin = new WifiAdmin(this);
        }
        int wifiState = wifiAdmin.getWifiState();
        // Any state other than 3, which the receiver labels WIFI_STATE_ENABLED, counts as Wi-Fi
        // off, and the user is sent to the system settings rather than having Wi-Fi switched on
        // here.
        if (wifiState != 3) {
            /** 没开启wifi */
            Log.e("WifiConnectActivity", "initWifi() to openWifi() by wifiAdmin.checkState()=" + wifiState + ", android version = " + Build.VERSION.SDK_INT);
            showOpenWifiDialog();
        } else {
            //*********** ↓↓ wifi已开启 ↓↓ ***********//
            /** 刷新wifi列表 */
            refreshWifiList();
            if(scanResults.size() == 0){
                // The first retry waits 3 s when the scan is empty; after that, the 1002 handler
                // uses its own 2 s or 30 s timing.
                handler.sendEmptyMessageDelayed(1002, 3000);
            }else{
                handler.sendEmptyMessageDelayed(1002, 30000);
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only request code 1001, from verifyLocationPermissions, starts the Wi-Fi flow.
        switch (requestCode) {
            case 1001:
                //已授权
                initWifi2();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Plain denials are ignored; only a permanent denial leads to the settings dialog, because
        // the normal request can no longer show a system prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            switch (requestCode) {
                case 1001:
                    if (permissionRetryCount < 2){
                        permissionRetryCount += 1;
                        new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom)
                                .setTitle(getString(R.string.permission_need_setting))
                                .setRationale(getString(R.string.permission_deny_cause_wifi_err))
                                .build()
                                .show();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connect);
        // Kept as a field, but isWifiConnected fetches its own ConnectivityManager each time.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        initViews();
        // Registered here and unregistered in onDestroy, so broadcasts are still handled while the
        // activity is paused.
        registerWifiReceiver();
    }

    @Override
    protected void onDestroy() {
        // Drops pending scan and connect-check messages so the handler does not run them against a
        // destroyed activity.
        handler.removeMessages(1002);
        handler.removeMessages(4258);
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("WifiConnectActivity", "--onPause--");
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("WifiConnectActivity", "--onResume--");
        resumed = true;
        if (wifiListView != null){
            // Each resume rechecks the permission after 600 ms, which picks up a permission
            // granted in system settings while the app was in the background.
            wifiListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!resumed){
                        return;
                    }
                    verifyLocationPermissions();
                }
            }, 600);
        }
    }

    /**
     * 检测wifi是否开启
     */
    public boolean isWifiEnabled2(Context context) {
        // 获取wifi服务
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // True when the Wi-Fi radio is on, whether or not a network is connected.
        return wifiManager.isWifiEnabled();
    }

    /**
     * Confirming only opens the system Wi-Fi settings; the return to this screen is handled by
     * onResume, and the enabled broadcast by the receiver.
     */
    private void showOpenWifiDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        messageDialog = new HintDialog(this, getString(R.string.cannot_open_wifi));
        messageDialog.show();
        messageDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        messageDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
    }

    /** WIFI管理器，用来监听WIFI开启、关闭与否广播 */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Records in wifiConnectState whether the active network is Wi-Fi.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                /** 网络状态变化时系统发送的广播 */
                boolean state = isWifiConnected();
                Logger.warn("WifiConnectActivity","onReceive() case1 action=" + action + ", wifiConnectState=" + wifiConnectState + ", state="+state);
                if (state != wifiConnectState) {
                    wifiConnectState = state;
                }
            } else if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                /** wifi连接变化时 */
                Logger.warn("WifiConnectActivity","onReceive() case2 action=" + action);
                // NETWORK_STATE_CHANGED broadcasts carry the NetworkInfo, and its detailed state
                // drives the tick in the list through updateWifiState.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                    Logger.warn("WifiConnectActivity","onReceive() case2.1 getDetailedState()=" + detailedState);
                    // A disconnect clears wifiEnabled, so a pending checkTargetWifiState will
                    // report failure even if the SSID briefly matched.
                    if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                        WifiConnectActivity.this.updateWifiState(false);
                        WifiConnectActivity.this.setConnectState(3);

                    } else if (detailedState == NetworkInfo.DetailedState.CONNECTING) {
                            setConnectState(1);
                    }else if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                        WifiConnectActivity.this.updateWifiState(true);
                        setConnectState(2);
                    }else if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                        if(lastState == NetworkInfo.DetailedState.AUTHENTICATING){
                            setConnectState(3);
                        }
                    }
                    // The previous detailed state is kept so that later broadcasts can see which
                    // step came before.
                    lastState = detailedState;
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                /** 表明此时wifi网络状态发生改变 */
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Logger.warn("WifiConnectActivity","onReceive() case3 action=" + action
                        + ", wifiState=" + wifiState
                        + ", wifiOpenTime="+wifiOpenTime);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED://1
                        showToastText(getString(R.string.cannot_open_wifi));
                        onWifiOff();
                        break;
                    case WifiManager.WIFI_STATE_ENABLED://3
                        /** 开启wifi */
                        if(wifiOpenTime > 0){
                            onWifiOn();
                        }
                        break;
                }


            } else {
                Logger.warn("WifiConnectActivity","onReceive() case4 action=" + action
                        + ", childName=WifiConnectActivity");
            }
        }
    };

    private boolean wifiEnabled = false;

    /**
     * Last overlay permission check result; 0 means granted. It also picks the delay in
     * onActivityResult before the next check.
     */
    int overlayPermissionState = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On request 1002 with RESULT_OK, Wi-Fi is switched on and the time is recorded, so the
        // later ENABLED broadcast triggers onWifiOn; if Wi-Fi is already on, the connection starts
        // at once.
        if (1002 == requestCode) {
            if (resultCode == RESULT_OK) {
                //用户同意打开
                if (wifiAdmin == null) {
                    wifiAdmin = new WifiAdmin(this);
                }
                int wifiState = wifiAdmin.getWifiState();
                if ( wifiState != 3) {
                    /** 没开启wifi */
                    Log.e("WifiConnectActivity", "onActivityResult " + requestCode + " to openWifi() by wifiAdmin.checkState()=" + wifiState);
                    wifiAdmin.openWifi();
                    wifiOpenTime = SystemClock.uptimeMillis();
                } else {
                    Log.e("WifiConnectActivity", "startConnectSsid() to connectSsid() by wifiAdmin.checkState()=" + wifiState);
                    startConnect();
                }
            }
        }
        // Returning from the overlay settings screen retries the connection at once, whatever the
        // user chose, and then checks the permission again.
        if (1004 == requestCode) {
            //检测权限是否在设置界面开启
            checkWifiAndConnect();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayPermissionState = AppConfig.checkFloatPermission();
                    Log.e("WifiConnectActivity", "after check f_permission="+overlayPermissionState);
                    if (overlayPermissionState == 0){
                        LiveDataBus.getInstance()
                                .getChannel("CanDrawOverlays", Integer.class)
                                .setValue(1);
                    }
                }
            }, overlayPermissionState == 0 ? 0 : 500);
        }
    }

    ConnectivityManager connectivityManager;

    /** WIFI模块是否连接上网络 */
    protected boolean isWifiConnected() {
        NetworkInfo wifiNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // True only when the active network is Wi-Fi; having no active network, or a mobile one,
        // gives false.
        if (wifiNetworkInfo != null && wifiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors isWifiConnected as of the last connectivity broadcast.
     */
    private boolean wifiConnectState = false;
    NetworkInfo.DetailedState lastState;
    /**
     * Uptime in ms when this activity asked WifiAdmin to open Wi-Fi; 0 means it never did, which
     * blocks onWifiOn.
     */
    private long wifiOpenTime;

    private void startConnect() {
        Logger.logError("startConnectSsid start wifi connect , ssid = " + targetSsid);
        connectTargetSsid();
    }

    /**
     * When the overlay check returns 0, the CanDrawOverlays bus channel gets 1 before connecting;
     * otherwise the user is sent to the overlay settings with request code 1004, and
     * onActivityResult resumes the flow.
     */
    public void checkOverlayAndConnect(){
        if (AppConfig.checkFloatPermission() != 0){
            //请求赋权
            showResetHintDialog(getString(R.string.permission_float_dialog_hint), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppConfig.checkFloatPermission() != 0) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + WifiConnectActivity.this.getPackageName()));
                        startActivityForResult(intent, 1004);
                    } else {
                        LiveDataBus.getInstance()
                                .getChannel("CanDrawOverlays", Integer.class)
                                .setValue(1);
                        checkWifiAndConnect();
                    }
                }
            });
        } else {
            LiveDataBus.getInstance()
                    .getChannel("CanDrawOverlays", Integer.class)
                    .setValue(1);
            checkWifiAndConnect();
        }
    }

    /**
     * With Wi-Fi off the user is only prompted and no connection is tried; with it on,
     * connectTargetSsid runs with the current targetSsid and targetPassword.
     */
    private void checkWifiAndConnect() {
        if (wifiAdmin == null) {
            wifiAdmin = new WifiAdmin(this);
        }
        int wifiState = wifiAdmin.getWifiState();
        if (wifiState != 3) {
            /** 没开启wifi */
            Log.e("WifiConnectActivity", "startConnectSsid() to openWifi() by wifiAdmin.checkState()=" + wifiState + ", android version = " + Build.VERSION.SDK_INT);
            showOpenWifiDialog();
        } else {
            Log.e("WifiConnectActivity", "startConnectSsid() to connectSsid() by wifiAdmin.checkState()=" + wifiState);
            startConnect();
        }

    }

    protected void onWifiOn() {
        Log.d("WifiConnectActivity","--wifiOn--");
        //尝试连接
        if(!TextUtils.isEmpty(targetSsid) && wifiOpenTime > 0 ) {
            connectTargetSsid();
        }
        if (wifiListView != null){
            wifiListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!resumed){
                        return;
                    }
                    verifyLocationPermissions();
                }
            }, 600);
        }
    }

    /**
     * Clears the list in place because the adapter holds this same list object.
     */
    protected void onWifiOff() {
        Log.d("WifiConnectActivity","--wifiOff--");
        updateWifiState(false);
        if ((scanResults != null) && (wifiAdapter != null)) {
            /** 清空原来的 */
            scanResults.clear();
            wifiAdapter.notifyDataSetChanged();
        }
    }

    protected void setConnectState(int connectState) {

    }

    /**
     * Returns early before initViews has bound the views; otherwise stores the flag that
     * checkTargetWifiState reads and redraws the rows.
     */
    protected void updateWifiState(boolean connected) {
        if (deviceTipView == null) {
            return;
        }

        wifiEnabled = connected;
        updateConnectStatus();
        if(wifiAdapter != null) {
            wifiAdapter.notifyDataSetChanged();
        }
    }

    /** 刷新wifi列表 */
    private void refreshWifiList() {
        // The status update runs first so currentSsid is fresh when filterScanResults decides
        // which network to pin at the top.
        updateConnectStatus();
        loadScanResults();
        updateListAdapter();
    }

    private void updateListAdapter() {
        if (scanResults != null && scanResults.size() >= 0) {
            if (wifiAdapter == null) {
                // The adapter is built once around the scanResults list object; later refreshes
                // refill that same list and only notify.
                wifiAdapter = new ViewHolderAdapter<ScanResult>(this, scanResults, R.layout.item_wifi_list) {
                    @Override
                    public void convert(ViewHolder holder, ScanResult scanResult) {

                        holder.setText(R.id.tvIP, scanResult.SSID);
                        // getWifiSsid may return the SSID wrapped in double quotes, so both the
                        // quoted and bare forms count as the current network.
                        if (!TextUtils.isEmpty(currentSsid) && (currentSsid.equals(scanResult.SSID) || currentSsid.equals("\"" + scanResult.SSID + "\""))) {
                            holder.findView(R.id.img_ip_select).setVisibility(View.VISIBLE);
                        } else {
                            holder.findView(R.id.img_ip_select).setVisibility(View.GONE);
                        }
                        // The Saved label shows when WifiAdmin has a stored configuration for this
                        // SSID, which is also what decides whether a tap asks for a password.
                        if (wifiAdmin.findConfiguredNetwork(scanResult.SSID) != null){
                            holder.findView(R.id.txt_save).setVisibility(View.VISIBLE);
                        } else {
                            holder.findView(R.id.txt_save).setVisibility(View.GONE);
                        }

                        holder.getItemView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                /** 若有相同ssid，先移除再添加到第一个 */
                                removeScanResult(scanResult);
                                addScanResultAt(0, scanResult);
                                // SSIDs containing "PTB" connect with the default password and no
                                // prompt; other SSIDs connect directly if saved, or otherwise ask
                                // for a password first.
                                if (scanResult.SSID.contains("PTB")) {
                                    /** 连接 */
                                    targetSsid = scanResult.SSID;
                                    targetPassword = "12345678";
                                    if (wifiAdapter != null) {
                                        wifiAdapter.notifyDataSetChanged();
                                    }
                                    checkOverlayAndConnect();
                                } else {

                                    if(wifiAdmin.findConfiguredNetwork(scanResult.SSID)!=null){
                                        //已经保存过直接连接
                                        targetSsid = scanResult.SSID;
                                        checkOverlayAndConnect();
                                    }else {
                                        targetSsid = scanResult.SSID;
                                        showInputDialog();
                                    }
                                }

                            }
                        });

                    }
                };

                wifiListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        switch (scrollState) {
                            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                                break;
                            // The position is recorded only when scrolling stops, so the values
                            // restored after a refresh match where the user let the list rest.
                            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                firstVisiblePosition = wifiListView.getFirstVisiblePosition();
                                View child = wifiListView.getChildAt(0);
                                firstVisibleTop = child != null ? child.getTop() : 0;
                                break;
                            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                break;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });
                wifiListView.setAdapter(wifiAdapter);
            } else {
                if (wifiAdapter != null) {
                    wifiAdapter.notifyDataSetChanged();
                }
            }

            // Restores the saved scroll offset after each refresh or rebuild.
            wifiListView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
        }
    }



    /** 更新WIFI连接状态 */
    private void updateConnectStatus() {
        String currentSsid;
        // When the radio is off, currentSsid becomes empty, which shows the off status text and
        // stops any row being pinned or ticked.
        if (isWifiEnabled2(this)) {
            currentSsid = MainActivity.getWifiSsid(this);
            this.currentSsid = currentSsid;
        } else {
            currentSsid = "";
            this.currentSsid = currentSsid;
        }
        if (TextUtils.isEmpty(currentSsid)){
            deviceTipView.setText(getString(R.string.connect_status_off));
            wifiStatusView.setText(getString(R.string.connect_status_off));
        } else {
            deviceTipView.setText(currentSsid);
            wifiStatusView.setText(getString(R.string.connect_status_on));
        }
    }

    /** WIFI列表 */
    private List<String> scanSsids = new ArrayList();

    /**
     * Both lists are cleared together so that scanSsids, which is used for duplicate checks,
     * always matches scanResults.
     */
    private void loadScanResults() {
        if (scanResults == null) {
            scanResults = new ArrayList<ScanResult>();
            scanSsids = new ArrayList<String>();
        } else {
            clearScanResults();
        }
        List<ScanResult> wifiList = wifiAdmin.getWifiList2();
        filterScanResults(wifiList);

    }

    /**
     * Builds the list in three tiers: the connected network first, then "PTB" networks in scan
     * order, then the rest. Matched entries are removed from wifiList with i-- so the next entry
     * is not skipped. Example: scan [A, PTB1, B] with current "\"B\"" gives [B, PTB1] after the
     * loop, then A is appended, giving [B, PTB1, A].
     */
    private void filterScanResults(List<ScanResult> wifiList) {
        for (int i = 0; i < wifiList.size(); ++i) {
            ScanResult scanResult = wifiList.get(i);
            if (!TextUtils.isEmpty(currentSsid) && (scanResult.SSID.equals(currentSsid) || ("\"" + scanResult.SSID + "\"").equals(currentSsid))) {
                addScanResultAt(0, scanResult);
                wifiList.remove(i);
                i--;
            } else if (scanResult.SSID.contains("PTB")) {
                addScanResult(scanResult);
                wifiList.remove(i);
                i--;
            }
        }
        for (ScanResult scanResult : wifiList) {
            // Blank SSIDs are dropped only in this last tier.
            if (!TextUtils.isEmpty(scanResult.SSID)) {
                addScanResult(scanResult);
            }
        }
    }

    private void clearScanResults() {
        if (scanResults != null && scanSsids != null) {
            scanResults.clear();
            scanSsids.clear();
        }
    }

    /**
     * Removes the entry by object and the SSID by value, so both lists stay paired.
     */
    private void removeScanResult(ScanResult scanResult) {
        if (scanResults != null && scanSsids != null) {
            scanResults.remove(scanResult);
            scanSsids.remove(scanResult.SSID);
        }
    }

    private void addScanResult(ScanResult scanResult) {
        // scanSsids makes the first entry for an SSID win; later scan results with the same name,
        // such as other access points, are skipped.
        if (scanResults != null && scanSsids != null && scanResult != null && !scanSsids.contains(scanResult.SSID)) {
            scanResults.add(scanResult);
            scanSsids.add(scanResult.SSID);
        }
    }

    private void addScanResultAt(int index, ScanResult scanResult) {
        // Index 0 is used to pin an entry; like addScanResult, it does nothing if the SSID is
        // already listed.
        if (scanResults != null && scanSsids != null && scanResult != null && !scanSsids.contains(scanResult.SSID)) {
            scanResults.add(index, scanResult);
            scanSsids.add(scanResult.SSID);
        }
    }

    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        //网络状态变化的通知
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //Wifi状态变化的通知
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        //wifi连接变化的通知
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Paired with unregisterReceiver in onDestroy; registering twice without it would leak the
        // receiver.
        registerReceiver(wifiReceiver, filter);
    }



    private void connectTargetSsid() {
        WifiConfiguration apConfig = null;
        String ssid = MainActivity.getWifiSsid(this);
        // Tries to connect only if getWifiSsid reports "NULL" or a network other than the target,
        // in either quoted or bare form; if already on the target, nothing is scheduled.
        if (ssid.equals("NULL") || (!ssid.equals("\"" + targetSsid + "\"") && !ssid.equals(targetSsid))) {
            /** 当前未连接或连接的不是目标wifi，则连接 */
            apConfig = wifiAdmin.findConfiguredNetwork(targetSsid);
            if (apConfig != null) {
                Log.d("WifiConnectActivity", "connectSsid() before call wifiAdmin.enableNetwork(apConfig)");
                wifiAdmin.enableNetwork2(apConfig);
                if(WifiHelper.shouldReconnect()){
                    wifiAdmin.reconnectWifi();
                }
                Log.d("WifiConnectActivity", "connectSsid() after call wifiAdmin.enableNetwork(apConfig)");
            } else {
                Log.d("WifiConnectActivity", "connectSsid() before call wifiAdmin.connectWifiPws()");
                boolean isConnectSuccess = wifiAdmin.connectWifi(targetSsid, targetPassword);
                Log.d("WifiConnectActivity", "connectSsid() after call wifiAdmin.connectWifiPws() isConnectSuccess=" + isConnectSuccess);
                if(!isConnectSuccess) {
                    // 尝试重新连接
                    for (int i = 0; i < 1; i++) {
                        apConfig = wifiAdmin.findConfiguredNetwork(targetSsid);
                        Log.d("WifiConnectActivity", "connectSsid() before reconnect, config = null is "+(apConfig==null));
                        if (apConfig != null) {
                            isConnectSuccess = wifiAdmin.enableNetwork2(apConfig);
                            if(WifiHelper.shouldReconnect()) {
                                wifiAdmin.reconnectWifi();
                            }
                            Logger.warn("WifiConnectActivity","reconnect_"+i+", ssid="+targetSsid+
                                    ", config.networkId="+apConfig.networkId+", isConnectSuccess="+isConnectSuccess);
                        }
                    }
                }
            }
            // Removing first leaves only one pending check, timed from the latest attempt.
            handler.removeMessages(4258);
            handler.sendEmptyMessageDelayed(4258, 6000);
        }
    }

    /**
     * After the 6 s wait, shows a failure toast unless the current SSID equals the target, quoted
     * or bare, and wifiEnabled is true. Example: target X, current "\"X\"" and wifiEnabled true
     * gives no toast; the same SSID after a DISCONNECTED broadcast does.
     */
    private void checkTargetWifiState(){
        if (TextUtils.isEmpty(targetSsid)){
            return;
        }
        String ssid = MainActivity.getWifiSsid(this);
        Log.d("WifiConnectActivity", "--checkTargetWifiState--currentSsid = "+ssid+", targetSsid = "+targetSsid);
        if ((!ssid.equals("\"" + targetSsid + "\"") && !ssid.equals(targetSsid)) || !wifiEnabled) {
            showToastText(targetSsid + " " + getString(R.string.connect_failed));
        }
    }

}
