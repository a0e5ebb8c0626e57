/*
 * Application class that, when created, stores itself as the process-wide instance. It records
 * display size, density, device name and OS version in AppConfig and seeds default preferences.
 * computeResolution derives a long-side by short-side recording size from the real display, the
 * receiver's requested size and the stored resolution mode. applyResolutionSet then orders that
 * pair by the current orientation into recordWidth and recordHeight. The change checkers compare
 * receiver size and screen count with the previous values and store the new ones as they go.
 * getApplicationContext returns the context saved by initialize, so every method that uses it
 * needs initialize to have run.
 */
package com.torsavel.mobile.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.play.ScreenRecordService;
import com.torsavel.mobile.utils.Logger;
import com.torsavel.mobile.utils.PreferenceStore;

import java.util.Arrays;

public class ClientApplication extends Application {
    final String tag = "ClientApplication";
    final int WIDTH_INDEX = 0;
    final int HEIGHT_INDEX = 1;
    final int DPI_INDEX = 2;
    public ScreenRecordService screenRecordService;
    public UdpService udpService;
    public Context appContext;
    private static ClientApplication instance;

    /**
     * 手动触发垃圾回收并执行待终结对象的finalize()
     */
    public static void gcAndFinalize() {
        // System.gc only requests a collection, and runFinalization then runs finalizers for
        // objects already pending.
        System.gc();
        System.runFinalization();
    }

    /**
     * Called before onCreate, this builds a separate object whose getApplicationContext returns
     * null, because initialize never runs on it.
     */
    public static ClientApplication getInstance() {
        if (instance == null) {
            instance = new ClientApplication();
        }
        return instance;
    }

    public ClientApplication() {

    }

