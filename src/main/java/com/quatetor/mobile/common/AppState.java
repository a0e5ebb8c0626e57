/*
 * Holds process-wide mutable state as static fields: the current and main activities, device and
 * login flags, a pending Wi-Fi switch, cached media lists and selected URIs, plus a private list
 * of open activities. Activities enter and leave that list through addActivity and removeActivity,
 * which lets finishAllActivitiesExcept close every screen but one. exitApp disconnects the
 * remote-control link first and then clears the app's notification. No field or method here is
 * synchronized.
 */
package com.quatetor.mobile.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.activity.MainActivity;
import com.quatetor.mobile.bean.AudioInfo;
import com.quatetor.mobile.bean.DocumentFile;
import com.torsavel.mobile.bean.MediaLibrary;
import app.bus.RemoteControl;

import java.util.ArrayList;
import java.util.List;

public class AppState {
    public static Activity currentActivity;
    public static MainActivity mainActivity;
    public static int floatBallEnabled = 1;
    public static byte receiverScreenSupported;
    public static int localMarkEnabled = 1;
    public static String deviceName = "";
    public static boolean isForeground;
    public static boolean isLoggingIn;
    public static int floatRemoteEnabled = 1;
    public static String deviceIp;
    public static List<?> pendingMessages = new ArrayList<>();
    public static List<?> pendingNotices = new ArrayList<>();
    public static List<MediaLibrary.Video> videos = new ArrayList<>();
    public static List<AudioInfo> audios = new ArrayList<>();
    public static List<DocumentFile> documents = new ArrayList<>();
    public static List<MediaLibrary.Album> images = new ArrayList<>();
    public static List<Uri> selectedUris = new ArrayList<>();
    public static boolean pendingWifiSwitch = false;

    /**
     * Starts as an empty string rather than null, as does the password below, so reads need no
     * null check until something assigns null.
     */
    public static String pendingWifiSsid = "";
    public static String pendingWifiPassword = "";
    // PendingIntent flag
    public static final int NOTIFICATION_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
            PendingIntent.FLAG_MUTABLE : 0;

    /**
     * Holds strong references, so an activity stays reachable from here until removeActivity is
     * called for it.
     */
    private static List<Activity> activityStack = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public static void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager)
                (ClientApp.getInstance().getSystemService(Activity.NOTIFICATION_SERVICE));
        // Cancels only the notification posted with id 100; notifications with any other id are
        // left showing.
        notificationManager.cancel(100);
    }

    //退出应用
    public static void exitApp(String from) {
        RemoteControl.getInstance().disconnect2();
        cancelNotification();
    }

    /**
     * Finishes every listed activity whose simple class name differs from the target's. Because
     * simple names are compared, same-named classes in different packages are all kept. The loop
     * never removes entries, so the returned count is the size before the loop, including kept
     * activities. Example: list [MainActivity, SettingsActivity, PlayerActivity] with
     * MainActivity.class finishes the last two and returns 3.
     */
    public static int finishAllActivitiesExcept(Class t_activity) {
        int count = activityStack.size();
        for (int i = 0; i < activityStack.size(); i++) {
            Activity item_activity = activityStack.get(i);
            Log.e("activity_stack", "finishAllActivity() activity=" + item_activity.getLocalClassName() +
                    ",t_activity=" + t_activity.getSimpleName());
            // keep activities of the target class
            if (!item_activity.getClass().getSimpleName().equals(t_activity.getSimpleName())) {
                item_activity.finish();
            }
        }
        return count;
    }

    public static void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }
}
