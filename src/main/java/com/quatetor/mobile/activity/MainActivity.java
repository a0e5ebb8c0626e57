/*
 * Main screen that lists receiver devices found on the current Wi‑Fi and starts a connection to
 * one, chosen by tapping a row, typing an IPv4 address or pairing code, scanning a QR code with
 * Wi‑Fi credentials, or reading an NFC tag. Two handlers drive it. baseHandler gets codes from
 * MessageDispatcher between onResume and onPause, such as scan refresh, PIN prompt, and connect
 * success or failure. messageHandler runs local steps such as showing the loading dialog before a
 * delayed connect, and network up or down. Network changes come from a broadcast receiver below
 * API 33 and a NetworkCallback from API 33 on, and both go through onWifiConnectionChanged. For QR
 * and NFC, targetSsid/targetPassword plus the pending flags pass through a permission chain of
 * location, overlay, Wi‑Fi change, then the Wi‑Fi join. Once the target SSID is current and the
 * list is not empty, the first device is connected automatically, and on success ConnectedActivity
 * opens.
 */
package com.quatetor.mobile.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.nfc.NfcCallback;
import app.nfc.NfcTagHelper;
import app.bus.LiveDataBus;
import app.bus.RemoteControl;

import com.huawei.hms.ml.scan.HmsScan;
import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.adapter.DeviceListAdapter;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.component.PullRefreshListView;
import com.quatetor.mobile.component.RemoteImageView;
import com.quatetor.mobile.dialog.InputDialog;
import com.quatetor.mobile.dialog.LoadingDialog;
import com.quatetor.mobile.dialog.WifiErrorDialog;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.util.AppUpdater;
import com.quatetor.mobile.util.IrTransmitter;
import com.quatetor.mobile.util.PrefsHelper;
import com.quatetor.mobile.util.WifiAdmin;
import com.quatetor.mobile.util.WifiHelper;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.StatusHolder;
import com.torsavel.mobile.component.view.dialog.CommonDialog;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.IpCodeDecoder;
import com.torsavel.mobile.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Row taps arrive from DeviceListAdapter through onDeviceClick, and NFC tag results arrive through
 * onWifiInfo and onError.
 */
