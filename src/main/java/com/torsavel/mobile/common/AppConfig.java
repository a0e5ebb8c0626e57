/*
 * Process-wide static state for the sender app: ports, statistics, mirror and receiver parameters,
 * and a table of discovered receivers keyed by IP. addDevice inserts or refreshes a DeviceInfo
 * under deviceLock, updateResponseTime updates its timestamp, and removeOldDevices drops entries
 * not heard from within their per-device timeout. setCurrentSelectedIp persists the chosen
 * receiver and moves its IP to the end of a recent-IP list. That list is kept in preferences as
 * IPs each followed by "a". It also sets mirrorState from bit 0 of that device's protocolConfig.
 * The phone's display name goes through preferences under nameLock, capped at 16 characters.
 */
package com.torsavel.mobile.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.PlayerState;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.Logger;
import com.torsavel.mobile.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppConfig {

    public static int udpPort;
    public static int tcpPort;
    public static int videoPort;
    public static int audioPort;
    public static int controlPort;

    public static PlayerState localConfig = new PlayerState();

    public static int connectState;
    public static int displayMode = 1;
    public static boolean isConnected;
    public static String lastError = "";
    public static int errorCount = 0;

    public static int frameIndex = 0;
    public static int frameCount = 0;
    public static int bufferSize = 0;
    public static int txBytes = 0;
    public static int rxBytes = 0;
    public static int tcpTxPackets = 0;
    public static int tcpRxPackets = 0;
    public static int udpTxPackets = 0;
    public static int udpRxPackets = 0;
    public static int dropCount = 0;
    public static int retransmitCount = 0;

    public static int bitrateKbps = 0;
    public static int fpsLimit = 0;
    public static int qualityLevel = 0;
    public static byte videoCodec;
    public static int rotation = 0;
    public static int screenWidth = 1920;
    public static int screenHeight = 1080;
    public static boolean isMirroring;

    public static byte inputMode = 0;
    public static boolean hasSelectedIp;

    public static byte audioCodec;

    public static byte protocolLevel;
    public static String sessionToken;

    public static int retryCount;
    public static int connectTimeoutMs = 3000;
    public static int heartbeatMs = 1000;

    public static boolean isPinRequired;

    public static int lossCount;

    public static int pendingCmdCount;
    public static int touchCount;

    public static int pullPlayState = 0;

    public static long lastTimestamp = 0L;
    public static String statusText;


    /* =========================================================
     *  会话 / 镜像参数
     * ========================================================= */
    /** Action (1 mirror ... 10 remote) waiting for the receiver's permission; see checkMirrorAuth. */
    public static int pendingAction = 0;
    public static boolean wifiConnected;
    /** The mirror data socket, set once the receiver accepts mirroring. */
    public static java.nio.channels.SocketChannel SOCKET;
    public static boolean giveupHostDialogShowing;

    /** Receiver-appointed mirror mode: 1 or 2 make the receiver's size win. */
    public static int receiverAppointMode = 0;
    public static int flagU = 0;
    public static int flagW = 0;
    /** The receiver's screen size; touches are scaled to it. */
    public static int receiverWidth = 1920;
    public static int receiverHeight = 1080;
    public static int lastReceiverWidth;
    public static int lastReceiverHeight;
    public static int receiverScreenCount;
    public static int preReceiverScreenCount;

    /** The phone: real display size, name, Android release, mirror encoder size and dpi. */
    public static int realWidth;
    public static int realHeight;
    public static String deviceName;
    public static String osVersion;
    public static int recordWidth;
    public static int recordHeight;
    public static int deviceDpi;
    /** True on a large screen (tablet). */
    public static boolean screenRecordService;

    public static String pincode;
    public static String currentWifiSsid;
    public static int localIpSuffix;
    /** Package names shown in the receiver's app picker. */
    public static List<String> appPackageNames;
    public static int controlStatus;
    public static int serverScreenPlaying;
    public static int serverScreenActive;
    /** Receiver-screen player: 0 touch, 1 paint; 0 Surface / 1 Texture view. */
    public static int paintMode = 0;
    public static int videoViewType = 0;
    /** 0 turns off the receiver-screen frame timeout; 0 in decodeEnabled drops decoded frames. */
    public static int timeoutEnabled = 1;
    public static int decodeEnabled = 1;
    /** The command TouchPadView's touches go out as. */
    public static int touchCommand = com.torsavel.mobile.component.net.UdpService.CMD_TOUCH;
    /** UDP target typed in the settings, handed to UdpService.setTarget. */
    public static String pendingUdpTarget;
    public static boolean keepAliveOnPause;
    public static int screenPlayState;


    public static void clearState(int uiId) {

    }


    public static String cachedDevName;
    public static Bitmap screenshot;
    public static Context appContext;
    public static boolean isStarted;


    /* =========================================================
     *  线程同步
     * ========================================================= */

    public static int queueIndex = 0;             // 任务队列索引
    public static Lock indexLock = new ReentrantLock();

    private static byte mirrorState = 1;
    private static Lock stateLock = new ReentrantLock();


    /* =========================================================
     *  IP管理
     * ========================================================= */
    public static String localIp = "0.0.0.0";
    public static Lock ipLock = new ReentrantLock();
    public static String currentSelectedIp;

    /** 最近一次提示信息对应的设备名称 */
    public static String lastTipDevName;

    public static final int MAX_TIMEOUT = 5000;


    /* =========================================================
     *  最近连接设备管理
     * ========================================================= */
    private static List<String> connectedIpList = null;
    public static List<String> recentIpList = null;

    public static String lastSelectedName;

    /**
     * 设备管理 map  <ip,DeviceInfo>
     */
    private static ConcurrentHashMap<String, DeviceInfo> deviceMap = new ConcurrentHashMap<>();


    private static Lock deviceLock = new ReentrantLock();


    public static String remoteIp = "0.0.0.0";

    public static boolean isReadTcpThread = false;
    public static boolean isDispatchThread = false;


    public static byte receiverConfig = 0;

    public static int sendIndex;


    public static int pingIntervalMs = 2000;

    public static int pullTimeoutMs = 15000;

    public static int authFlag = 0;

    public static byte receiverType = 0;
    /** 1 when the receiver is an ATV box, 1 when it can be powered off (remote-ready reply), and the
     * receiver's custom bits (1 custom layout, 2 no media button). */
    public static int receiverAtv;
    public static int powerOff;
    public static int customConfig;


    /* =========================================================
     *  Handler
     * ========================================================= */
    public static Handler uiHandler = new Handler() {

        // uiHandler uses the no-argument Handler constructor, so it posts to the Looper of
        // whichever thread first initialises AppConfig, and that thread must have a Looper.
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {

                // 提示消息
                case 4106:

                    // "" + msg.obj turns any object, null included, into the toast text.
                    Toast.makeText(
                            ClientApplication.getInstance().getApplicationContext(),
                            "" + msg.obj,
                            Toast.LENGTH_SHORT
                    ).show();

                    break;

                // pullplay 等待超时
                case 4257:

                    Log.i("gHandler", "case What.MSG_PULLPLAY_WAIT_TIMEOUT:");

                    // The timeout message is forwarded to MessageDispatcher with the same what
                    // code and no payload.
                    MessageDispatcher.getInstance()
                            .sendEmptyMessage(4257);

                    break;
            }
        }
    };

    public static Lock nameLock = new ReentrantLock();


    /* =========================================================
     *  设备管理
     * ========================================================= */
    public static void clearDevices() {

        deviceLock.lock();
        deviceMap.clear();
        deviceLock.unlock();
    }


    /**
     * Falls back to 7 when no receiver is selected or its IP is not in the table, which makes
     * isCompatibleAboveSeven false in that case.
     */
    public static byte getCurrentCompatibleId() {

        DeviceInfo currentDeviceInfo = getDeviceInfo(currentSelectedIp);

        if (currentDeviceInfo != null) {
            return currentDeviceInfo.compatibleId;
        }

        return 7;
    }


    /**
     * values() returns the map's live view, not a copy, so the lock only covers fetching it; adds
     * and removals made later show through while a caller iterates.
     */
    public static Collection<DeviceInfo> getAllDevices() {

        Collection<DeviceInfo> coll;

        deviceLock.lock();
        coll = deviceMap.values();
        deviceLock.unlock();

        return coll;
    }


    /**
     * A null or empty ip, or an empty table, returns null without a lookup.
     */
    public static DeviceInfo getDeviceInfo(String ip) {

        DeviceInfo device = null;

        if (ip != null && !ip.isEmpty()) {

            deviceLock.lock();
            int size = deviceMap.size();
            deviceLock.unlock();

            if (size > 0) {

                deviceLock.lock();
                device = deviceMap.get(ip);
                deviceLock.unlock();
            }
        }

        return device;
    }


    /**
     * With the default pingIntervalMs of 2000 this returns 5000; it exceeds MAX_TIMEOUT only when
     * pingIntervalMs is set above 5000.
     */
    public static int getMaxTimeout() {

        return Math.max(pingIntervalMs, MAX_TIMEOUT);
    }


    /**
     * Returns the device's name, or "" when the device is unknown or unnamed. When that name
     * differs from lastTipDevName, it is remembered, and a device-info request goes out for
     * currentSelectedIp, not for the ip argument, if udpService exists. On the first call
     * lastTipDevName is null, so even "" counts as new and one request is sent; repeated calls
     * with the same name send nothing.
     */
    public static String getDeviceName2(String ip) {

        DeviceInfo device = getDeviceInfo(ip);

        String devname = (device == null || device.devname == null) ? "" : device.devname;

        if (!devname.equals(lastTipDevName)) {

            lastTipDevName = devname;

            if (ClientApplication.getInstance().udpService != null) {

                Logger.error(
                        "broadcast_debug",
                        "getDeviceName() before call udpService.sendGetDeviceInfoCmd() "
                                + "lastTipDevName=" + lastTipDevName
                                + ",devname=" + devname
                                + ",CURRENT_SELECTED_IP=" + currentSelectedIp
                );

                ClientApplication.getInstance().udpService.sendGetDeviceInfoCmd(currentSelectedIp);
            }
        }

        return devname;
    }


    public static boolean isCompatibleAboveSeven() {

        return getCurrentCompatibleId() > 7;
    }


    /* =========================================================
     *  用户设备名
     * ========================================================= */
    public static String getMobileDeviceName() {

        // Uses the stored name, or "BRAND MODEL" when none is stored. A name over 48 bytes in the
        // default charset is cut to its first 48 bytes and trimmed. Anything still over 16
        // characters is then cut to 16, so a 20-character ASCII name comes back as its first 16
        // characters.
        byte[] tempBytes = new byte[48];

        nameLock.lock();

        String mobileDevName = PreferenceStore.getString2("spkey_mobile_devname");

        if (TextUtils.isEmpty(mobileDevName)) {
            mobileDevName = android.os.Build.BRAND + " " + android.os.Build.MODEL;
        }

        byte[] names = mobileDevName.getBytes();

        if (names.length > 48) {

            System.arraycopy(names, 0, tempBytes, 0, 48);
            mobileDevName = new String(tempBytes).trim();
        }

        if (mobileDevName.length() > 16) {
            mobileDevName = mobileDevName.substring(0, 16);
        }

        nameLock.unlock();

        return mobileDevName;
    }


    /* =========================================================
     *  镜像 / 权限 / 网络
     * ========================================================= */
    public static void loadConnectedIpList() {

        String newConnectedIpListStr =
                PreferenceStore.getPreference("spkey_connected_ip_list", "");

        if (!TextUtils.isEmpty(newConnectedIpListStr)) {

            String[] newConnectedIpListArr =
                    newConnectedIpListStr.split("a");

            connectedIpList = Arrays.asList(newConnectedIpListArr);

        } else {

            connectedIpList = new ArrayList<>();
        }
    }


    /**
     * True only when the stored preference is 1 and authFlag is not 1; authFlag 1 overrides the
     * preference.
     */
    public static boolean isAcceptPullPlay() {

        int tmpPullPlayFlag =
                PreferenceStore.getPreference("spkey_support_accept_pull_play", 0);

        if (authFlag == 1) {
            tmpPullPlayFlag = 0;
        }

        return tmpPullPlayFlag == 1;
    }


    /**
     * Returns 1 when overlay permission is missing on API 23 or later, and 0 otherwise, which
     * means always 0 below API 23. The preference stores the opposite sense: 1 when the app can
     * draw overlays.
     */
    public static int checkFloatPermission() {

        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(ClientApplication.getInstance().getApplicationContext())) {
                result = true;
            }
        }

        PreferenceStore.setPreference("spkey_has_float_permission", result ? 0 : 1);

        return result ? 1 : 0;
    }


    /**
     * Returns -1 when the selected IP has no known device, 0 when the device does not report
     * isSupportAuth == 1, and 1 after the auth request is sent. Before sending, the action type is
     * stored in pendingAction.
     */
    public static int checkMirrorAuth(int what) {

        Log.i(
                "GlobalData_test",
                "checkMirrorAuth enter, actionType= "
                        + what
                        + ", GlobalData.CURRENT_SELECTED_IP  = "
                        + currentSelectedIp
        );

        int result = -1;

        DeviceInfo currentDeviceInfo = getDeviceInfo(currentSelectedIp);

        if (currentDeviceInfo != null) {

            if (currentDeviceInfo.isSupportAuth != 1) {

                result = 0;

            } else {

                AppConfig.pendingAction = what;

                ClientApplication.getInstance().udpService.requestMirrorAuth(8);
                result = 1;

                Log.i(
                        "GlobalData_test",
                        "checkMirrorAuth exit, actionType= "
                                + what
                                + ", result = "
                                + result
                );
            }
        }

        return result;
    }


    /* =========================================================
     *  最近连接 / IP
     * ========================================================= */
    /**
     * 刷新设备响应时间
     */
    public static void updateResponseTime(String ipAddress, long curResponseTime) {

        // An IP not in the table is ignored, so a receiver must be added with addDevice before its
        // time can be refreshed.
        deviceLock.lock();

        DeviceInfo info = deviceMap.get(ipAddress);

        if (info != null) {
            info.responseTime = curResponseTime;
        }

        deviceLock.unlock();
    }


    /**
     * 添加或更新设备信息
     */
    public static void addDevice(String devname, String ip, long responseTime, byte isUsePinCode,
                                 byte receiverConfig, byte receiverType, byte compatibleId,
                                 byte connectTimeOut, int protocolConfig, byte[] pincodeBytes,
                                 int isSupportAuth) {

        // The lookup and the final put take deviceLock separately. An existing entry's fields are
        // overwritten in between, while a new DeviceInfo becomes visible only at the put.
        deviceLock.lock();
        DeviceInfo info = deviceMap.get(ip);
        deviceLock.unlock();

        if (info == null) {
            info = new DeviceInfo(ip, responseTime);
        }

        // An empty name is stored as null, which getDeviceName2 treats the same as a missing name.
        if (devname == null || devname.isEmpty()) {
            devname = null;
        }

        // connectedIpList is loaded lazily here because the sortFlag lookup below needs it.
        if (connectedIpList == null) {
            loadConnectedIpList();
        }

        // 超时不大于4时按16处理
        byte timeOut = connectTimeOut <= 4 ? (byte) 16 : connectTimeOut;

        info.responseTime = responseTime;
        info.devname = devname;
        info.isUsePinCode = isUsePinCode;
        info.receiverConfig = receiverConfig;
        // PINCODE is 0 when the receiver uses no PIN; otherwise it takes the entry's INI_PINCODE
        // value.
        info.PINCODE = isUsePinCode == 0 ? 0 : info.INI_PINCODE;
        info.receiverType = receiverType;
        info.compatibleId = compatibleId;
        // timeOut maps any value of 4 or less to 16, including 0 and bytes of 128 and up, which
        // are negative in Java. For example, 3 becomes 16 while 10 stays 10.
        info.androidDeviceConnectTimeOut = timeOut;
        info.protocolConfig = protocolConfig;
        // sortFlag is the IP's position in the recent list, oldest first, or -1 when it was never
        // saved there.
        info.sortFlag = connectedIpList.indexOf(ip);
        info.pincodeBytes = pincodeBytes;
        info.isSupportAuth = isSupportAuth;

        deviceLock.lock();
        deviceMap.put(ip, info);
        deviceLock.unlock();
    }


    /**
     * 移除过期device
     */
    public static int removeOldDevices() {

        // Compares each entry's age in milliseconds with its timeout in seconds. A timeout of 0
        // counts as 12, and anything below 4 counts as 4. For example, an entry last heard 20000
        // ms ago with timeout 16 exceeds 16000 ms and is removed. Removing from a
        // ConcurrentHashMap while iterating its values view does not throw. Returns 1 if the
        // currently selected IP was among those removed, otherwise 0.
        int remove_old_devices = 0;

        long curResponseTime = System.currentTimeMillis();

        deviceLock.lock();
        Collection<DeviceInfo> values = deviceMap.values();
        deviceLock.unlock();

        if (values != null && values.size() != 0) {

            for (DeviceInfo device : values) {

                long difftime = curResponseTime - device.responseTime;

                byte androidDeviceConnectTimeOut = device.androidDeviceConnectTimeOut;

                if (androidDeviceConnectTimeOut == 0) {
                    androidDeviceConnectTimeOut = 12;
                }

                if (4 > androidDeviceConnectTimeOut) {
                    androidDeviceConnectTimeOut = 4;
                }

                if (difftime > androidDeviceConnectTimeOut * 1000) {

                    Logger.error(
                            "devconn",
                            "removeOldDevice("
                                    + device.ip
                                    + ") difftime="
                                    + difftime
                                    + ",androidDeviceConnectTimeOut="
                                    + androidDeviceConnectTimeOut
                                    + ", device.androidDeviceConnectTimeOut="
                                    + device.androidDeviceConnectTimeOut
                    );

                    deviceLock.lock();
                    deviceMap.remove(device.ip);
                    deviceLock.unlock();

                    // One empty message is posted for every removed entry.
                    MessageDispatcher.getInstance().sendEmptyMessageDelayed(
                            4264,
                            0L
                    );

                    if (currentSelectedIp != null
                            && device.ip != null
                            && device.ip.equals(currentSelectedIp)) {

                        remove_old_devices = 1;
                    }
                }
            }
        }

        return remove_old_devices;
    }


    /**
     * Any earlier copy of ip is removed first, so reconnecting moves it to the end. If four or
     * more IPs remain, the oldest is dropped before appending. For example, "AaBaCaDa" plus E
     * becomes "BaCaDaEa", and "AaBaCa" plus B becomes "AaCaBa". A list built only here holds at
     * most four IPs. The reload at the end lets sortFlag lookups see the new order.
     */
    public static void saveConnectedIp(String ip) {

        String tmpConnectedIpListStr =
                PreferenceStore.getPreference("spkey_connected_ip_list", "");

        if (TextUtils.isEmpty(tmpConnectedIpListStr)) {

            // 列表为空，直接把当前选择的ip添加进去
            PreferenceStore.setPreference(
                    "spkey_connected_ip_list",
                    ip + "a"
            );

        } else {

            tmpConnectedIpListStr = tmpConnectedIpListStr.replace(
                    ip + "a",
                    ""
            );

            String[] ips = tmpConnectedIpListStr.split("a");

            if (ips.length >= 4) {

                // 如果超过3个，就删除最老的，并把右边的读取出来，最后把当前ip加进去
                tmpConnectedIpListStr =
                        tmpConnectedIpListStr.substring(
                                tmpConnectedIpListStr.indexOf("a") + 1
                        ) + ip + "a";

            } else {

                tmpConnectedIpListStr += ip + "a";
            }

            PreferenceStore.setPreference("spkey_connected_ip_list", tmpConnectedIpListStr);
        }

        loadConnectedIpList();
    }


    /**
     * A non-empty ip moves to the end of the recent list; an empty one clears hasSelectedIp.
     * mirrorState becomes bit 0 of the device's protocolConfig, or 1 when ip is not in the table.
     */
    public static void setCurrentSelectedIp(String ip) {


        AppConfig.currentSelectedIp = ip;

        PreferenceStore.setPreference("spkey_last_selected_ip", AppConfig.currentSelectedIp + "");

        if (!TextUtils.isEmpty(ip)) {
            saveConnectedIp(ip);
        } else {
            AppConfig.hasSelectedIp = false;
        }

        byte supportsTcp = 1;
        DeviceInfo device = AppConfig.getDeviceInfo(ip);

        if (device != null) {

            supportsTcp = AppConfig.getProtocolFlag(device.protocolConfig, 0);
            Logger.debug(
                    "GlobalData",
                    "support_tcp  from device  ip = " + ip
                            + " , m_tag_support_tcp = " + supportsTcp
            );
        }

        AppConfig.setMirrorState(supportsTcp);

        Logger.error(
                "GlobalData",
                "after setCurrentSelectedIp --  ip = " + ip
                        + " , m_tag_support_tcp = " + supportsTcp
                        + ", who=" + Logger.getCallerLocation(2)
        );
    }


    /**
     * Same mirrorState derivation as setCurrentSelectedIp, without touching preferences or
     * currentSelectedIp.
     */
    public static void updateByNewIp(String ip) {

        byte supportsTcp = 1;
        DeviceInfo device = AppConfig.getDeviceInfo(ip);

        if (device != null) {
            supportsTcp = AppConfig.getProtocolFlag(device.protocolConfig, 0);
        }

        Logger.error(
                "GlobalData",
                "after updateByNewIp --  ip = " + ip
                        + " , m_tag_support_tcp = " + supportsTcp
        );

        AppConfig.setMirrorState(supportsTcp);
    }


    /* =========================================================
     *  基础工具
     * ========================================================= */
    public static void setLocalIp(String ip) {

        // localIp is guarded by AppStatusManager.lock rather than this class's ipLock, so readers
        // need that same lock.
        AppStatusManager.lock.lock();
        AppConfig.localIp = ip;
        AppStatusManager.lock.unlock();
    }


    public static void setMobileDeviceName(String mobileDeviceName) {

        // The 16-character cap matches the one getMobileDeviceName applies on reading.
        nameLock.lock();

        if (mobileDeviceName.length() > 16) {
            mobileDeviceName = mobileDeviceName.substring(0, 16);
        }

        PreferenceStore.setPreference("spkey_mobile_devname", mobileDeviceName);

        nameLock.unlock();
    }


    /**
     * mirrorState starts at 1 and, being private, changes only through setMirrorState; both sides
     * hold stateLock.
     */
    public static byte getMirrorState() {

        byte state;
        stateLock.lock();
        state = AppConfig.mirrorState;
        stateLock.unlock();
        return state;
    }


    public static void setMirrorState(byte state) {

        stateLock.lock();
        AppConfig.mirrorState = state;
        stateLock.unlock();
    }


    public static byte getLow6Bits(byte value) {
        // Keeps the low six bits: 0xC5 (197) gives 0x05.
        return (byte) (value & 63);
    }


    public static byte getHigh2Bits(byte value) {

        // Masking with 0xff stops sign extension: 0xC5 is stored as -59, the mask gives 197, and
        // 197 >> 6 is 3, whereas -59 >> 6 would be -1.
        return (byte) ((value & 0xff) >> 6);
    }


    /**
     * Picks byte bit/8 of the array ByteUtils returns, then bit bit%8 inside it; for example, bit
     * 10 reads bit 2 of tmp[1]. Bits outside 0 to 31 return 0.
     */
    public static byte getProtocolFlag(int value, int bit) {

        byte[] tmp = ByteUtils.intToBytesLE(value);
        byte result = 0;

        if (0 <= bit && bit < 8) {
            result = getBit(tmp[0], bit);
        } else if (8 <= bit && bit < 16) {
            result = getBit(tmp[1], bit - 8);
        } else if (16 <= bit && bit < 24) {
            result = getBit(tmp[2], bit - 16);
        } else if (24 <= bit && bit < 32) {
            result = getBit(tmp[3], bit - 24);
        }
        return result;
    }


    /**
     * Returns 1 on the first call and counts up to 1000. The next call goes to 1001, resets and
     * returns 0, so values cycle from 0 to 1000.
     */
    public static int nextQueueIndex() {

        indexLock.lock();

        queueIndex++;

        if (1000 < queueIndex) {
            queueIndex = 0;
        }

        int result = queueIndex;

        indexLock.unlock();
        return result;
    }


    public static byte getBit(byte value, int bitNum) {

        // Shift binds before &, so this is (value >> bitNum) & 1. Sign extension of a negative
        // byte does not matter because only the lowest bit is kept.
        return bitNum <= 7 && bitNum >= 0 ? (byte) (value >> bitNum & 1) : 0;
    }
}
