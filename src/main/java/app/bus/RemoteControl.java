/*
 * Acts as a process-wide singleton front end that turns app and UI calls into commands for a
 * remote receiver, sent through the UdpService held by ClientApplication and aimed mostly at
 * AppConfig.currentSelectedIp. connect2, connectByPinOrIp and disconnect2 change that target
 * through UdpService.prepareConnect, and the other methods read it at call time, so a command sent
 * before a connection goes to whatever address is stored. Playback methods that serve local
 * content start a WebServerManager server before sending the play command, and their stop
 * counterparts reverse that order. Shared state consists of AppConfig static fields, per-action
 * timestamps used to drop repeated calls within 1500 ms, and a reusable touch packet guarded by
 * touchLock. The int-returning methods use 0 for success and small positive codes for each early
 * failure. Apart from scanDevices2 and stopMediaProjection2, the methods use the UdpService
 * without a null check.
 */
package app.bus;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.resource.LayoutRes;

import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.ModeHolder;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.net.WebServerManager;
import com.torsavel.mobile.component.play.ScreenRecordService;
import com.torsavel.mobile.component.play.VideoRecordThread;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.IpCodeDecoder;
import com.torsavel.mobile.utils.Logger;
import com.torsavel.mobile.utils.PreferenceStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteControl {
    /**
     * Created lazily by getInstance under LOCK and never replaced afterwards.
     */
    private static RemoteControl instance;
    private static final String TAG = "for";
    /**
     * The time of the last accepted scan, in SystemClock.uptimeMillis terms. scanDevices2 drops
     * calls that arrive less than 1500 ms after it.
     */
    private long lastScanTime = 0L;
    /**
     * The time of the last accepted connect2 call. connect2 uses it to drop repeated taps within
     * 1500 ms.
     */
    private long lastConnectTime = 0L;
    /**
     * The time of the last accepted startMirrorPlay2 call, used by the same 1500 ms window.
     */
    private long lastMirrorTime = 0L;
    /**
     * The time of the last forwarded ACTION_MOVE. sendTouchEvent drops moves that arrive 40 ms or
     * less after it.
     */
    private long lastMoveTime = 0L;
    /**
     * Reused for every touch event instead of being reallocated. Bytes 1 to 60 hold up to ten
     * 6-byte pointer slots, and bytes 61 to 71 hold the header written by sendTouchEvent. Slots
     * past the current pointer count keep whatever an earlier event wrote.
     */
    public byte[] touchPacket = new byte[72];
    /**
     * Held by sendTouchEvent while it fills touchPacket and hands it to sendBufferCmd, so two
     * callers never interleave writes into the shared buffer.
     */
    public Lock touchLock = new ReentrantLock();
    /**
     * Selects how sendTouchEvent builds the packet. Value 2 sends raw view coordinates and can
     * report a tap as a zero pointer count, and any other value sends coordinates scaled to
     * 1920x1080.
     */
    private int touchMode = 0;
    /**
     * Set only when an ACTION_UP ends a short, nearly stationary press. It is cleared on every
     * down and move, so it always reflects the gesture that just ended.
     */
    private boolean isClick;
    /**
     * Recorded at ACTION_DOWN together with touchDownX and touchDownY, and compared at ACTION_UP
     * to decide whether the gesture counts as a click.
     */
    private long touchDownTime = 0;
    private float touchDownX;
    private float touchDownY;
    private static Object LOCK = new Object();

    private RemoteControl() {
    }

    public void setTouchMode(int mode) {
        touchMode = mode;
    }

    /**
     * Double creation is prevented by doing the null check and the construction inside the same
     * synchronized block.
     */
    public static RemoteControl getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new RemoteControl();
            }
        }
        return instance;
    }

    /**
     * Returns the SSID without surrounding quotes. The source depends on the API level: on 27 it
     * reads the active network's extra info, on other levels above 26 except 28 it returns the
     * literal "unknown id", and on 26 and below or on 28 it asks WifiManager.
     */
    private String getWifiSsid(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        String ssidStr = null;

        // Level 27 takes the ConnectivityManager path. Levels above 27 other than 28 fall through
        // to the fixed "unknown id", and so does 27 when there is no connected network or no extra
        // info.
        if (sdkInt > 26 && sdkInt != 28) {
            if (sdkInt == 27) {
                ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo netInfo = manager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    String str = netInfo.getExtraInfo();
                    if (str != null) {
                        return str.replace("\"", "");
                    }
                }
            }

            return "unknown id";
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Below level 19 the SSID is returned exactly as WifiManager gives it, with any quotes
        // left in place.
        if (sdkInt < 19) {
            ssidStr = wifiInfo.getSSID();
            return ssidStr;
        } else {
            return wifiInfo.getSSID().replace("\"", "");
        }
    }

    private String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    public void setPhotoRotation(int degrees) {
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendPhotoRotation(AppConfig.currentSelectedIp, degrees);
    }

    /**
     * 发送输入的文字
     */
    public void sendInputText(String text) {
        String ip = AppConfig.currentSelectedIp;
        if (!TextUtils.isEmpty(ip)) {
            UdpService udpService = ClientApplication.getInstance().udpService;
            udpService.sendInputCmd2(ip, text);
        }
    }

    /**
     * Does nothing when no device is selected. The selected address is only checked here and is
     * not passed on to sendPullplayDialog2.
     */
    public void answerPullPlay(int code) {
        String ip = AppConfig.currentSelectedIp;
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendPullplayDialog2(code);
    }

    /**
     * Sends only when a device is selected. The key is sent with two zero extra arguments.
     */
    public void sendRemoteKey(int key) {
        String ip = AppConfig.currentSelectedIp;
        if (!TextUtils.isEmpty(ip)) {
            UdpService udpService = ClientApplication.getInstance().udpService;
            udpService.sendServerScreenRemoteCmd2(ip, key, 0, 0);
        }
    }

    /**
     * A stop value of 0 asks the receiver to play file_name, and any other value sends a stop
     * instead. The selected address is not checked on either path.
     */
    public void setPlayFile(String file_name, int stop) {
        if (stop == 0) {
            UdpService udpService = ClientApplication.getInstance().udpService;
            String ip = AppConfig.currentSelectedIp;
            udpService.sendCameraPhotoPlay2(ip, file_name);
        } else {
            UdpService udpService = ClientApplication.getInstance().udpService;
            String ip = AppConfig.currentSelectedIp;
            udpService.sendCameraPhotoStop2(ip);
        }
    }

    public void sendRawControl(byte code, int ip3, int ip4, int lock, int host, int lookState, int lookMode) {
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendSmallBallUiEventWithExtras(code, ip3, ip4, lock, host, lookState, lookMode);
    }

    /**
     * Status 0 sends a volume-down command and status 1 a volume-up command with argument 0. Any
     * other status sends nothing and only logs.
     */
    public void setMediaVolume(int status) {
        Logger.error(TAG, "setMediaVol() enter. type=" + status);

        if (status == 0) {
            UdpService udpService = ClientApplication.getInstance().udpService;
            udpService.sendMovieVolSub();
        } else {
            if (1 == status) {
                UdpService udpService = ClientApplication.getInstance().udpService;
                udpService.sendMovieVolAdd(0);
            }
        }

        Logger.error(TAG, "setMediaVol() exit.");
    }

    /**
     * Empty or null aliases are ignored, so the stored device name stays unchanged.
     */
    public void setDeviceAlias(String newAlias) {
        if (!TextUtils.isEmpty(newAlias)) {
            AppConfig.setMobileDeviceName(newAlias);
        }
    }

    /**
     * Passes the projection permission Intent to ScreenRecordService as the "result_data" extra
     * and starts that service through the application context. The service therefore keeps no
     * reference to any Activity.
     */
    public void setProjectionResultData2(Intent data) {

        Logger.error(TAG, "setProjectionResultData() enter. data=" + data);
        Context context = ClientApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(context, ScreenRecordService.class);
        intent.putExtra("result_data", data);
        context = ClientApplication.getInstance().getApplicationContext();
        context.startService(intent);
        Logger.error(TAG, "setProjectionResultData() exit. data=" + data);

    }

    /**
     * Stores the value first and then publishes it on the "resolution_change" channel, so any
     * listener that reads getResolution in response sees the new value.
     */
    public void setResolution(int resolution) {
        PreferenceStore.setPreference("spkey_resolution", resolution);
        LiveDataBus.getInstance()
                .getChannel("resolution_change", Integer.class).setValue(resolution);
    }

    /**
     * Returns 1 without touching the player when no device is selected, otherwise forwards x and y
     * to the player's pen setting and returns 0.
     */
    public int setScreenPlayPan(int x, int y) {
        String ip = AppConfig.currentSelectedIp;
        if (TextUtils.isEmpty(ip)) {
            Logger.error(TAG, "setServerScreenPlayMarkingPan() failed, rstCode=1,cause by:ip=" + ip);
            return 1;
        }
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.getPlayer().setPenColorAndWidth(x, y);
        return 0;
    }

    public int setScreenPlayMode(int mode) {
        String ip = AppConfig.currentSelectedIp;
        if (TextUtils.isEmpty(ip)) {
            Logger.error(TAG, "setServerScreenPlayMode() failed, rstCode=1,cause by:ip=" + ip);
            return 1;
        }
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.getPlayer().setPlayMode(mode);
        return 0;
    }

    /**
     * Return codes: 1 for a null or empty path or address, 3 when the path ends in '/', 2 when the
     * file server fails to start, and 0 after the play command is sent. Example:
     * "/sdcard/doc/a.pdf" is served and announced as "a.pdf", with start and end passed through
     * unchanged.
     */
    public int startTffDocument2(String path, long start, long end) {
        String ip = AppConfig.currentSelectedIp;

        if (path != null && path.length() >= 1 && ip != null && ip.length() >= 1) {
            // A path with no '/' gives index -1, so substring(0) sends the whole path as the file
            // name.
            int delimiterIndex = path.lastIndexOf('/');
            String file_name = path.substring(delimiterIndex + 1);
            if (TextUtils.isEmpty(file_name)) {
                Logger.error(TAG, "startTffDocument() failed. file_name == null, rstCode=" + 3);
                return 3;
            }

            // The server has to be running before the command is sent, because the command carries
            // only the file name. If the server fails, nothing is sent to the receiver.
            if (!WebServerManager.getInstance().startFileServer(path)) {
                Logger.error(TAG, "startTffDocument() call startServer(path) failed. rstCode=" + 2);
                return 2;
            }

            UdpService udpService = ClientApplication.getInstance().udpService;
            udpService.sendDocumentPlay2(ip, file_name, start, end);

            Logger.error(TAG, "startTffDocument() exit.");

            return 0;
        }
        Logger.error(TAG, "startTffDocument() failed. path == null || path.length() < 1 || ip == null || ip.length() < 1. rstCode=" + 1);
        return 1;
    }

    /**
     * Unlike startTffDocument2, this rejects a path that contains no '/' with code 3. Codes 2 and
     * 0 mean the same as there, and isAutoPlay is passed straight to sendMoviePlay2.
     */
    public int startMedia2(int isAutoPlay, String dirPath) {
        String ip = AppConfig.currentSelectedIp;
        Logger.debug(TAG, "startMedia() enter.ip=" + ip + "; path=" + dirPath);
        if (TextUtils.isEmpty(dirPath) || dirPath.lastIndexOf('/') == -1) {
            Logger.debug(TAG, "startMedia() failed. path == null || path.lastIndexOf('/') == -1");
            return 3;
        }
        int delimiterIndex = dirPath.lastIndexOf('/');
        String file_name = dirPath.substring(delimiterIndex + 1);
        if (TextUtils.isEmpty(file_name)) {
            Logger.debug(TAG, "startMedia() failed. file_name == null, rstCode=" + 3);
            return 3;
        }

        boolean serverStartedSuccess = WebServerManager.getInstance().startFileServer(dirPath);
        Logger.error(TAG, "startMedia() call startServer(path) serverStartedSuccess=" + serverStartedSuccess + ", dirPath=" + dirPath);
        if (!serverStartedSuccess) {
            Logger.debug(TAG, "startMedia() call startServer(path) failed. rstCode=" + 2);
            return 2;
        }
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendMoviePlay2(isAutoPlay, ip, file_name);
        Logger.debug(TAG, "startMedia() exit.");
        return 0;
    }

    /**
     * Calls within 1500 ms of the last accepted one return silently. Example: accepted at 10000, a
     * call at 11000 is dropped, and a call at 11600 is sent.
     */
    public void startMirrorPlay2() {
        Logger.debug(TAG, "startTffMirror() enter.ip=" + AppConfig.currentSelectedIp);

        long currentMillis = SystemClock.uptimeMillis();
        if (currentMillis - lastMirrorTime < 1500L) {
            return;
        }
        lastMirrorTime = SystemClock.uptimeMillis();

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendMirrorPlay2(AppConfig.currentSelectedIp);
        Logger.debug(TAG, "startTffMirror() exit.");
    }

    public void startRemoteControl() {
        String ip = AppConfig.currentSelectedIp;
        if (!TextUtils.isEmpty(ip)) {
            UdpService udpService = ClientApplication.getInstance().udpService;
            udpService.sendRemoteControlStart2(ip, 0);
        }
    }

    public void startApp(String packageName) {
        String ip = AppConfig.currentSelectedIp;
        if (!TextUtils.isEmpty(ip)) {
            UdpService udpService = ClientApplication.getInstance().udpService;
            udpService.sendStartApp2(ip, packageName);
        }
    }

    /**
     * Returns 1 with no selected device and 2 with no container. Otherwise it inflates the screen
     * view into linearLayout, so it must run on the thread that owns that view hierarchy.
     */
    public int startServerScreenPlay(LinearLayout linearLayout) {
        String ip = AppConfig.currentSelectedIp;

        Logger.error(TAG, "startServerScreenPlay() enter :ip=" + ip);
        if (TextUtils.isEmpty(ip)) {
            Logger.error(TAG, "startServerScreenPlay() failed, rstCode=1,cause by:ip=" + ip);
            return 1;
        }
        if (linearLayout == null) {
            Logger.error(TAG, "startServerScreenPlay() failed, rstCode=" + 2 + ",cause by:(linearLayout == null)");
            return 2;
        }
        Context context = ClientApplication.getInstance().getApplicationContext();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(LayoutRes.subview_server_screen, null);
        linearLayout.addView(relativeLayout);

        // Both flags are set before the player starts and are cleared again by
        // stopServerScreenPlay2.
        AppConfig.serverScreenPlaying = 1;
        AppConfig.serverScreenActive = 1;

        // The player is attached to the new layout and its threads are started before the play
        // request goes out. stopServerScreenPlay2 sends the stop request first and only then stops
        // the threads.
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.getPlayer().attachToLayout(relativeLayout);
        udpService.getPlayer().startThreads();

        udpService = ClientApplication.getInstance().udpService;
        udpService.sendServerScreenPlay2(ip);
        return 0;
    }

    /**
     * Returns 1 with no selected device and 2 when the snapshot server cannot start with
     * snapshotListener. Only after the server is up does it send the snapshot request with the
     * given resolution.
     */
    public int startSnapshot(int resolution, BusSubscriber snapshotListener) {
        String ip = AppConfig.currentSelectedIp;
        if (TextUtils.isEmpty(ip)) {
            Logger.error(TAG, "startTffSnapshot() failed, rstCode=1,cause by:ip=" + ip);
            return 1;
        }
        boolean serverStartedSuccess = WebServerManager.getInstance().startSnapshotServer(snapshotListener);
        if (!serverStartedSuccess) {
            Logger.error(TAG, "startTffSnapshot() call startSnapServer(snapshotListener) failed. serverStartedSuccess=" + serverStartedSuccess + ",snapshotListener=" + snapshotListener);
            return 2;
        }
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendSnapshotCmd2(ip, resolution);
        return 0;
    }

    /**
     * The context argument is unused. The UDP service is started through ClientApplication, and
     * the method always returns 0.
     */
    public int startTffMobileService2(Context context) {
        Log.d(TAG, "startTffMobileService() enter.");

        ClientApplication.getInstance().startUdpService();

        Log.d(TAG, "startTffMobileService() exit.");
        return 0;
    }

    /**
     * Sends the stop command, shuts down the file server started by startMedia2 or
     * startTffDocument2, and resets the local config. It then sets the mode to 1.
     */
    public void stopMedia2() {
        Logger.debug(TAG, "stopMedia() enter.");

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendMovieStop2();

        WebServerManager.getInstance().stopFileServer(TAG + " case What.STOP_MOVIE");
        AppConfig.localConfig.reset();

        // notify may only be called while holding the ModeHolder monitor, otherwise Java throws
        // IllegalMonitorStateException. It wakes one thread waiting on that object after the mode
        // has changed.
        synchronized (ModeHolder.getInstance()) {
            ModeHolder.getInstance().setMode(1);
            ModeHolder.getInstance().notify();
        }

        Log.d(TAG, "stopMedia() exit.");
    }

    /**
     * The recorder and the projection are checked and stopped independently, so either one missing
     * does not stop the other from being torn down.
     */
    public void stopMediaProjection2() {
        Log.d(TAG, "stopMediaProjection() enter.");
        UdpService udpService;
        if (ClientApplication.getInstance().udpService != null) {
            udpService = ClientApplication.getInstance().udpService;
            udpService.stopVideoRecord();
        }
        if (ClientApplication.getInstance().screenRecordService != null) {
            ClientApplication.getInstance().screenRecordService.stopMediaProjection();
        }
        Log.d(TAG, "stopMediaProjection() exit.");
    }

    /**
     * Follows the same mode reset as stopMedia2, then also stops the local recording and the media
     * projection.
     */
    public void stopTffMirror2() {
        Logger.debug(TAG, "stopTffMirror() enter.");

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendMirrorStop2();

        synchronized (ModeHolder.getInstance()) {
            ModeHolder.getInstance().setMode(1);
            ModeHolder.getInstance().notify();
        }

        stopMediaProjection2();

        Logger.debug(TAG, "stopTffMirror() exit.");
    }

    /**
     * Returns 1 when no device is selected, otherwise sends the stop, halts the player threads,
     * clears both screen flags and returns 0.
     */
    public int stopServerScreenPlay2() {
        String ip = AppConfig.currentSelectedIp;
        if (TextUtils.isEmpty(ip)) {
            Logger.error(TAG, "stopServerScreenPlay() failed, rstCode=1,cause by:ip=" + ip);
            return 1;
        }
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendServerScreenStop2(ip);

        udpService = ClientApplication.getInstance().udpService;
        udpService.getPlayer().stopThreads();

        AppConfig.serverScreenPlaying = 0;
        AppConfig.serverScreenActive = 0;
        return 0;
    }

    /**
     * The context argument is unused. All services are stopped through ClientApplication, and the
     * method always returns 0.
     */
    public int stopTffMobileService2(Context context) {
        Log.d(TAG, "stopTffMobileService() enter.");

        ClientApplication.getInstance().stopServices();

        Log.d(TAG, "stopTffMobileService() exit.");
        return 0;
    }

    public void updateDataWhenWifiConnected2(Context context) {
        Logger.error(TAG, "updateDataWhenWifiConnected() enter.");

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipInt = wifiInfo.getIpAddress();
        String ipStr = intToIp(ipInt);

        String ssid = getWifiSsid(context);
        AppConfig.currentWifiSsid = ssid;
        if (ipStr == null) {
            ipStr = ssid;
        }
        AppConfig.localIp = ipStr;

        if (ipStr != null) {
            // Integer.parseInt throws NumberFormatException if the text after the last dot is not
            // a number.
            int lastDotIndex = ipStr.lastIndexOf(".");
            AppConfig.localIpSuffix = Integer.parseInt(AppConfig.localIp.substring(lastDotIndex + 1));
        }

        Logger.error(TAG, "updateDataWhenWifiConnected() exit. GlobalData.CURRENT_WIFI_SSID" +
                "=" + AppConfig.currentWifiSsid + ",GlobalData.LOCAL_IP=" + AppConfig.localIp
                + ",GlobalData.LOCAL_IP_SUFFIX=" + AppConfig.localIpSuffix);
    }

    /**
     * Stores the pincode and sends it to the device for checking.
     *
     * @param ip
     * @param pincode
     */
    public void setDeviceCode(String ip, String pincode) {
        // The pincode is stored in AppConfig before the check request is sent, so later code can
        // read it while the reply is pending.
        AppConfig.pincode = pincode;
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendCheckPincodeCmd(ip, pincode);
    }

    public void clearDeviceList() {
        AppConfig.clearDevices();
    }

    /**
     * Drops calls within 1500 ms of the last accepted connect. prepareConnect receives the old
     * target from currentSelectedIp, which is why the new address is stored only at the end.
     */
    public void connect2(DeviceInfo deviceInfo) {
        long currentTime = SystemClock.uptimeMillis();
        if (currentTime - lastConnectTime < 1500L) {
            return;
        }
        lastConnectTime = SystemClock.uptimeMillis();
        String ip = deviceInfo.ip;
        byte compatibleId = deviceInfo.compatibleId;

        Logger.debug(TAG, "connect() enter. before call manualSendMobileDevConnect() ip=" + deviceInfo.ip
                + ",compatibleId = " + compatibleId);

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.prepareConnect(AppConfig.currentSelectedIp, ip);
        // Devices whose compatibleId is 6 or higher are reached by opening a TCP socket. Lower
        // values get the UDP connect message that expects a reply, and both paths pass 1 as the
        // second argument.
        if (compatibleId >= 6) {
            udpService = ClientApplication.getInstance().udpService;
            udpService.openTcpSocketAndTryConnect2(ip, 1, "");
        } else {
            udpService = ClientApplication.getInstance().udpService;
            udpService.sendMobieDevConnectNeedReply2(ip, 1);
        }
        AppConfig.setCurrentSelectedIp(ip);
        Logger.debug(TAG, "connect() exit. after call manualSendMobileDevConnect() ip=" + deviceInfo.ip);
    }

    /**
     * A stop-all notice goes to AppStatusManager's address first when the app is not free. Then
     * the disconnect is sent, and finally prepareConnect clears the target by moving from the old
     * address to "".
     */
    public void disconnect2() {
        String ip = AppConfig.currentSelectedIp;
        Logger.debug(TAG, "disconnect() enter to call manualSendMobileDevDisonnect() connected_ip=" + ip);

        UdpService udpService;
        if (!AppStatusManager.isFree()) {
            udpService = ClientApplication.getInstance().udpService;
            udpService.sendStopAllNotify2(AppStatusManager.getAddress());
        }
        udpService = ClientApplication.getInstance().udpService;
        udpService.sendDisconnect(ip);

        // Blocks the calling thread for 100 ms between the disconnect notice and resetting the
        // connection target.
        SystemClock.sleep(100L);

        udpService = ClientApplication.getInstance().udpService;
        udpService.prepareConnect(ip, "");
    }

    /**
     * Looks the name up in AppConfig by address and returns whatever that lookup gives, logging it
     * on the way.
     */
    public String getDevName2(String ip) {
        Log.d(TAG, "getDevName() enter.");
        String devName = AppConfig.getDeviceName2(ip);
        Log.d(TAG, "getDevName() devName=" + devName);
        return devName;
    }

    public Collection<DeviceInfo> getDeviceList() {
        return AppConfig.getAllDevices();
    }

    /**
     * 获取镜像投屏状态
     * 0 - 空闲中、 1 - 投屏中
     * 10 - 播放中、 11 - 停止中
     * 2 - 播放视频中
     * 3 - 播放音频中
     * 4 - 播放图片中
     */
    public int getMirrorStatus2() {
        AppStatusManager.EnumAppStatus appStatus = AppStatusManager.getStatus();
        int status = 0;
        Logger.error(TAG, "getMirrorStatus() enter. appStatus=" + appStatus);
        if (AppStatusManager.EnumAppStatus.free != appStatus) {
            if (AppStatusManager.EnumAppStatus.played_mirror == appStatus) {
                status = 1;
            } else if (AppStatusManager.EnumAppStatus.played_video == appStatus) {
                status = 2;
            } else if (AppStatusManager.EnumAppStatus.played_music == appStatus) {
                status = 3;
            } else if (AppStatusManager.EnumAppStatus.played_photo == appStatus) {
                status = 4;
            } else if (AppStatusManager.isPlaying()) {
                status = 10;
            } else if (AppStatusManager.isStopping()) {
                status = 11;
            }
        }
        Logger.error(TAG, "getMirrorStatus() exit.");
        return status;
    }

    public String getConnectedDevice() {
        return AppConfig.getMobileDeviceName();
    }

    /**
     * Returns 1 with no selected device and 2 when screenWH has fewer than two slots. Otherwise it
     * writes the cached receiver width and height into indexes 0 and 1 and returns 0.
     */
    public int getReceiverScreenSize(int[] screenWH) {
        String ip = AppConfig.currentSelectedIp;
        if (TextUtils.isEmpty(ip)) {
            Logger.error(TAG, "procClickEvent() failed, rstCode=1,cause by:ip=" + ip);
            return 1;
        }
        if (screenWH == null || screenWH.length < 2) {
            Logger.error(TAG, "procClickEvent() failed, rstCode=" + 2 + ",cause by:(receiver_screen_wh" +
                    " == null || receiver_screen_wh.length < 2)");
            return 2;
        }
        screenWH[0] = AppConfig.receiverWidth;
        screenWH[1] = AppConfig.receiverHeight;
        return 0;
    }

    public int getResolution() {
        // Returns 1 when no resolution has been stored yet through setResolution.
        return PreferenceStore.getPreference("spkey_resolution", 1).intValue();
    }

    /**
     * ClientApplication is initialized before Logger, so only Log.d is used until the Logger is
     * set up. The level is fixed at 4, and the method always returns 0.
     */
    public int init2(Context context) {
        Log.d(TAG, "init() enter.");

        ClientApplication.getInstance().initialize(context);

        Logger.init(context);
        Logger.setLevel(4);

        Log.d(TAG, "init() exit.");

        return 0;
    }

    /**
     * Only checks whether AppConfig holds an entry for the address and does not contact the
     * device.
     */
    public boolean isDeviceExisted2(String ip) {
        DeviceInfo deviceInfo = AppConfig.getDeviceInfo(ip);

        Logger.error(TAG, "isDeviceExisted() enter. ip=" + ip);
        if (deviceInfo == null) {
            Logger.error(TAG, "isDeviceExisted(), device is not exist. deviceInfo == null, rstCode=" + 1);
            return false;
        }
        return true;
    }

    public boolean isScreenRecording() {
        ScreenRecordService screenRecordService = ClientApplication.getInstance().screenRecordService;
        if (screenRecordService == null) {
            return false;
        }
        screenRecordService = ClientApplication.getInstance().screenRecordService;
        // Recording while the service holds a projection. A missing service counts as not recording.
        return screenRecordService.mediaProjection != null;
    }

    public void pausePlay2() {
        Logger.error(TAG, "pausePlay() enter.");

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendMoviePause2();

        Logger.error(TAG, "pausePlay() exit.");
    }

    /**
     * Stores the flag as 1 or 0 in VideoRecordThread's static field, where it affects every
     * recording thread at once.
     */
    public void setVideoRecordEnabled(boolean isEnabled) {
        VideoRecordThread.recordEnabled = isEnabled ? 1 : 0;
    }

    /**
     * Builds touchPacket from the event and sends it to the selected device as a buffer command.
     * width and height are the size of the view the event came from, and both must be nonzero
     * because each pointer is divided by them in either mode.
     */
    public void sendTouchEvent(MotionEvent motionEvent, int width, int height) {
        int action = motionEvent.getAction();
        int maskedAction = motionEvent.getActionMasked();
        int pointerCount = motionEvent.getPointerCount();

        // The action codes 0, 1 and 2 are Android's ACTION_DOWN, ACTION_UP and ACTION_MOVE.
        // Secondary-pointer events have other values from getAction and skip all three branches,
        // but they are still sent.
        if (action == 2) {
            isClick = false;
            long currentTime = SystemClock.uptimeMillis();
            // Moves are limited to one every 40 ms. A dropped move sends nothing, so the receiver
            // simply sees the next move after the gap.
            if (currentTime - lastMoveTime <= 40L) {
                return;
            } else {
                lastMoveTime = SystemClock.uptimeMillis();
            }
        } else if (action == 0) {
            touchDownTime = SystemClock.uptimeMillis();
            touchDownX = motionEvent.getX(0);
            touchDownY = motionEvent.getY(0);
            isClick = false;
        } else if (action == 1) {
            // A release counts as a click when the press lasted at most 400 ms and the first
            // pointer moved less than 10 px on each axis. Example: down at (100,100), up at
            // (106,95) after 300 ms is a click.
            long downTime = SystemClock.uptimeMillis() - touchDownTime;
            boolean xDiffOk = Math.abs(motionEvent.getX(0) - touchDownX) < 10.0F;
            boolean yDiffOk = Math.abs(motionEvent.getY(0) - touchDownY) < 10.0F;
            boolean timeOk = downTime <= 400L;
            if (timeOk && xDiffOk && yDiffOk) {
                isClick = true;
            }
        }

        // The lock is held until after sendBufferCmd returns, because that call is given the
        // shared buffer itself rather than a copy.
        touchLock.lock();
        int touchMode = this.touchMode;
        // With mode 2 the header byte is 1, and a click sends pointer count 0. Any other mode
        // sends header byte 2 with the real pointer count.
        if (touchMode == 2) {
            touchPacket[0] = 1;
            if (isClick) {
                touchPacket[61] = 0;
            } else {
                touchPacket[61] = (byte) pointerCount;
            }
        } else {
            touchPacket[0] = 2;
            touchPacket[61] = (byte) pointerCount;
        }

        touchPacket[62] = (byte) touchMode;
        // The same four action bytes go into two places, 63 to 66 and 67 to 70, and byte 71
        // repeats the mode from byte 62.
        byte[] actionBytes = ByteUtils.intToBytesLE(action);
        System.arraycopy(actionBytes, 0, touchPacket, 63, 4);
        System.arraycopy(actionBytes, 0, touchPacket, 67, 4);
        touchPacket[71] = (byte) this.touchMode;

        // each pointer takes 6 bytes: masked action, index, x (2 bytes LE), y (2 bytes LE)
        int offset;
        // At most ten pointers are written, which fills bytes 1 to 60 exactly. Coordinates are
        // stored as two bytes each, low byte first.
        for (int i = 0; i <= pointerCount - 1 && i < 10; ++i) {
            offset = i * 6;
            touchPacket[offset + 1] = (byte) maskedAction;
            touchPacket[offset + 2] = (byte) i;
            int originalX = (int) motionEvent.getX(i);
            int originalY = (int) motionEvent.getY(i);
            // Outside mode 2, x is scaled to a 1920-wide space and y to a 1080-high space.
            // Example: x=540 in a 1080-wide view becomes 960, stored as bytes 0xC0, 0x03. y=1200
            // in a 2400-high view becomes 540.
            int scaledX = originalX * 1920 / width;
            int mode = this.touchMode;
            if (mode == 2) {
                touchPacket[offset + 3] = (byte) (originalX & 255);
                touchPacket[offset + 4] = (byte) (originalX >> 8 & 255);
            } else {
                touchPacket[offset + 3] = (byte) (scaledX & 255);
                touchPacket[offset + 4] = (byte) (scaledX >> 8 & 255);
            }
            int scaledY = originalY * 1080 / height;
            if (mode == 2) {
                touchPacket[offset + 5] = (byte) (originalY & 255);
                touchPacket[offset + 6] = (byte) (originalY >> 8 & 255);
            } else {
                touchPacket[offset + 5] = (byte) (scaledY & 255);
                touchPacket[offset + 6] = (byte) (scaledY >> 8 & 255);
            }
        }

        UdpService udpService = ClientApplication.getInstance().udpService;
        String ip = AppConfig.currentSelectedIp;
        udpService.sendBufferCmd(ip, 0, touchPacket);
        touchLock.unlock();
    }

    /**
     * The package list is stored in AppConfig even when no device is selected. The request itself
     * is sent only when one is.
     */
    public void requestApps(List<String> packageNames) {
        String ip;
        AppConfig.appPackageNames = packageNames;
        ip = AppConfig.currentSelectedIp;
        if (!TextUtils.isEmpty(ip)) {
            UdpService udpService = ClientApplication.getInstance().udpService;
            udpService.sendGetApps2(ip);
        }

    }

    public void resumePlay2() {
        Logger.error(TAG, "resumePlay() enter.");

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendMovieResume2();

        Logger.error(TAG, "resumePlay() exit.");
    }

    public void sendSensorData(float x, float y, float z) {
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendPhotoTouch(x, y, z);
    }

    /**
     * Does nothing if the UDP service is not running or a scan was accepted less than 1500 ms ago.
     * Otherwise it empties the device list before sending the discovery probe, so the list starts
     * fresh for that probe.
     */
    public void scanDevices2() {
        if (ClientApplication.getInstance().udpService == null) {
            Log.d(TAG, "scanDevices() failed, ClientApplication.getInstance().udpService == null");
            return;
        }
        long currentTime = SystemClock.uptimeMillis();
        if (currentTime - lastScanTime < 1500L) {
            return;
        } else {
            lastScanTime = SystemClock.uptimeMillis();
        }
        AppConfig.clearDevices();

        Log.e("broadcast_debug", "scanDevices() before call udpService.getDeviceList()");
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendDiscoveryProbe();

        Log.d(TAG, "scanDevices() exit.");
    }

    /**
     * Any running session is stopped and the current device disconnected first. Input that is not
     * a valid IPv4 address is then treated as a pincode, and its target address is resolved before
     * connecting.
     */
    public void connectByPinOrIp(String pinOrIp) {
        UdpService udpService;
        if (!AppStatusManager.isFree()) {
            udpService = ClientApplication.getInstance().udpService;
            udpService.sendStopAllNotify2(AppStatusManager.getAddress());
        }
        udpService = ClientApplication.getInstance().udpService;
        udpService.sendDisconnect(AppConfig.currentSelectedIp);
        if (!ActivityTracker.isValidIpv4(pinOrIp)) {
            // The pincode is compared as exactly 8 bytes: longer input is cut to 8 and shorter
            // input is padded with zeros. Example: "1234" becomes its four ASCII bytes followed by
            // four zero bytes.
            byte[] pinBytes = new byte[8];
            byte[] pinOrIpBytes = pinOrIp.getBytes();
            if (pinOrIpBytes.length > 8) {
                System.arraycopy(pinOrIpBytes, 0, pinBytes, 0, 8);
            } else {
                System.arraycopy(pinOrIpBytes, 0, pinBytes, 0, pinOrIpBytes.length);
            }

            Collection<DeviceInfo> devList = AppConfig.getAllDevices();
            // The decoded address is the default target. A known device that uses a pincode with
            // matching bytes overrides it with that device's address, and the first match ends the
            // search.
            String notUsePinCode = IpCodeDecoder.resolveAddress(pinOrIp);
            Iterator iterator = devList.iterator();
            while (iterator.hasNext()) {
                DeviceInfo devInfo = (DeviceInfo) iterator.next();
                if (devInfo.isUsePinCode == 1 && ByteUtils.arraysEqual(devInfo.pincodeBytes, pinBytes)) {
                    Logger.error("Pincode", "pincodeBytes = "
                            + Arrays.toString(pinBytes) + ", ip already exist, ip = " + devInfo.ip);
                    notUsePinCode = devInfo.ip;
                    break;
                }
            }

            udpService = ClientApplication.getInstance().udpService;
            udpService.prepareConnect(AppConfig.currentSelectedIp, notUsePinCode);
            udpService = ClientApplication.getInstance().udpService;
            // The original pincode text goes along with the resolved address. The direct-IP branch
            // passes an empty string instead.
            udpService.openTcpSocketAndTryConnect2(notUsePinCode, 1, pinOrIp);
        } else {  // connect by ip
            udpService = ClientApplication.getInstance().udpService;
            udpService.prepareConnect(AppConfig.currentSelectedIp, pinOrIp);
            udpService = ClientApplication.getInstance().udpService;
            udpService.openTcpSocketAndTryConnect2(pinOrIp, 1, "");
        }
    }

    /**
     * Passes the progress value unchanged to the receiver, with no range check here.
     */
    public void seekMediaProgress2(int progressValue) {
        Logger.error(TAG, "seekMediaProgress() enter. progress=" + progressValue);

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendMoviePos2(progressValue);

        Logger.error(TAG, "seekMediaProgress() exit.");
    }

    /**
     * Status 13 additionally sends microphone status 1. Status 1 additionally refreshes the UDP
     * service's time data, sets controlStatus to 1 and records the selected address as remoteIp.
     * Every status, including these two, then sends the status change to the selected device.
     */
    public void sendCameraStatus(int status) {
        if (status == 13) {
            UdpService udpService = ClientApplication.getInstance().udpService;
            String ip = AppConfig.currentSelectedIp;
            udpService.sendMicrophoneStatus2(ip, 1);
        } else if (status == 1) {
            UdpService udpService = ClientApplication.getInstance().udpService;
            udpService.updateDataTime();
            AppConfig.controlStatus = 1;
            String ip = AppConfig.currentSelectedIp;
            AppConfig.remoteIp = ip;
        }
        UdpService udpService = ClientApplication.getInstance().udpService;
        String ip = AppConfig.currentSelectedIp;
        udpService.sendCameraStatusChange2(ip, status);
    }
}
