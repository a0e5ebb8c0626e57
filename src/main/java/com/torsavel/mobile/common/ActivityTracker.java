/*
 * Process-wide static registry for open activities, a session table of DeviceItem entries, network
 * counters, panel-state flags and helpers for the phone's own IPv4 addresses. updateSession writes
 * a DeviceItem into sessionMap under a key built from socket id and sequence, and getSessionList
 * reads the table back ordered by each item's queueIndex. Every method that touches sessionMap
 * holds sessionLock for its whole run. getLocalIpList walks the network interfaces and asks
 * getIpByInterface for one address per interface.
 */
package com.torsavel.mobile.common;

import android.app.Activity;

import app.base.core.device.DeviceItem;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class ActivityTracker {

    /* =========================================================
     *  Activity 管理
     * ========================================================= */
    private static List<Activity> activities = new ArrayList<>();

    /**
     * The activity list has no lock; removal goes by equals, so removing an activity that was
     * never added leaves the list unchanged.
     */
    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void clearSessions() {
        sessionLock.lock();
        sessionMap.clear();
        sessionLock.unlock();
    }


    public static String getBroadcastAddress(String ipAddress) {

        String[] ipArray = ipAddress.split("\\.");

        // 只有 IPv4（4段）才做广播地址处理
        if (ipArray.length == 4) {
            // 例如 192.168.31.xxx
            // 我们强制变成 192.168.31.255
            ipArray[3] = "255";

            return ipArray[0] + "." + ipArray[1] + "." + ipArray[2] + "." + ipArray[3];
        }

        // 其他格式返回全局广播地址
        return "255.255.255.255";
    }


    public static List<String> getLocalIpList() {

        List<String> ipList = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                String ip = getIpByInterface(nif.getName());
                if (ip != null && !ip.equals("127.0.0.1")) {
                    ipList.add(ip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ipList;
    }

    public static int getSessionCount() {
        sessionLock.lock();
        int deviceCount = sessionMap.size();
        sessionLock.unlock();

        return deviceCount;
    }
    /**
     * 会话管理 map  <key,item>
     */
    private static ConcurrentHashMap<String, DeviceItem> sessionMap = new ConcurrentHashMap<>();

    /**
     * sessionMap and sessionLock are set up when the class loads, before any static method can
     * run, so declaring them below their users is harmless.
     */
    private static Lock sessionLock = new ReentrantLock();

    /**
     * For each position i from 0 to size-1, scans all entries and takes the first whose queueIndex
     * equals i. Entries whose index is negative, not below the entry count, or a repeat are left
     * out; e.g. three entries with queueIndex 0, 2 and 5 give a two-item list (0, then 2). The
     * double loop costs up to size² visits while the lock is held.
     */
    public static List<DeviceItem> getSessionList() {
        List<DeviceItem> list = new ArrayList<>();
        sessionLock.lock();
        int deviceCount = sessionMap.size();
        // 按 queueIndex 顺序取出
        for (int i = 0; i < deviceCount; i++) {
            for (Map.Entry<String, DeviceItem> entry : sessionMap.entrySet()) {
                if (i == entry.getValue().queueIndex) {
                    list.add(entry.getValue());
                    break;
                }
            }
        }
        sessionLock.unlock();
        return list;
    }

    public static String getIpByInterface(String interfaceName) {
        String localIp = null;
        if (interfaceName == null) {
            return null;
        } else {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
                if (networkInterface == null) {
                    return null;
                }

                for (Enumeration<InetAddress> enumIpAddr = networkInterface
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address) {
                        localIp = inetAddress.getHostAddress();
                        if ("127.0.0.1".equals(localIp)) {
                            continue;
                        }
                        return localIp;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return localIp;
    }

    public static int pollCount = 0;

    public static int reconnects = 0;

    public static int handshakes = 0;

    public static int sentFrames = 0;

    public static int recvFrames = 0;

    public static int skipFrames = 0;

    public static String localName = "";

    /* Floating panel state from the receiver's sync command; channelState 1 once the panel state
     * has arrived, guarded by stateLock. */
    public static int bottomBarMode = 0;
    public static int channelState = 0;
    public static int previewEnabled = 0;
    public static int resetExtraFlag = 0;
    public static int resolutionManaged = 0;
    public static int screenServerForceInvisible = 0;
    public static int serverProtocolFlag = 0;
    public static Lock stateLock = new ReentrantLock();

    /** 1 hides the panel's speak, snapshot or input button. */
    public static int speakState = 0;
    public static int snapshotState = 0;
    public static int inputState = 0;

    public static String remoteName = "";


    /* =========================================================
     *  计数器
     * ========================================================= */
    public static int rxBytes = 0;
    public static int txBytes = 0;
    public static int rxPackets = 0;
    public static int txPackets = 0;


    public static int rxErrors = 0;
    public static int txErrors = 0;
    public static int retries = 0;
    public static int timeouts = 0;
    public static int dropped = 0;


    public static int sessionIndex = 0;
    public static int activeSessions = 0;
    public static int socketCount;
    /**
     * The getters below read activeSessions, rxPackets, txBytes and rxBytes under counterLock;
     * writers need the same lock for those reads to be consistent.
     */
    public static Lock counterLock = new ReentrantLock();

    private static int portBase = 1;

    public static Lock ipLock = new ReentrantLock();

    private static int limit = 0;

    public static Lock limitLock = new ReentrantLock();


    public static boolean isValidIpv4(final String ipString) {
        Pattern pattern = Pattern.compile(
                "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}" +
                        "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$"
        );


        if (ipString == null || ipString.equals("")) {
            return false;
        }

        return pattern.matcher(ipString).matches();
    }

    /**
     * 更新或添加会话条目
     */
    public static void updateSession(
            int lastSocketId,
            int lastSequence,
            String lastContent,
            int lastActivity,
            int lastEventId,
            int lastStatus,
            int lastGroupId,
            int queue_index,
            int pending_index,
            int socketId,
            int sequence,
            int statusCode
    ) {

        // The key joins socket id and sequence, e.g. 5 and 12 give "5_12". An existing item is
        // updated in place; otherwise a new one is built from those two values. Parameters map to
        // fields by position, not by name: lastActivity goes to deviceType, lastEventId to
        // playStatus, lastGroupId to hostStatus, pending_index to lookState, socketId to lookMode
        // and sequence to lookVisibility.
        String key = lastSocketId + "_" + lastSequence;

        sessionLock.lock();

        DeviceItem deviceItem = sessionMap.get(key);
        if (deviceItem == null) {
            deviceItem = new DeviceItem(lastSocketId, lastSequence);
        }

        deviceItem.name = lastContent;
        deviceItem.deviceType = lastActivity;
        deviceItem.playStatus = lastEventId;
        deviceItem.lockStatus = lastStatus;
        deviceItem.queueIndex = queue_index;
        deviceItem.hostStatus = lastGroupId;
        deviceItem.lookState = pending_index;
        deviceItem.lookMode = socketId;

        deviceItem.lookVisibility = sequence;
        deviceItem.disconnectStatus = statusCode;


        sessionMap.put(key, deviceItem);
        sessionLock.unlock();

    }


    public static void setLimit(int value) {
        limitLock.lock();
        limit = value;
        limitLock.unlock();
    }


    public static int getActiveSessions() {
        counterLock.lock();
        int result = activeSessions;
        counterLock.unlock();
        return result;
    }


    public static int getRxPackets() {
        counterLock.lock();
        int result = rxPackets;
        counterLock.unlock();
        return result;
    }

    public static int getTxBytes() {
        counterLock.lock();
        int result = txBytes;
        counterLock.unlock();
        return result;
    }

    public static int getRxBytes() {
        counterLock.lock();
        int result = rxBytes;
        counterLock.unlock();
        return result;
    }

    public static int getSpeakState() {
        stateLock.lock();
        int result = speakState;
        stateLock.unlock();
        return result;
    }

    public static int getSnapshotState() {
        stateLock.lock();
        int result = snapshotState;
        stateLock.unlock();
        return result;
    }

    public static int getInputState() {
        stateLock.lock();
        int result = inputState;
        stateLock.unlock();
        return result;
    }
}