public class MainActivity extends BaseActivity implements DeviceListAdapter.DeviceClickListener, NfcCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Device of the current connect attempt, set by onDeviceClick or by a code match in
     * connectByPincode, null for a raw address or decoded code, and handed to ConnectedActivity on
     * success.
     */
    private DeviceInfo deviceInfo = null;

    /**
     * Backing list shared with deviceAdapter, so clearing it and calling notifyDataSetChanged
     * empties the screen; getDevices2 refills it from RemoteControl, and its entry 0 is the one
     * auto-connected after a QR or NFC Wi‑Fi switch.
     */
    private List<DeviceInfo> deviceList = new ArrayList<>();
    private DeviceListAdapter deviceAdapter;
    private PullRefreshListView deviceListView;
    private LinearLayout documentListEmptyView;
    private ImageView emptyFileHintIcon;
    private TextView emptyFileHintView;
    private TextView wifiButton;
    private RelativeLayout mainRoot;
    /**
     * Becomes true once checkAppUpdate has handed off to AppUpdater; written from that method's
     * background thread and read on later calls to return at once.
     */
    private boolean updateChecked = false;
    private RemoteImageView remoteImageView;
    /**
     * The PIN entry dialog from showPinCodeDialog; any previous one is dismissed and dropped
     * before a new one is made and again in onResume.
     */
    private InputDialog progressDialog;
    private final int connectTimeoutMs = 3000;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;
    private WifiErrorDialog qrErrorDialog = null;
    private Button scanQrConnectButton = null;
    private RelativeLayout wifiClosedLayout;
    private RelativeLayout noDeviceLayout;
    private TextView setWifiTextView;

    /**
     * True for 3 seconds after the first back press; a second press in that window finishes the
     * activity.
     */
    private boolean exitTipShown;

    /**
     * Created in startConnectSsid2, which runs before connectToSsid, the method that uses it.
     */
    public WifiAdmin mWifiAdmin;
    /**
     * Wi‑Fi to join for a QR or NFC attempt; showQrCodeErrorDialog clears both fields, onStop
     * clears the SSID, and an empty SSID makes onWifiConnectionChanged wait 1500 ms before
     * handling a disconnect.
     */
    String targetSsid = null;
    String targetPassword = null;

    CommonDialog overlayTipDialog = null;

    /**
     * Name and address of the device being connected, copied to AppState and ConnectedActivity on
     * success; devIp is also the target of the PIN sent from the PIN dialog.
     */
    private String devName;
    private String devIp;

    private NotificationManager notificationManager;


    private EditText pincodeEdit;

    private Button checkNetworkButton;
    private TextView deviceListTitle;

    /**
     * Only created from API 33 on; older versions use wifiStateReceiver instead.
     */
    NetworkChangeListener networkChangeListener;
    /**
     * Set while a started scan waits for the delayed 10004 refresh, cleared when that refresh
     * runs.
     */
    private boolean refreshPending = false;
    private boolean hasPendingConnect = false;
    /**
     * When false, finish sends the task to the back and ends the process with System.exit after
     * finishing.
     */
    private boolean keepProcessAlive = false;

    /**
     * When true, baseHandler drops every message and initViews skips the update check and the
     * remote image view.
     */
    boolean skipSetup = false;
    /**
     * Picks the failure text in the 4240 case: 1 after an address or code connect gives the retry
     * hint, 0 after PIN confirm gives the plain text.
     */
    private int connectRetryMode = 0;

    /**
     * One-shot switch: while true, the next onWifiConnectionChanged call only clears it and
     * returns, and doesWhenWifiConnected skips its target check.
     */
    private boolean ignoreWifiEvent = false;
    /**
     * ssidConnectPending marks a QR attempt, connectByNfc an NFC attempt, and ssidConnected that
     * the auto-connect already fired; connect success, failure and timeout reset all three.
     */
    private boolean ssidConnectPending = false;
    private boolean connectByNfc = false;
    private boolean ssidConnected = false;
    /**
     * Set while the overlay settings screen is in front so onStop keeps the pending QR or NFC
     * target.
     */
    private boolean stoppedForPermission = false;

    private NfcTagHelper nfcHelper = new NfcTagHelper();


    /**
     * Gets dispatcher messages only while registered in onResume; onPause unregisters it, so codes
     * sent while the screen is in the background are not handled here.
     */
    @SuppressLint("HandlerLeak")
    ActivityHandler baseHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int what) {
            if (skipSetup) {
                return;
            }
            switch (what) {
                // notify must run while holding the monitor of the same object, or Java throws
                // IllegalMonitorStateException; it wakes a thread waiting on StatusHolder after
                // the level is set to 1.
                case 4098: // REQUEST_TIMEOUT
                    synchronized (StatusHolder.getInstance()) {
                        Log.e(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
                        StatusHolder.getInstance().setLevel(1);
                        StatusHolder.getInstance().notify();
                    }
                    SystemClock.sleep(50);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Clearing all three flags stops a later device list refresh from
                    // auto-connecting for the attempt that timed out.
                    connectByNfc = false;
                    ssidConnectPending = false;
                    ssidConnected = false;
                    break;
                case 4208:
                    // Refreshes the list 50 ms later through the 10004 case.
                    MessageDispatcher.getInstance().sendEmptyMessageDelayed(10004, 50);
                    break;
                case 4236:
                    // Tears down app state for the current devIp, then refreshes the list 50 ms
                    // later.
                    AppState.exitApp(MainActivity.this.devIp);
                    MessageDispatcher.getInstance().sendEmptyMessageDelayed(10004, 50);
                    break;
                case 4264:
                case 10003: // 扫描设备，稍后刷新列表
                    // Starts a scan and reads the results 3 seconds later through 10004, giving
                    // devices time to answer; 10003 is also what pull-to-refresh sends.
                    refreshPending = true;
                    RemoteControl.getInstance().scanDevices2();
                    MessageDispatcher.getInstance().sendEmptyMessageDelayed(10004, 3000);
                    break;
                case 10004: // MSG_READY_TO_REFRESH_DEVICE
                    // Copies RemoteControl's current list to the screen and may auto-connect.
                    MainActivity.this.getDevices2("MSG_READY_TO_REFRESH_DEVICE");
                    MainActivity.this.refreshPending = false;
                    break;
                case 4252: // 输入PIN码
                    showPinCodeDialog(msg.arg1);
                    break;
                case 4239: // MOBILE_DEV_CONNECT_SUCCESS
                    Log.e(TAG, "baseHandler handleMessages() case What.MOBILE_DEV_CONNECT_SUCCESS");
                    // Unlocks row taps again now that the attempt is over.
                    deviceAdapter.setClickLocked(false);
                    deviceAdapter.notifyDataSetChanged();
                    // The connected address comes from msg.obj, converted to text by string
                    // concatenation.
                    devIp = "" + msg.obj;
                    AppState.deviceIp = devIp;
                    AppState.deviceName = devName;
                    showToastText(getString(R.string.connect_success));
                    dismissLoadingDialog();
                    // Two flags come from the protocolConfig of the device at
                    // AppConfig.currentSelectedIp, read with getProtocolFlag and 1 or 8; with no
                    // device known, both are set to 0.
                    DeviceInfo info = AppConfig.getDeviceInfo(AppConfig.currentSelectedIp);
                    if (info == null) {
                        ActivityTracker.screenServerForceInvisible = 0;
                        ActivityTracker.serverProtocolFlag = 0;
                    } else {
                        ActivityTracker.screenServerForceInvisible = AppConfig.getProtocolFlag(info.protocolConfig, 1);
                        ActivityTracker.serverProtocolFlag = AppConfig.getProtocolFlag(info.protocolConfig, 8);
                    }
                    Log.e(TAG, TAG + " handleMessages() case What.MOBILE_DEV_CONNECT_SUCCESS ClientConfig.screen_server_force_invisible = " + ActivityTracker.screenServerForceInvisible);

                    // ConnectedActivity takes over the session and gets the address, name, device
                    // and whether NFC started it.
                    Intent intent = new Intent(MainActivity.this,
                            ConnectedActivity.class);
                    intent.putExtra("devIp", devIp);
                    intent.putExtra("devName",
                            devName);
                    intent.putExtra("deviceInfo",
                            deviceInfo);
                    intent.putExtra("isConnectByNFC", connectByNfc);
                    startActivity(intent);
                    // Clearing the pending Wi‑Fi stops a later onResume from replaying an NFC
                    // switch that is now done.
                    AppState.pendingWifiSsid = "";
                    AppState.pendingWifiPassword = "";
                    connectByNfc = false;
                    ssidConnectPending = false;
                    ssidConnected = false;
                    break;
                case 4240: // MOBILE_DEV_CONNECT_FAILED
                    Log.e(TAG, TAG + " handleMessages() case What.MOBILE_DEV_CONNECT_FAILED");
                    // The error text is shown only if the loading dialog is on screen. arg1 2
                    // gives the PIN error; otherwise connectRetryMode 1 gives the retry hint;
                    // otherwise the plain connect failed text. Example: an address connect (mode
                    // 1) failing with arg1 0 shows the retry hint.
                    if (MainActivity.super.loadingDialog != null && MainActivity.super.loadingDialog.isShowing()) {
                        String ipNoFound = getString(R.string.connect_failed);
                        String needRetry = connectRetryMode == 1 ? getString(R.string.connect_failed_need_retry) : ipNoFound;
                        String pincodeError = msg.arg1 == 2 ? getString(R.string.pincode_error) : needRetry;
                        MainActivity.super.loadingDialog.showError(pincodeError);
                        // Leaves the error visible for 2 seconds before the dialog closes.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                            }
                        }, 2000);
                    }
                    deviceAdapter.setClickLocked(false);
                    deviceAdapter.notifyDataSetChanged();
                    // Drops the half-made session so a new tap starts fresh.
                    RemoteControl.getInstance().disconnect2();
                    connectByNfc = false;
                    ssidConnectPending = false;
                    ssidConnected = false;
                    break;
                case 10032:
                    // Sent from onResume: scan, then refresh after 1 second, sooner than the 3
                    // seconds used for 10003.
                    RemoteControl.getInstance().scanDevices2();
                    MessageDispatcher.getInstance().sendEmptyMessageDelayed(10004, 1000);
                    break;
                case 4265:
                    addRemoteImageIfNeeded();
                    break;
                case 10021: // 连接中
                    showToastText(getString(R.string.alert_connecting));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Bound to the looper of the thread that builds the activity, so these cases run on that
     * thread in send order.
     */
    private Handler messageHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1416: // MSG_NETWORK_CONNECT
                    String ssid = getWifiSsid(MainActivity.this);
                    Log.e(TAG, TAG + " handleMessages() case MSG_NETWORK_CONNECT, wifiSsid = " + ssid);
                    // The old network's devices are cleared before the rescan, and removing 22678
                    // cancels a disconnect delayed by up to 1500 ms, so a quick drop and reconnect
                    // does not blank the list afterwards.
                    RemoteControl.getInstance().clearDeviceList();
                    deviceList.clear();
                    deviceAdapter.notifyDataSetChanged();
                    removeMessages(22678);
                    doesWhenWifiConnected();

                    break;
                case 22678: // MSG_NETWORK_DISCONNECT
                    Log.e(TAG, TAG + " handleMessages() case MSG_NETWORK_DISCONNECT");
                    doesWhenWifiDisconnected2();
                    break;
                case 10025: // 按IP或PIN码连接
                    // msg.obj is the typed address or uppercased code; RemoteControl resolves it.
                    String ip = (String) msg.obj;
                    RemoteControl.getInstance().connectByPinOrIp(ip);
                    break;
                case 10038: // 连接指定设备
                    DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                    RemoteControl.getInstance().connect2(deviceInfo);
                    break;

                // Sent 15 seconds after connectToSsid starts a join. Clearing ignoreWifiEvent lets
                // later network events be handled, then the current SSID is compared with the
                // target.
                case 10036: // MSG_WIFI_CONNECT_TIMEOUT
                    Logger.logError(TAG, "case Constant.MSG_WIFI_CONNECT_TIMEOUT:");
                    dismissLoadingDialog();
                    ignoreWifiEvent = false;
                    MainActivity.this.checkTargetWifiState2();
                    break;

                case 10037: // 显示连接中
                    // Both calls are made so the dialog exists and is in its loading state even if
                    // it was left showing an error.
                    showLoadingDialog(getString(R.string.alert_connecting));
                    MainActivity.super.loadingDialog.showLoading(getString(R.string.alert_connecting));
                    break;
                case 10035:
                    dismissLoadingDialog();
                    break;
                case 10030: // MSG_WHEN_WIFI_CONNECTED
                    // Reached when the target Wi‑Fi is confirmed: list and count (0) are reset,
                    // RemoteControl is updated for the new network and rescans, and the current
                    // list is shown.
                    Log.e(TAG, "mHandler case MSG_WHEN_WIFI_CONNECTED");
                    RemoteControl.getInstance().clearDeviceList();
                    deviceList.clear();
                    deviceAdapter.notifyDataSetChanged();
                    deviceListTitle.setText(getString(R.string.otm_devicelist) + " (" + deviceList.size() + ")");

                    SystemClock.sleep(100);

                    RemoteControl.getInstance().updateDataWhenWifiConnected2(MainActivity.this);
                    RemoteControl.getInstance().scanDevices2();
                    MainActivity.this.getDevices2("MSG_WHEN_WIFI_CONNECTED");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Auto-connect after a QR or NFC switch. It returns unless an attempt is pending, not yet
     * fired, has a target SSID and a non-empty list. ssidConnected is set before onDeviceClick, so
     * later refreshes do not connect twice.
     */
    private void isConnectedSsidAndTryConnectDevice() {
        if (ssidConnected) {
            return;
        }

        if (!ssidConnectPending && !connectByNfc) {
            return;
        }

        if (TextUtils.isEmpty(targetSsid)) {
            return;
        }

        if (deviceList.size() <= 0) {
            return;
        }

        DeviceInfo deviceInfo = deviceList.get(0);
        String wifiSsid = getWifiSsid(this);
        // The target is matched in plain and quoted form; for target Lab, either Lab or "Lab" with
        // quotes counts.
        if (wifiSsid.equals("\"" + targetSsid + "\"") || wifiSsid.equals(targetSsid)) {
            ssidConnected = true;
            onDeviceClick(deviceInfo);
        }
    }


    /**
     * Returns 1 with no target, 2 when no SSID can be read (the QR or NFC attempt is then
     * dropped), and 0 after matching or reporting a mismatch.
     */
    private int checkTargetWifiState2() {
        dismissLoadingDialog();
        if (TextUtils.isEmpty(targetSsid)) {
            return 1;
        }


        // 非本地wifi切换到指定wifi, 扫码或者NFC场景下使用
        String ssid = getWifiSsid(this);
        String text = MainActivity.TAG;
        Log.e(text, "hubin checkTargetWifiState() call getWIFISSID() currentSsid=" + ssid + ",ssid=" + this.targetSsid);
        if (ssid.equals("unknown id") || ssid.equals("NULL")) {
            MainActivity.this.connectByNfc = false;
            this.ssidConnectPending = false;
            return 2;
        }
        if (ssid.equals("\"" + targetSsid + "\"") || ssid.equals(this.targetSsid)) {
            showToastText(targetSsid + " " + getString(R.string.connect_status_on));
            // The password is dropped but the SSID kept, so isConnectedSsidAndTryConnectDevice can
            // still match it when 10030 refreshes the list.
            MainActivity.this.targetPassword = null;
            messageHandler.sendEmptyMessage(10030);

        } else {
            showToastText(targetSsid + " " + getString(R.string.connect_failed));
            Log.e(text, "hubin checkTargetWifiState() call showQRCodeErrorDlg() currentSsid=" + ssid + ",ssid=" + this.targetSsid);
            // Error type 4 reports the failed join; showQrCodeErrorDialog reads the target for the
            // dialog and then clears it.
            showQrCodeErrorDialog(4, null);
        }
        dismissLoadingDialog();
        return 0;
    }

    // 服务器更新提示  版本检测
    private void checkAppUpdate() {
        if (updateChecked) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isPingSuccess = AppUpdater.checkNetwork() == 0;
                Logger.logError("isPingSuccess=" + isPingSuccess + ",isEverytimeLaunchTipUpdate=" + false + ",isTipedUpdate=" + MainActivity.this.updateChecked);
                if (!isPingSuccess) {
                    return;
                }
                long currentTime = System.currentTimeMillis() / 1000;
                long tiped = PrefsHelper.getPrefFromApp("spkey_tiped_time", 0).intValue();
                // Example: stored 1000, now 90000 gives 89000 seconds, more than 86400, so the
                // updater runs without a date check.
                if (currentTime - tiped > 60 * 60 * 24) {//大于24小时，不按自然日，不是昨天算，直接大于24小时
                    Logger.logError("upgrade", "tiped > 1 days,so need checkUpdate");
                    AppUpdater.getInstance().release();
                    updateChecked = true;
                    return;
                }
                // Within 24 hours, a change of GMT calendar day still triggers it: stored at 23:00
                // and now 01:00 the next day is 2 hours apart, but the yyMMdd texts differ.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                String dateTiped = sdf.format(tiped * 1000);
                String dateToday = sdf.format(currentTime * 1000);
                if (!dateToday.equals(dateTiped)) {
                    Logger.logError("upgrade", "tiped on yesterday,so need checkUpdate");
                    AppUpdater.getInstance().release();
                    updateChecked = true;
                    return;
                }

                Logger.logError("upgrade", "tiped on today,so needn't checkUpdate");
                return;
            }
        }).start();
    }

    private void connectToSsid() {
        // 移动端根据二维码连接服务端wifi
        String currentSsid = getWifiSsid(this);
        Log.e(TAG, "ConnectSsid now, ssid =" + this.targetSsid + ", currentSsid = " + currentSsid);
        // A join starts only when the current SSID is unknown to this check or differs from the
        // target; otherwise the device auto-connect is tried straight away.
        if (currentSsid.equals("NULL") || !(currentSsid.equals("\"" + targetSsid + "\"") || currentSsid.equals(this.targetSsid))) {
            showLoadingDialog(getString(R.string.alert_connecting));
            LoadingDialog loadingDialog = super.loadingDialog;
            if (loadingDialog != null) {
                loadingDialog.showLoading(getString(R.string.alert_connecting));
            }

            // 启动连接指定的WiFi
            if (!mWifiAdmin.connectWifi(targetSsid, targetPassword)) {

                // 尝试重连一次
                for (int i = 0; i < 1; i++) {
                    WifiConfiguration wifiConfig = mWifiAdmin.findConfiguredNetwork(targetSsid);
                    if (wifiConfig != null) {
                        boolean isConnectSuccess = mWifiAdmin.enableNetwork2(wifiConfig);
                        if (WifiHelper.shouldReconnect()) {
                            mWifiAdmin.reconnectWifi();
                        }
                        Log.i(TAG, "reconnect_" + i + ", ssid=" + targetSsid + ", config.networkId=" + wifiConfig.networkId + ", isConnectSuccess=" + isConnectSuccess);
                    }
                }

            }
            // 400 ms after the join starts, ignoreWifiEvent is set so the next network change is
            // swallowed once instead of clearing the list mid-switch.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ignoreWifiEvent = true;
                }
            }, 400);
            // The timeout is removed by doesWhenWifiConnected when a connect event arrives while
            // ignoreWifiEvent is false.
            messageHandler.sendEmptyMessageDelayed(10036, 15000);
            return;
        }
        this.ssidConnected = false;
        isConnectedSsidAndTryConnectDevice();
    }

    /**
     * Clears the list, shows the title without a count and the empty view, and when a device was
     * selected posts 1 on MSG_DEV_DISCONNECTED so listeners of that channel can end the session.
     */
    private void doesWhenWifiDisconnected2() {
        String text = MainActivity.TAG;
        Log.e(text, "networkChange: doesWhenWifiDisconnected() set wifi_ssid=null, who=" + Logger.getCallerLocation(2));
        Log.e(text, "networkChange: doesWhenWifiDisconnected() set wifi_ssid=null, GlobalData.CURRENT_SELECTED_IP=" + AppConfig.currentSelectedIp);
        RemoteControl.getInstance().clearDeviceList();
        deviceList.clear();
        deviceListTitle.setText(getString(R.string.otm_devicelist));
        deviceAdapter.notifyDataSetChanged();
        documentListEmptyView.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(AppConfig.currentSelectedIp)) {
            LiveDataBus.getInstance().getChannel("MSG_DEV_DISCONNECTED", Integer.class).postValue(1);
        }

    }

    /**
     * Refreshes the list at once; only when ignoreWifiEvent is false does it cancel the 15-second
     * join timeout and check the target SSID.
     */
    private void doesWhenWifiConnected() {
        Log.e(TAG, "networkChange: doeshWhenWifiConnected() ssid=" + targetSsid + ", isCalledConnectSsid=" + ignoreWifiEvent + ", who=" + Logger.getCallerLocation(2));
        MainActivity.this.getDevices2("doeshWhenWifiConnected()");
        if (!ignoreWifiEvent) {
            messageHandler.removeMessages(10036);
            ignoreWifiEvent = false;
            this.checkTargetWifiState2();
        }
    }


    /**
     * Mirrors RemoteControl's device list onto the screen. A null or empty list shows the title
     * without a count and the empty view. Otherwise the list is replaced and the title gets the
     * count (three devices give the title plus " (3)"). The no-device layout is hidden and the
     * auto-connect is tried. whoCall is only logged.
     */
    private void getDevices2(String whoCall) {
        String text = MainActivity.TAG;

        Log.e(text, "getDevices() enter. whoCall=" + whoCall);
        Collection<DeviceInfo> devices = RemoteControl.getInstance().getDeviceList();
        if (devices == null || devices.size() < 1) {
            Log.e(text, "MainActivity getDevices() failed, devices == null || devices.size() < 1");


            deviceListTitle.setText(getString(R.string.otm_devicelist));
            deviceList.clear();
            deviceAdapter.setDevices(deviceList);
            deviceAdapter.notifyDataSetChanged();
            documentListEmptyView.setVisibility(View.VISIBLE);

        } else {
            documentListEmptyView.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);
            deviceList.clear();
            deviceList.addAll(devices);
            deviceAdapter.setDevices(deviceList);
            deviceAdapter.notifyDataSetChanged();
            if (deviceList.size() > 0) {
                deviceListTitle.setText(getString(R.string.otm_devicelist) + " (" + deviceList.size() + ")");
            }
            if (noDeviceLayout.getVisibility() == View.VISIBLE) {
                noDeviceLayout.setVisibility(View.GONE);
            }
            this.isConnectedSsidAndTryConnectDevice();
        }

    }


    /**
     * API 27 reads the active network's extra info, and the other versions read WifiManager. A
     * missing connection maps to "unknown id", and quotes are stripped, except below API 19, where
     * callers match both forms. Example: "Home" in quotes becomes Home.
     */
    public static String getWifiSsid(Context context) {
        WifiInfo wifi;
        if (Build.VERSION.SDK_INT == 27) {
            NetworkInfo info = ((ConnectivityManager) context.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "unknown id";
            }
            if (info.getExtraInfo() != null) {
                return info.getExtraInfo().replace("\"", "");
            }
            return "unknown id";
        }
        wifi = ((WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo();
        if (Build.VERSION.SDK_INT < 19) {
            return wifi.getSSID();
        }
        // WifiManager reports "<unknown ssid>" when not connected or not allowed to tell.
        String ssid = wifi.getSSID().replace("\"", "");
        return "<unknown ssid>".equals(ssid) ? "unknown id" : ssid;
    }

    private void addRemoteImageIfNeeded() {
        // The remote view is added at most once, since the field stays set afterwards, and only
        // when IrTransmitter.canTransmit is true.
        if (IrTransmitter.canTransmit(this) && this.remoteImageView == null) {
            this.remoteImageView = new RemoteImageView(this);
            this.remoteImageView.setIconEnable(false);
            this.remoteImageView.setDialogEnabled(true);
            this.mainRoot.addView(this.remoteImageView);
        }
    }

    /**
     * Runs on every onResume; the global layout listener added here is removed in onPause, so
     * those registrations do not pile up.
     */
    private void setupListeners() {
        // 扫描二维码
        findViewById(R.id.btn_qrscan).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openQrScan();
            }
        });

        pincodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Accepts the search IME action or an Enter key; keyEvent is null for IME actions.
                // Returning false leaves other actions to default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }
                if (TextUtils.isEmpty(pincodeEdit.getText())) {
                    // The error is cleared by layoutListener once the keyboard closes.
                    pincodeEdit.requestFocus();
                    pincodeEdit.setError(getString(R.string.pincode_empty_error));
                } else {
                    connectByPincode(pincodeEdit.getText().toString().trim());
                }
                return true;
            }
        });
        pincodeEdit.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            pincodeEdit.getWindowVisibleDisplayFrame(rect);
            int screenHeight = pincodeEdit.getRootView().getHeight();
            int heightDifference = screenHeight - rect.bottom;
            // Keyboard heuristic: a gap of 200 px or less between the root bottom and the visible
            // frame counts as hidden, which clears the error. Example: root 2000, frame bottom
            // 1900 gives a gap of 100, so it is cleared; frame bottom 1200 gives 800, so it is
            // kept. Clearing an error that is not there would lay the screen out again, and so
            // call this listener again, on every frame.
            if (heightDifference <= 200 && pincodeEdit.getError() != null) {
                pincodeEdit.setError(null);
            }
        }
    };

    private void initViews() {
        pincodeEdit = (EditText) findViewById(R.id.edit_pincode);
        noDeviceLayout = (RelativeLayout) findViewById(R.id.no_device_layout);
        wifiClosedLayout = (RelativeLayout) findViewById(R.id.wifi_closed_layout);
        setWifiTextView = (TextView) findViewById(R.id.set_wifi_textview);
        scanQrConnectButton = (Button) findViewById(R.id.btn_scanqr_connect);
        setWifiTextView.setOnClickListener(clickListener);
        scanQrConnectButton.setOnClickListener(clickListener);
        findViewById(R.id.image_setting).setOnClickListener(clickListener);
        findViewById(R.id.image_wifi).setOnClickListener(clickListener);

        deviceListTitle = (TextView) findViewById(R.id.textview_select_device);
        checkNetworkButton = (Button) findViewById(R.id.btn_check_network);
        checkNetworkButton.setOnClickListener(clickListener);
        mainRoot = (RelativeLayout) findViewById(R.id.main_root);
        deviceListView = (PullRefreshListView) findViewById(R.id.device_listview);

        documentListEmptyView = (LinearLayout) findViewById(R.id.document_list_empty_view);
        emptyFileHintIcon = (ImageView) findViewById(R.id.empty_file_hint_icon);
        emptyFileHintView = (TextView) findViewById(R.id.empty_file_hint_view);
        wifiButton = (TextView) findViewById(R.id.btn_wifi);

        // 加载空布局
        emptyFileHintIcon.setImageResource(R.mipmap.ic_no_device);

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                MainActivity.this.startActivity(intent);

            }
        });


        // The adapter is given the same list object this class refills, so each refill shows after
        // notifyDataSetChanged.
        deviceAdapter = new DeviceListAdapter(this, deviceList);
        deviceAdapter.setListener(this);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setPullRefreshInterface(new PullRefreshListView.RefreshCallback() {
            @Override
            public boolean refresh() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                MessageDispatcher.getInstance().sendEmptyMessage(10003);
                return true;
            }

            @Override
            public void onRefreshStart() {
            }

            @Override
            public void onRefreshFinished(boolean hasNewData) {
            }
        });

        if (skipSetup) {
            return;
        }
        // 版本检测
        checkAppUpdate();
        // 遥控控制
        addRemoteImageIfNeeded();

    }

    /**
     * With camera permission the scanner opens with request code 0, whose result comes back in
     * onActivityResult. Without it, a hint dialog asks for it with code 1000, continued in
     * onPermissionsGranted or onPermissionsDenied.
     */
    private void openQrScan() {
        Log.e(TAG, "openQRScanAcctivity ---- ");
        if (EasyPermissions.hasPermissions(this, Permissions.CAMERA_PERMISSIONS)) {
            if (Build.VERSION.SDK_INT >= 30) {
                startActivityForResult(new Intent(this, QrScanNewActivity.class), 0);
            } else {
                startActivityForResult(new Intent(this, QrScanNewActivity.class), 0);
            }
        } else {
            showResetHintDialog(getString(R.string.permission_camera_hint), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.open_camera_permission_first), 1000, Permissions.CAMERA_PERMISSIONS);
                }
            });
        }
    }

    /**
     * Input shorter than 6 characters is refused. A valid IPv4 address connects to the known
     * device with that address, or else straight to the address. Any other text is treated as a
     * pairing code, matched first against pin-enabled devices and otherwise decoded into an
     * address.
     */
    private void connectByPincode(String data) {
        if (data.length() < 6) {
            Toast.makeText(MainActivity.this, getString(R.string.pincode_input_length_error), Toast.LENGTH_SHORT).show();
            return;
        }
        DeviceInfo deviceInfo = null;
        // Queued before the delayed 10025 or 10038, so the loading dialog shows before the connect
        // starts.
        messageHandler.sendEmptyMessage(10037);
        String ip = null;
        String upperCaseData = data.toUpperCase();
        if (ActivityTracker.isValidIpv4(data)) {
            for (DeviceInfo candidate : AppConfig.getAllDevices()) {
                if (candidate.ip.equals(data)) {
                    deviceInfo = candidate;
                    break;
                }
            }
            AppConfig.connectState = 0;
            if (deviceInfo != null) {
                // A known address goes through the row-tap path, which keeps the device record for
                // ConnectedActivity.
                onDeviceClick(deviceInfo);
                return;
            } else {
                this.deviceInfo = null;
                this.devName = null;
                this.devIp = data;
                Message message = messageHandler.obtainMessage();
                message.what = 10025;
                message.obj = data;
                messageHandler.sendMessageDelayed(message, 100);
                return;
            }
        }

        // The code's bytes in the platform's default charset are put into 8 bytes, cut after 8 or
        // padded with zeros. Example: ABC123 gives its 6 bytes then two zeros, compared with each
        // device's pincodeBytes.
        byte[] pincodeData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        byte[] originData = upperCaseData.getBytes();
        if (originData.length <= 8) {
            System.arraycopy(originData, 0, pincodeData, 0, originData.length);
        } else {
            System.arraycopy(originData, 0, pincodeData, 0, 8);
        }

        for (DeviceInfo candidate : AppConfig.getAllDevices()) {
            if (candidate.isUsePinCode == 1) {
                if (ByteUtils.arraysEqual(candidate.pincodeBytes, pincodeData)) {
                    Log.e("Pincode", "pincodeBytes = " + Arrays.toString(pincodeData) + ", ip already exist, ip = " + candidate.ip);
                    deviceInfo = candidate;
                    ip = candidate.ip;
                    break;
                }
            }
        }

        AppConfig.connectState = 0;
        if (deviceInfo != null) {
            this.deviceInfo = deviceInfo;
            devName = deviceInfo.devname;
            devIp = deviceInfo.ip;
            // Bit 0 of receiverConfig; receiverConfig 5 (binary 101) gives 1.
            AppState.receiverScreenSupported = (byte) ((deviceInfo.receiverConfig >> 0) & 1);
        }
        // data only decides whether the input was usable; the connect message carries the
        // uppercased code in both the matched and the decoded case.
        if (!TextUtils.isEmpty(ip)) {
            data = ip;
        } else {
            data = IpCodeDecoder.resolveAddress(upperCaseData);
            this.deviceInfo = null;
            this.devName = null;
            this.devIp = data;
        }

        Log.e("Pincode", "acrossIpStr = " + upperCaseData + ", after parsePincodeStr  acrossIp= " + data);
        if (TextUtils.isEmpty(data)) {
            Toast.makeText(this, getString(R.string.ip_illegal), Toast.LENGTH_SHORT).show();
            // Queued behind the 10037 that shows the dialog.
            messageHandler.sendEmptyMessage(10035);
        } else {
            // A later failure then shows the retry hint in the 4240 case.
            connectRetryMode = 1;
            Message message = messageHandler.obtainMessage();
            message.what = 10025;
            message.obj = upperCaseData;
            messageHandler.sendMessageDelayed(message, 100);
        }
    }

    /**
     * Shared by several views and dispatched by view id: network check and Wi‑Fi text open system
     * Wi‑Fi settings, the scan button opens the scanner, and the setting icon opens
     * SettingsActivity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_check_network:
                case R.id.set_wifi_textview:
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                    break;
                case R.id.btn_scanqr_connect:
                    openQrScan();
                    break;
                case R.id.image_setting: // 设置
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    break;
                case R.id.image_wifi: // WiFi列表
                    // The Wi‑Fi list screen opens only while location is enabled; otherwise a
                    // toast explains.
                    if (AndroidUtils.isLocationEnabled(MainActivity.this)) {
                        startActivity(new Intent(MainActivity.this, WifiConnectActivity.class));
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.gps_unable), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Wake locks count holds by default, so acquiring only when not held keeps a single hold that
     * the one release in releaseWakeLock drops. The lock is made once and keeps the screen on,
     * dimmed.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        if (mPowerManager == null || mWakeLock == null) {
            mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "socketServer");
        }
        if (null != mWakeLock && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
            Log.e("hb_test", "onCreate() CALL mWakeLock.acquire()");
        }
    }

    private void releaseWakeLock() {
        if (null != mWakeLock) {
            mWakeLock.release();
        }
    }

    /**
     * Below API 33 a broadcast receiver listens for connectivity, Wi‑Fi state and connection
     * changes, from API 33 a Wi‑Fi NetworkCallback. Called in onResume and paired with
     * unregisterNetworkListener in onPause.
     */
    private void registerNetworkListener() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// 网络状态变化
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// WiFi开关状态变化
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);// 连接状态变化
            registerReceiver(wifiStateReceiver, intentFilter);
        } else {
            networkChangeListener = new NetworkChangeListener(MainActivity.this);
            networkChangeListener.startListening();
        }
    }

    /**
     * Shows the PIN entry dialog, replacing any earlier one and closing the loading dialog. It
     * cannot be cancelled by back or outside touch, so only its buttons close it.
     */
    private void showPinCodeDialog(int arg1) {
        dismissLoadingDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new InputDialog(MainActivity.this, 0, 8);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.showKeyboard();

        progressDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sendEmptyMessage leaves arg1 at 0, so the failure case shows the retry or plain
                // text, disconnects and resets the attempt flags.
                baseHandler.sendEmptyMessage(4240);
            }
        });

        progressDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = progressDialog.getInputText();
                // Mode 0 means a wrong PIN shows either the PIN error (arg1 2) or the plain
                // failure text, not the retry hint.
                connectRetryMode = 0;
                showLoadingDialog(getString(R.string.alert_connecting));
                MainActivity.super.loadingDialog.showLoading(getString(R.string.alert_connecting));
                // The PIN goes to RemoteControl for the device at devIp; the result comes back as
                // 4239 or 4240.
                RemoteControl.getInstance().setDeviceCode(devIp, pin);
            }
        });
    }


    /**
     * @param type   错误类型
     * @param qrCode 扫码结果
     */
    private void showQrCodeErrorDialog(int type, String qrCode) {
        // A new dialog is built on each call. Cancel closes it, OK closes it and opens system
        // Wi‑Fi settings, and showErrorHint gets the type, scan text and target before the target
        // is cleared.
        qrErrorDialog = new WifiErrorDialog(this);
        qrErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        qrErrorDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (qrErrorDialog != null) {
                    qrErrorDialog.dismiss();
                }
            }
        });
        qrErrorDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (qrErrorDialog != null) {
                    qrErrorDialog.dismiss();
                }
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                MainActivity.this.startActivity(intent);
            }
        });

        qrErrorDialog.showErrorHint(type, qrCode, targetSsid, targetPassword);
        if (!qrErrorDialog.isShowing()) {
            qrErrorDialog.show();
        }

        // Clearing the target ends the QR or NFC attempt, so a later list refresh or connect event
        // does not act on it.
        targetSsid = null;
        targetPassword = null;
    }

    /**
     * Runs the join for a pending QR or NFC attempt, creating mWifiAdmin on first use.
     */
    private void startConnectSsid2() {
        String text = MainActivity.TAG;
        Log.e(text, "startConnectSsid start wifi connect , " + "ssid = " + this.targetSsid + " , pwd = ***");
        if (this.mWifiAdmin == null) {
            this.mWifiAdmin = new WifiAdmin(this);
        }
        // When WifiAdmin reports a state other than 3, the attempt is dropped: a toast, empty
        // targets and cleared flags.
        if (this.mWifiAdmin.getWifiState() != 3) {
            Toast.makeText(this, getString(R.string.cannot_open_wifi), Toast.LENGTH_LONG).show();
            targetSsid = "";
            targetPassword = "";
            ssidConnectPending = false;
            connectByNfc = false;
            return;
        }
        Log.e(text, "startConnectSsid call connectSsid() & showLoadingDialog()");
        this.connectToSsid();
    }

    /**
     * Checks CHANGE_WIFI_STATE. If it is missing, a request with code 1002 is made only when no
     * rationale is due, and the method returns. onPermissionsGranted 1002 calls back here. Once
     * granted, it joins only if a QR or NFC attempt is pending.
     */
    private void checkChangeWifiPermission2() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CHANGE_WIFI_STATE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CHANGE_WIFI_STATE}, 1002);
            }
            return;
        }
        Log.e(TAG, "checkChangeWifiPermission call startConnectSsid()");
        if (ssidConnectPending || connectByNfc) {
            startConnectSsid2();
        }
    }


    /**
     * Undoes whichever listener registerNetworkListener set up for this API level.
     */
    private void unregisterNetworkListener() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            if (wifiStateReceiver != null) {
                unregisterReceiver(wifiStateReceiver);
            }
        } else {
            if (networkChangeListener != null) {
                networkChangeListener.stopListening();
            }
        }
    }


    /**
     * 处理扫码结果
     *
     * @param qrCode
     */
    public void dealWithQrResult(String qrCode) {
        // At least two parameters are needed. qc 1 with non-empty s and p is accepted. qc 1
        // missing either or with one empty gives error 2, qc 2 gives 3, and any other number gives
        // 1. A missing or non-numeric qc makes Integer.valueOf throw NumberFormatException, caught
        // in onActivityResult with a toast. Example: qc 1, s Lab, p empty gives error 2.
        Map<String, String> map = AndroidUtils.parseQrParams(qrCode);
        if (map == null || map.size() < 2) {
            Toast.makeText(MainActivity.this, getString(R.string.qrcode_cannot_connect), Toast.LENGTH_SHORT).show();
            return;
        }
        int qrCodeError = 0;
        targetSsid = null;
        targetPassword = null;
        // 二维码格式 {"qc":"1", "s":"<ssid>", "p":"<password>"}
        if (Integer.valueOf(map.get("qc")) == 1) {
            if (map.containsKey("s") && map.containsKey("p")) {
                targetSsid = map.get("s");
                targetPassword = map.get("p");

                if (TextUtils.isEmpty(targetSsid) || TextUtils.isEmpty(targetPassword)) {
                    qrCodeError = 2;
                }
            } else {
                qrCodeError = 2;
            }
        } else if (Integer.valueOf(map.get("qc")) == 2) {
            qrCodeError = 3;
        } else {
            qrCodeError = 1;
        }

        if (0 != qrCodeError) {
            Log.e(TAG, "dealWithQRResult call showQRCodeErrorDlg()");
            showQrCodeErrorDialog(qrCodeError, qrCode);
        } else {
            Log.e(TAG, "dealWithQRResult call checkChangeWifiPermission()");
            // Marks the QR attempt and starts the permission chain: location, overlay, Wi‑Fi
            // change, then startConnectSsid2.
            this.ssidConnectPending = true;
            ignoreWifiEvent = false;
            this.checkLocationPermission();
        }

    }

    /**
     * Used below API 33. state keeps the last detailed Wi‑Fi state seen by this receiver object,
     * and it is kept across re-registration.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        NetworkInfo.DetailedState state;
        final String tag = "network_receiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    NetworkInfo.DetailedState newState = info.getDetailedState();
                    Logger.warn("network_receiver", "onReceive() case2.1 action=" + action + ",getDetailedState()=" + newState);
                    // DISCONNECTED reports the drop at once; CONNECTING is ignored.
                    if (newState == NetworkInfo.DetailedState.DISCONNECTED) {//当前wifi断开
                        MainActivity.this.onWifiConnectionChanged(false);
                    } else if (newState == NetworkInfo.DetailedState.CONNECTING) { //wifi连接中
                    } else if (newState == NetworkInfo.DetailedState.CONNECTED) {//已经连接上wifi
                        // CONNECTED counts only after an earlier state has been seen, so the first
                        // report after this object is made never triggers a connect.
                        if (state != null) {//以前脱开现在连接,应该说连接到另一个wifi，应该触发从MSG_NETWORK_DISCONNECT到MSG_NETWORK_CONNECT这个过程。
                            MainActivity.this.onWifiConnectionChanged(true);
                        }
                    }
                    state = newState;
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            }
        }
    };

    @Override
    protected void showToastText(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up a vendor method by reflection and reads its int result for the given package: 0
     * means allowed, anything else not allowed. Any exception, such as the class not existing,
     * gives true.
     */
    public boolean isBackgroundStartAllowed(Context ctx, String pkg) {
        boolean isAllowd = true;
        try {
            int result = (int) Class
                    .forName("android.miui.AppOpsUtils")
                    .getMethod("getApplicationAutoStart",
                            new Class[]{Context.class, String.class})
                    .invoke(null, new Object[]{ctx, pkg});
            if (result != 0) {
                isAllowd = false;
            }
            return isAllowd;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Both network listeners end here. A set ignoreWifiEvent swallows this one event. A connect is
     * debounced, so several within 200 ms give one 1416. A disconnect waits 1500 ms with no target
     * SSID and 0 ms during a QR or NFC switch, so a quick reconnect can cancel it. Example: drop
     * then reconnect 300 ms later with no target leaves the list intact.
     */
    protected void onWifiConnectionChanged(boolean isWifiConnected) {
        Logger.logWithCaller("isWifiConnected=" + isWifiConnected + ", wifiSsid = " + getWifiSsid(this) + ", isNeedIgnoreWifiConnect = " + ignoreWifiEvent);
        if (this.ignoreWifiEvent) {//已经开始了发起连接指定的wifi操作，停止操作一次后直接返回，不再执行任何操作。
            this.ignoreWifiEvent = false;
            return;
        }
        if (isWifiConnected) {
            messageHandler.removeMessages(1416);
            messageHandler.sendEmptyMessageDelayed(1416, 200);
        } else {
            long delay = TextUtils.isEmpty(targetSsid) ? 1500 : 0;
            messageHandler.sendEmptyMessageDelayed(22678, delay);
        }
    }

    /**
     * Last overlay state read after returning from settings; also picks the delay before the next
     * read.
     */
    private int overlayPermissionState = 0;

    /**
     * Part of the QR or NFC chain. Without overlay permission the settings screen opens with code
     * 1004, and stoppedForPermission keeps onStop from dropping the target meanwhile. With it,
     * CanDrawOverlays gets 1 and the chain goes on to the Wi‑Fi change permission.
     */
    public void checkOverlayPermission() {
        int state = AppConfig.checkFloatPermission();
        //覆盖悬浮窗
        if (state != AppOpsManager.MODE_ALLOWED) {
            stoppedForPermission = true;
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1004);
        } else {
            LiveDataBus.getInstance().getChannel("CanDrawOverlays", Integer.class).setValue(1);
            this.checkChangeWifiPermission2();
        }
    }

    /**
     * Used from the onCreate hint; result code 1009 only re-reads the permission and does not
     * continue a connect chain.
     */
    public void requestOverlayPermission() {
        //覆盖悬浮窗
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 1009);
    }


    /**
     * Types 1 and 2 show the empty tag text, 4 the parameter text, 5 the Wi‑Fi text; any other
     * type shows nothing.
     */
    @Override
    public void onError(int type) {
        if (type == 2 || type == 1) {
            showToastText(getString(R.string.nfc_err_empty));
        } else if (type == 4) {
            showToastText(getString(R.string.nfc_err_parameter));
        } else if (type == 5) {
            showToastText(getString(R.string.nfc_err_wifi));
        }
    }


    /**
     * From API 33 the nearby Wi‑Fi permission set is requested, but the grant test looks only at
     * ACCESS_FINE_LOCATION; below it the location set is both tested and requested. Without it, a
     * hint dialog requests with code 1001, which on grant continues to checkOverlayPermission.
     */
    public void checkLocationPermission() {

        boolean result;
        String[] request;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            request = Permissions.NEARBY_WIFI_PERMISSIONS;
        } else {
            request = Permissions.LOCATION_PERMISSIONS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            result = permission == PackageManager.PERMISSION_GRANTED;
            Logger.logError("verifyLocationPermissions , locationPermission = " + permission + ", hasLocationPermission = " + result);
        } else {
            result = EasyPermissions.hasPermissions(this, request);
        }

        if (!result) {
            String[] permissionList = request;
            showResetHintDialog(getString(R.string.permission_gps_hint), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.open_location_permission_first), 1001, permissionList);
                }
            });
        } else {
            checkOverlayPermission();
        }
    }


    @Override
    public void finish() {
        Logger.logError(TAG, "finish -- next onDestroy");
        AppState.mainActivity = null;
        // On first launch only the activity finishes; afterwards, unless keepProcessAlive is set,
        // the task goes to the back and the process exits.
        if (PrefsHelper.getPrefFromApp("is_first_launch", Boolean.TRUE).booleanValue()) {
            super.finish();
        } else {
            if (!keepProcessAlive) {
                moveTaskToBack(true);
            }
            super.finish();
            if (!keepProcessAlive) {
                System.exit(0);
            }
        }
    }

    @Override
    public void onDeviceClick(DeviceInfo info) {
        // While a device is selected, a tap disconnects it and unlocks the list instead of
        // connecting; the next tap can then connect.
        if (!TextUtils.isEmpty(AppConfig.currentSelectedIp)) {
            RemoteControl.getInstance().disconnect2();
            deviceAdapter.setClickLocked(false);
            return;
        }
        this.deviceInfo = info;
        devName = info.devname;
        devIp = info.ip;
        AppState.receiverScreenSupported = (byte) ((info.receiverConfig >> 0) & 1);
        Log.e(TAG, "onConnectDevice() isInputedPinCode this.deviceInfo=" + this.deviceInfo.toString());

        // The loading dialog is queued first and the connect 100 ms later, so the dialog is up
        // before RemoteControl.connect2 runs.
        messageHandler.sendEmptyMessage(10037);
        Message message = messageHandler.obtainMessage();
        message.what = 10038;
        message.obj = info;
        messageHandler.sendMessageDelayed(message, 100);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.e(TAG, "onPermissionsGranted  requestCode = " + requestCode);
        // On API 30 and up the camera grant also needs phone state permission, asked with code
        // 1008, whose grant opens the scanner. Code 1001 continues to the overlay check and 1002
        // to the Wi‑Fi change check.
        if (requestCode == 1000) {// 打开相机
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (EasyPermissions.hasPermissions(this, Permissions.PHONE_STATE_PERMISSIONS)) {
                    startActivityForResult(new Intent(this, QrScanNewActivity.class), 0);
                } else {
                    EasyPermissions.requestPermissions(this, "", 1008, Permissions.PHONE_STATE_PERMISSIONS);
                }
            } else {
                startActivityForResult(new Intent(this, QrScanNewActivity.class), 0);
            }
        } else if (requestCode == 1001) {
            checkOverlayPermission();
        } else if (requestCode == 1002) {
            checkChangeWifiPermission2();
        } else if (requestCode == 1008) {// 打开相机
            startActivityForResult(new Intent(this, QrScanNewActivity.class), 0);
        }

    }

    @Override
    public void onWifiInfo(String wifiName, String wifiPassword) {

        // Credentials from an NFC tag, also replayed from onResume. Background start, overlay,
        // fine location and Wi‑Fi change must all be allowed; coarse location is only named in the
        // refusal toast.
        boolean isBgStart = isBackgroundStartAllowed(this, this.getPackageName());
        int f_permission = AppConfig.checkFloatPermission();
        int permission1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permission2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permission3 = ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE);
        String text = MainActivity.TAG;
        Log.e(text, "isBgStart = " + isBgStart + ", f_permission =" + f_permission + ", permission1 = " + permission1 + ", permission3 = " + permission3);

        if (isBgStart && f_permission == AppOpsManager.MODE_ALLOWED && permission1 == PackageManager.PERMISSION_GRANTED && permission3 == PackageManager.PERMISSION_GRANTED) {
            int status = RemoteControl.getInstance().getMirrorStatus2();
            // With mirroring active, media is stopped and ConnectedActivity opens for the current
            // device instead of switching Wi‑Fi.
            if (status > 0) {
                Log.e(text, "startMirror() before call stopMedia()");
                RemoteControl.getInstance().stopMedia2();
                Log.e(text, "startMirror() after call stopMedia()");
                showToastText(getString(R.string.zk_connected_channel));
                Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                intent.putExtra("devIp", devIp);
                intent.putExtra("devName", devName);
                intent.putExtra("deviceInfo", deviceInfo);
                intent.putExtra("isConnectByNFC", connectByNfc);
                startActivity(intent);
                return;
            }

            if (status == 1) {
                RemoteControl.getInstance().stopTffMirror2();
                if (ClientApp.getInstance().markService != null) {
                    ClientApp.getInstance().markService.setButtonsVisibility(8);
                }
            } else if (status > 1) {
                Log.e(text, "startMirror() before call stopMedia()");
                RemoteControl.getInstance().stopMedia2();
                Log.e(text, "startMirror() after call stopMedia()");
            }

            // A tag without a network name falls back to the current SSID when one can be read, so
            // the auto-connect targets the present network.
            String ssid = wifiName;
            if (TextUtils.isEmpty(wifiName)) {
                String currentSsid = getWifiSsid(this);
                if (!currentSsid.equals("unknown id") && !currentSsid.equals("NULL")) {
                    ssid = currentSsid;
                }
            }
            // Marks the NFC attempt and starts the same permission chain as a QR scan.
            connectByNfc = true;
            targetSsid = ssid;
            targetPassword = wifiPassword;
            checkLocationPermission();
        } else {
            // Lists each missing permission after the title; each item's leading separator depends
            // on whether the item just before it was added. Example: background allowed, overlay
            // and fine location denied gives title, overlay text, the separator, then location
            // text.
            StringBuilder msgBuilder = new StringBuilder(getString(R.string.toast_permission_title) + " ");
            if (!isBgStart) {
                msgBuilder.append(getString(R.string.toast_permission_backgroundstart));
            }
            if (f_permission != AppOpsManager.MODE_ALLOWED) {
                msgBuilder.append((isBgStart ? "" : "、") + getString(R.string.toast_permission_alertwindow));
            }
            if (permission1 != PackageManager.PERMISSION_GRANTED) {
                msgBuilder.append((f_permission == AppOpsManager.MODE_ALLOWED ? "" : "、") + getString(R.string.toast_permission_gps));
            }
            if (permission2 != PackageManager.PERMISSION_GRANTED) {
                msgBuilder.append((permission1 == PackageManager.PERMISSION_GRANTED ? "" : "、") + getString(R.string.toast_permission_wifilocation));
            }
            if (permission3 != PackageManager.PERMISSION_GRANTED) {
                msgBuilder.append((permission2 == PackageManager.PERMISSION_GRANTED ? "" : "、") + getString(R.string.toast_permission_wifistate));
            }
            Toast.makeText(this, msgBuilder.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the app settings dialog, with a reason picked by
        // request code: camera (1000), Wi‑Fi (1001) or phone state (1008).
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            if (requestCode == 1000) {// 打开相机权限
                new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom).setTitle(getString(R.string.permission_need_setting)).setRationale(getString(R.string.open_camera_permission_first)).build().show();
            } else if (requestCode == 1001) {// 打开wifi权限
                new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom).setTitle(getString(R.string.permission_need_setting)).setRationale(getString(R.string.permission_deny_cause_wifi_err)).build().show();
            } else if (requestCode == 1008) {// 打开电话状态权限
                new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom).setTitle(getString(R.string.permission_need_setting)).setRationale(getString(R.string.open_phone_state_permission_first)).build().show();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("onActivityResult", "onActivityResult() requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Code 0 is the scanner. Its result parcel's original text is URL-decoded and parsed; a
        // decoding or parsing exception other than an unsupported charset shows the cannot-connect
        // toast.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && intent != null) {
            HmsScan obj = intent.getParcelableExtra("scanResult");
            if (obj == null) {
                return;
            }
            String dsResult = obj.originalValue;

            Log.e("onActivityResult", "onActivityResult() qrResult = " + dsResult);

            // The scan text is URL-decoded before parsing; any failure here is logged and the
            // user is told the code cannot be used to connect.
            try {
                dsResult = URLDecoder.decode(dsResult, "utf-8");
                dealWithQrResult(dsResult);
            } catch (UnsupportedEncodingException tr) {
                tr.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, getString(R.string.qrcode_cannot_connect), Toast.LENGTH_SHORT).show();
            }
        }
        // Return from the overlay screen of the connect chain. The chain goes on at once and the
        // permission is read again after 500 ms if the last reading was not allowed, else at once.
        // The field starts at 0, the value of AppOpsManager.MODE_ALLOWED, so the first return
        // reads without delay.
        if (1004 == requestCode) {
            stoppedForPermission = false;
            checkChangeWifiPermission2();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    overlayPermissionState = AppConfig.checkFloatPermission();
                    Log.e(TAG, "after check f_permission=" + overlayPermissionState);
                    if (overlayPermissionState == AppOpsManager.MODE_ALLOWED) {
                        LiveDataBus.getInstance().getChannel("CanDrawOverlays", Integer.class).setValue(1);
                    }
                }
            }, overlayPermissionState != AppOpsManager.MODE_ALLOWED ? 500 : 0);
        }
        if (1009 == requestCode) {
            // Return from the onCreate overlay request: only re-reads and publishes
            // CanDrawOverlays, with the same delay rule written the other way round.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    overlayPermissionState = AppConfig.checkFloatPermission();
                    Log.e(TAG, "after check f_permission=" + overlayPermissionState);
                    if (overlayPermissionState == AppOpsManager.MODE_ALLOWED) {
                        LiveDataBus.getInstance().getChannel("CanDrawOverlays", Integer.class).setValue(1);
                    }
                }
            }, overlayPermissionState == AppOpsManager.MODE_ALLOWED ? 0 : 500);
        }

    }


    @Override
    public void onBackPressed() {
        // Two presses within 3 seconds exit; the first only shows a hint and arms the timer.
        if (exitTipShown) {
            finish();
        } else {
            showToastText(getString(R.string.exit_tip));
            exitTipShown = true;
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitTipShown = false;
                }
            }, 3000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String text = MainActivity.TAG;
        Log.e(text, "onCreate() enter.getIntent().getFlags()=" + getIntent().getFlags() + "; intent=" + getIntent().getAction());
        // Keeps the screen on while this window is visible; set before the view is created.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // Starts the mobile service before the views exist; onDestroy stops it.
        RemoteControl.getInstance().startTffMobileService2(this.getApplicationContext());
        AppState.mainActivity = this;
        // Tags held to the phone while this screen is in front come back through onNewIntent.
        nfcHelper.init(this, MainActivity.class, AppState.NOTIFICATION_FLAG);
        setContentView(R.layout.activity_main);


        initViews();
        acquireWakeLock();

        int f_permission = AppConfig.checkFloatPermission();
        // With overlay permission CanDrawOverlays gets 1 straight away; otherwise a hint dialog
        // leads to the settings request with code 1009.
        if (f_permission == AppOpsManager.MODE_ALLOWED) {
            LiveDataBus.getInstance().getChannel("CanDrawOverlays", Integer.class).setValue(1);
        } else {
            showResetHintDialog(getString(R.string.permission_float_dialog_hint), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestOverlayPermission();
                }
            });
        }
        Log.e(text, "onCreate() exit, xbase=" + getResources().getDimensionPixelOffset(R.dimen.xbase) + ",ybase=" + getResources().getDimensionPixelOffset(R.dimen.ybase));

    }


    @Override
    protected void onDestroy() {
        String text = MainActivity.TAG;
        Log.e(text, "onDestroy() enter.");
        // Cleanup order: wake lock, mirroring at status 1, notification 100, app state and queues,
        // then the mobile service.
        super.onDestroy();

        releaseWakeLock();
        if (1 == RemoteControl.getInstance().getMirrorStatus2()) {
            RemoteControl.getInstance().stopTffMirror2();
        }
        if (ClientApp.getInstance().markService != null) {
            ClientApp.getInstance().markService.setButtonsVisibility(8);
        }

        if (notificationManager != null) {
            notificationManager.cancel(100);// 将指定id的通知取消
        }

        AppState.exitApp(devIp);
        AppState.audios.clear();
        AppState.videos.clear();
        AppState.pendingMessages.clear();
        RemoteControl.getInstance().stopTffMobileService2(this);

        // On first launch the process keeps running; afterwards background processes of this
        // package are killed and the process exits.
        if (PrefsHelper.getPrefFromApp("is_first_launch", Boolean.TRUE).booleanValue()) {
            return;
        }

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(getPackageName());

        Log.e(text, "onDestroy() exit. before call System.exit(0)");

        System.exit(0);

        Log.e(text, "onDestroy() exit");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String text = MainActivity.TAG;
        Log.e(text, "onNewIntent() getAction = " + intent.getAction());
        // Tag intents are ignored on first launch and when there is no action; tag or NDEF
        // discovery goes to nfcHelper, which reports back through onWifiInfo or onError.
        if (PrefsHelper.getPrefFromApp("is_first_launch", Boolean.TRUE).booleanValue()) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) || intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            Log.e(text, "onNewIntent() getAction = " + intent.getAction());
            this.nfcHelper.setCallback(this);
            this.nfcHelper.onNewIntent(intent);
        }

    }


    @Override
    protected void onPause() {
        String text = MainActivity.TAG;
        Log.e(text, "onPause() enter.");
        super.onPause();
        // From here dispatcher codes no longer reach baseHandler, tags no longer come to this
        // screen first, and network events stop until onResume.
        MessageDispatcher.getInstance().unregister(baseHandler);
        nfcHelper.stopForegroundDispatch();
        this.pincodeEdit.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        unregisterNetworkListener();
        Log.e(text, "onPause() exit.");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart() === ");
    }


    @Override
    protected void onResume() {
        String text = MainActivity.TAG;
        Log.e(text, "onResume() enter.");
        super.onResume();

        // Re-registering the network listener below can report the network already in use; this
        // flag swallows that first report so the list is not cleared and rescanned.
        this.ignoreWifiEvent = true;
        this.setupListeners();

        // baseHandler starts getting dispatcher codes here, before the scan request 10032 is sent.
        MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), baseHandler);
        AppState.currentActivity = MainActivity.this;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        MessageDispatcher.getInstance().sendEmptyMessage(10032);

        registerNetworkListener();

        // An NFC Wi‑Fi switch saved in AppState is replayed once and then cleared.
        if (AppState.pendingWifiSwitch && !TextUtils.isEmpty(AppState.pendingWifiSsid)) {
            onWifiInfo(AppState.pendingWifiSsid, AppState.pendingWifiPassword);
            AppState.pendingWifiSwitch = false;
        }

        if (null != ClientApp.getInstance().markService) {
            ClientApp.getInstance().markService.setButtonsVisibility(8);
        }
        nfcHelper.startForegroundDispatch();

        Log.e(text, "onResume() exit.");
    }

    @Override
    protected void onStop() {
        String text = MainActivity.TAG;
        Log.e(text, "onStop() enter. isStopCausePermission = " + stoppedForPermission);
        super.onStop();
        // Leaving for the overlay settings screen keeps the pending QR or NFC attempt; any other
        // stop drops it and the target SSID.
        if (!this.stoppedForPermission) {
            this.connectByNfc = false;
            this.ssidConnectPending = false;
            targetSsid = null;
        }
        Log.e(text, "onStop() exit");
    }


    /**
     * From API 33, tracks Wi‑Fi networks with a NetworkCallback. Availability and loss are posted
     * with runOnUiThread into onWifiConnectionChanged, so the handler state is touched only on the
     * UI thread.
     */
    class NetworkChangeListener {
        private final ConnectivityManager connectivityManager;
        private ConnectivityManager.NetworkCallback networkCallback;

        public NetworkChangeListener(Context context) {
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        public void startListening() {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            this.networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.d("Main_NetworkListener", "--" + "NetworkCallback" + " onAvailable --");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MainActivity.this.onWifiConnectionChanged(true);
                        }
                    });
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    Log.d("Main_NetworkListener", "--" + "NetworkCallback" + " onLinkPropertiesChanged --");
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    Log.d("Main_NetworkListener", "--" + "NetworkCallback" + " onLosing --");
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.d("Main_NetworkListener", "--" + "NetworkCallback" + " onLost --");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MainActivity.this.onWifiConnectionChanged(false);
                        }
                    });
                }
            };
            // requestNetwork both listens and asks the system for a Wi‑Fi network; the request
            // stays active until stopListening unregisters the callback.
            connectivityManager.requestNetwork(request, this.networkCallback);
        }

        public void stopListening() {
            // Does nothing if startListening never ran, since the callback is made there.
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }

    }


}