    /**
     * 接收端是否指定了宽高(模式1或2)
     *
     * @return
     */
    private boolean isReceiverAppointWH() {
        // Modes 1 and 2 both mean the receiver fixed the size, and any other value means it did
        // not.
        if (AppConfig.receiverAppointMode == 1) {
            return true;
        } else if (AppConfig.receiverAppointMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * 全局应用的宽度和高度的不同是否改变了
     *
     * @return
     */
    public static boolean hasResolutionChanged() {
        // The check has a side effect: on a difference it stores the current size as the last one.
        // Only the first call after a change returns true, and a repeat call with the same values
        // returns false.
        if (AppConfig.receiverWidth == AppConfig.lastReceiverWidth
                && AppConfig.receiverHeight == AppConfig.lastReceiverHeight) { // 没有变化
            return false;
        } else { // 有变化: 记录当前值;
            AppConfig.lastReceiverWidth = AppConfig.receiverWidth;
            AppConfig.lastReceiverHeight = AppConfig.receiverHeight;
            return true;
        }
    }



    /**
     * 接收端屏幕数量变化: 0=未变化或此前为0; 1=跨越3屏的变化; 2=其他变化;
     *
     * @return
     */
    public static int checkScreenCountChange() {
        // Traced: previous 2 and current 4 crosses 3 and gives 1. Previous 4 and current 5 gives
        // 2. Equal counts give 0 without logging or updating.
        byte val = 0;
        if (AppConfig.receiverScreenCount != AppConfig.preReceiverScreenCount) {
            // A previous count of 0 still records the new count, so the first nonzero count is not
            // reported as a change.
            if (AppConfig.preReceiverScreenCount == val) {
                val = 0;
            } else if ((AppConfig.preReceiverScreenCount >= 3 && AppConfig.receiverScreenCount < 3)
                    || (AppConfig.preReceiverScreenCount < 3 && AppConfig.receiverScreenCount >= 3)) {
                val = 1;
            } else {
                val = 2;
            }

            Log.i("screen_count", "isScreenCountChaged() isChaged=" + val
                    + ", pre_receiverScreenCount=" + AppConfig.preReceiverScreenCount
                    + ", cur_receiverScreenCount=" + AppConfig.receiverScreenCount);
            AppConfig.preReceiverScreenCount = AppConfig.receiverScreenCount;
        }


        return val;
    }

    /**
     * 系统api,直接获取当前屏幕状态:是否为竖屏
     *
     * @return
     */
    public static boolean isPortrait() {
        // Reads the configuration through the stored context, so it needs onCreate to have set the
        // instance.
        return getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 初始化默认设置参数
     */
    private void initDefaultSettings() {
        // A stored value of 0 is treated as unset and replaced with the default: 1 for the hd
        // switch and 2 for the screen-on switch.
        int hdSwitch = PreferenceStore.getInt("spkey_hd_switch");
        int screenonSwitch = PreferenceStore.getInt("spkey_screenon_switch");

        if (hdSwitch == 0) {
            PreferenceStore.setPreference("spkey_hd_switch", 1);
        }

        if (screenonSwitch == 0) {
            PreferenceStore.setPreference("spkey_screenon_switch", 2);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(base);
        Logger.error(tag, "attachBaseContext()");
    }

    /**
     * 采集设备信息
     */
    void collectDeviceInfo() {
        int[] displayWHD = null;
        displayWHD = new int[3];
        WindowManager wm = (WindowManager) (ClientApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE));
        Display d = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        Point size = new Point();
        d.getRealSize(size);
        // The width slot takes the longer side and the height slot the shorter one, so the record
        // size is landscape whatever the orientation. realWidth and realHeight keep the reported
        // order: 1080x2400 gives record 2400x1080 and real 1080x2400.
        displayWHD[WIDTH_INDEX] = Math.max(size.x, size.y);
        displayWHD[HEIGHT_INDEX] = Math.min(size.x, size.y);
        displayWHD[DPI_INDEX] = metrics.densityDpi;
        // 屏幕实际宽高
        AppConfig.realWidth = size.x;
        AppConfig.realHeight = size.y;
        // 设备名称
        AppConfig.deviceName = Build.BRAND + " " + Build.MODEL;
        // Android版本
        AppConfig.osVersion = Build.VERSION.RELEASE;
        AppConfig.recordWidth = displayWHD[WIDTH_INDEX];
        AppConfig.recordHeight = displayWHD[HEIGHT_INDEX];
        AppConfig.deviceDpi = displayWHD[DPI_INDEX];

        Logger.logError(tag, "getDeviceInfo() info:DEVICE_DPI_v2=" + AppConfig.deviceDpi + "DEVICE_NAME=" + AppConfig.deviceName
                + ",DEVICE_OS_VERSION=" + AppConfig.osVersion + "\n" + "RECORD_WIDTH=" + AppConfig.recordWidth
                + ",RECORD_HEIGHT=" + AppConfig.recordHeight + "\n");
    }

    /**
     * 根据分辨率模式计算录屏宽高, 结果写入m_WHD
     *
     * @param m_WHD
     */
    public void computeResolution(int[] m_WHD) {

        // The resolution mode comes from preferences, with 1 passed as the default.
        int resolution_mode = PreferenceStore.getPreference("spkey_resolution", 1);
        // 获取屏幕状态
        WindowManager wm = (WindowManager) (getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        Display d = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        Point size = new Point();
        d.getRealSize(size);
        // 横坐标x, 纵坐标y分辨率
        int x = size.x;
        int y = size.y;

        int x2 = AppConfig.receiverWidth;
        int y2 = AppConfig.receiverHeight;

        // 最大宽度
        int max_width = 0;
        // 最大高度
        int max_heighth = 0;

        // 结合分辨率模式计算宽度、高度
        if (isReceiverAppointWH()
                || AppConfig.flagU == 1
                || AppConfig.flagW == 1
                || resolution_mode == 3) { // 接收端指定接收端宽高时;
            // max_heighth is the target for the display's y dimension. Here it is the receiver's
            // short side in landscape and its long side in portrait: a portrait 1080x2400 display
            // with receiver 1920x1080 gets 1920. Mode 3 and flagU or flagW set to 1 also take this
            // branch.
            if (x > y) {// 为横屏
                max_heighth = Math.min(x2, y2);
            } else { // 为竖屏
                max_heighth = Math.max(x2, y2);
            }
        } else {
            // Mode 1 in landscape scales so that x is at most 1600: 2400x1080 gives 1600*1080/2400
            // = 720.
            if (resolution_mode == 1 || resolution_mode == 3) {
                if (x <= y) { // 竖屏
                    if (y > 1280) {
                        max_heighth = 1280;
                    } else {
                        max_heighth = 1080;
                    }
                } else { // 横屏
                    if (x > 1600) { // 按x是否超1600的分辨率设置
                        max_heighth = 1600 * y / x;
                    } else {
                        max_heighth = y;
                    }
                }
                x2 = 1920;
                y2 = 1080;
            } else if (resolution_mode == 0) {
                // Mode 0 in landscape caps x at 960, so 1920x1080 gives 540. In portrait the y
                // target is fixed at 960.
                x2 = 960;
                y2 = 540;
                if (x > y) { // 横屏
                    if (x > 960) { // 按x是否超960的分辨率设置
                        max_heighth = y * 960 / x;
                    } else {
                        max_heighth = y;
                    }

                } else { // 竖屏
                    max_heighth = 960;
                }
            } else if (resolution_mode == 2) {// 1920*1080
                x2 = 1920;
                y2 = 1080;
                // Mode 2 in portrait first caps y at 1920. If x exceeds 1080, y is rescaled so
                // that the width ends near 1080: 1440x3200 gives 1080*3200/1440 = 2400.
                if (x <= y) { // 竖屏
                    if (y > 1920) {
                        max_heighth = 1920;
                    } else {
                        max_heighth = y;
                    }

                    if (x > 1080) { // 按宽度超1080的分辨率设置
                        max_heighth = 1080 * y / x;
                    }

                } else { // 横屏
                    if (x > 1920) { // 按x是否超1920的分辨率设置
                        max_heighth = 1920 * y / x;
                    } else {
                        max_heighth = y;
                    }
                }
            }
        }
        // The width follows from the y target at the display's ratio and is rounded up to a
        // multiple of 16: 2400x1080 with target 720 gives 1600. A mode outside 0 to 3 in the last
        // branch leaves the target at 0, so both sides come out 0.
        max_width = alignUp(x * max_heighth / y, 16);

        // 对齐查看
        m_WHD[WIDTH_INDEX] = Math.max(max_width, max_heighth);
        m_WHD[HEIGHT_INDEX] = Math.min(max_width, max_heighth);
        // The third slot is the display's density; applyResolutionSet copies it into deviceDpi.
        m_WHD[DPI_INDEX] = metrics.densityDpi;
        // 对齐后的计算
        if (max_width > 0 && max_heighth > 0) {
            // When the receiver fixed the size or the mode is 3, the pair is shrunk to fit the
            // receiver's box. flagU and flagW alone do not trigger this fit.
            if (isReceiverAppointWH()
                    || resolution_mode == 3) {
                if (Math.max(max_width, max_heighth) > Math.max(x2, y2)) {
                    m_WHD[WIDTH_INDEX] = Math.max(x2, y2);
                    // The short side keeps the ratio: 1600x720 fitted to 1280 gives 576.
                    m_WHD[HEIGHT_INDEX] = Math.max(x2, y2) * Math.min(max_width, max_heighth) / Math.max(max_width, max_heighth);
                } else if (Math.min(max_width, max_heighth) > Math.min(x2, y2)) {
                    // The long side is scaled to keep the ratio: 1200x900 fitted to a 720 short
                    // side gives 960x720.
                    m_WHD[WIDTH_INDEX] = Math.min(x2, y2) * Math.max(max_width, max_heighth) / Math.min(max_width, max_heighth);
                    m_WHD[HEIGHT_INDEX] = Math.min(x2, y2);
                }
            }
        }

        // 限制最大为1920x1080
        if (m_WHD[WIDTH_INDEX] > 1920) {
            m_WHD[WIDTH_INDEX] = 1920;
            m_WHD[HEIGHT_INDEX] = Math.min(max_width, max_heighth) * m_WHD[WIDTH_INDEX] / Math.max(max_width, max_heighth);
        }
        if (m_WHD[HEIGHT_INDEX] > 1080) {
            // The 1080 cap scales the long side the same way: 1920x1440 becomes 1440x1080.
            m_WHD[HEIGHT_INDEX] = 1080;
            m_WHD[WIDTH_INDEX] = Math.max(max_width, max_heighth) * m_WHD[HEIGHT_INDEX] / Math.min(max_width, max_heighth);
        }

        // 单独对齐宽度和高度
        m_WHD[WIDTH_INDEX] = m_WHD[WIDTH_INDEX] - m_WHD[WIDTH_INDEX] % 16;
        m_WHD[HEIGHT_INDEX] = m_WHD[HEIGHT_INDEX] - m_WHD[HEIGHT_INDEX] % 2;

        Log.i("print_wh", "resolution_mode=" + resolution_mode
                + "isReceiverAppointWH=" + isReceiverAppointWH() + ", x=" + x
                + ", y=" + y + ", x2=" + x2 + ", y2=" + y2 + ", w=" + max_width + ", h=" + max_heighth + ", m_whd="
                + Arrays.toString(m_WHD) + "");
    }

    /**
     * 初始化应用上下文与设备参数
     */
    public void initialize(Context context) {
        Logger.error(tag, "init() context=" + context);
        // The app's own onCreate runs this first and RemoteControl.init2 runs it again; the second
        // call finds the context already set.
        if (appContext != null) {
            return;
        }
        // The context must be stored first: setupViews, collectDeviceInfo and isLargeScreen all
        // reach it through getApplicationContext, which returns this field.
        appContext = context;
        setupViews();
        collectDeviceInfo();

        if (isLargeScreen()) { // 是否为大屏
            AppConfig.screenRecordService = true;
        } else {
            AppConfig.screenRecordService = false;
        }

        initDefaultSettings(); // 初始化参数

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

    }

    private void setupViews() {
    }

    @Override
    public Context getApplicationContext() {
        // Returns the field set by initialize, not the framework base context, so it is null until
        // initialize runs.
        return appContext;
    }

    /**
     * 向上按alignment对齐
     *
     * @param value
     * @param alignment
     * @return
     */
    private int alignUp(int value, int alignment) {
        // Rounds up by filling the low bits: 850 gives (849|15)+1 = 864, 864 stays 864, and 0
        // gives 0. alignment must be a power of two.
        return ((value - 1) | (alignment - 1)) + 1;
    }


    /**
     * 屏幕尺寸类别是否为large及以上
     *
     * @return
     */
    public boolean isLargeScreen() {

        // The mask keeps only the size category. Large and xlarge both pass because their
        // constants compare greater than or equal to the large value.
        return (getInstance().getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 设置分辨率系数
     */
    public void applyResolutionSet() {
        int[] m_WHD = new int[3];
        Logger.error("tag_portrait",
                "setResolutionSet_v2() enter: RECORD_WIDTH = " + AppConfig.recordWidth + ", RECORD_HEIGHT = "
                        + AppConfig.recordHeight);
        computeResolution(m_WHD);

        Logger.error("tag_portrait", "setResolutionSet_v2() before call isScreenOriatationPortrait()");
        boolean is_portrait = isPortrait();
        Logger.error("tag_portrait",
                "setResolutionSet_v2() after call isScreenOriatationPortrait() is_portrait=" + is_portrait);

        // computeResolution gives long by short, so portrait swaps the pair and puts the short
        // side in recordWidth: 1600x720 becomes 720x1600.
        if (is_portrait == true) { // 竖屏
            AppConfig.recordWidth = m_WHD[HEIGHT_INDEX];
            AppConfig.recordHeight = m_WHD[WIDTH_INDEX];
        } else { // 横屏
            AppConfig.recordWidth = m_WHD[WIDTH_INDEX];
            AppConfig.recordHeight = m_WHD[HEIGHT_INDEX];
        }

        // The third slot holds the display density that computeResolution copied.
        AppConfig.deviceDpi = m_WHD[DPI_INDEX];

        Logger.error("tag_portrait", "setResolutionSet_v2() exit: RECORD_WIDTH=" + AppConfig.recordWidth + ",RECORD_HEIGHT="
                + AppConfig.recordHeight + ",isShuPing=" + is_portrait + ",DEVICE_DPI_v2=" + AppConfig.deviceDpi);
    }

    public void startUdpService() {
        // Uses the stored context, so initialize must have run.
        Intent intent = new Intent(getApplicationContext(), UdpService.class);
        getApplicationContext().startService(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = (WindowManager) (getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        Display d = wm.getDefaultDisplay();
        Point point = new Point();
        d.getRealSize(point);
        // Only the real size is refreshed here. recordWidth and recordHeight stay as they were
        // until applyResolutionSet runs again.
        AppConfig.realWidth = point.x;
        AppConfig.realHeight = point.y;
        Logger.error(tag, "onConfigurationChanged()  REALSIZE_WIDTH=" + point.x + ", REALSIZE_HEIGHT=" + point.y);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is assigned before initialize so that the getInstance calls inside
        // collectDeviceInfo and isLargeScreen return this object.
        instance = this;
        initialize(instance);
    }

    public void stopServices() {

        Logger.error(tag, "stopService -- include UdpService and ScreenRecordService ,exit APP!!");
        if (null != udpService) {
            // Recording and playback are stopped on the held service object before the service
            // itself is stopped.
            udpService.stopRecordAndPlay();
        }
        getApplicationContext().stopService(new Intent(getApplicationContext(), UdpService.class));
        // 录屏Service
        if (null != screenRecordService) {
            getApplicationContext().stopService(new Intent(getApplicationContext(), ScreenRecordService.class));
        }
    }

}
