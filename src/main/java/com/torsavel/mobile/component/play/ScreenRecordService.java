/*
 * Runs as a foreground service that turns a screen-capture consent result into a MediaProjection
 * and later releases it. onStartCommand first posts the foreground notification, using a
 * notification channel on API 26 and above. It then registers the instance in
 * ClientApplication.screenRecordService, stores the consent extras and calls prepareProjection,
 * which acquires the projection. stopMediaProjection releases it and is reached from onDestroy
 * and, on API 34 and above, from the projection's stop callback, which also stops mirroring
 * through udpService. On API 34 and above the stored consent data is cleared after each stop, so
 * fresh consent is needed before the next acquire.
 */
package com.torsavel.mobile.component.play;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.resource.StringIds;

import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.Logger;

public class ScreenRecordService extends Service {


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("ScreenRecordService", "--onCreate--");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("ScreenRecordService", "--onDestroy--");
        stopMediaProjection();
        // Clears the shared reference only while it still points to this instance, so it never
        // erases a different instance registered later.
        if (ClientApplication.getInstance().screenRecordService == this) {
            ClientApplication.getInstance().screenRecordService = null;
        }
    }

    /**
     * Shared by both foreground paths, so either one fills the same notification slot.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 99999;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("ScreenRecordService", "--onStartCommand--");
        // Notification channels exist from API 26, and there a notification posted without one is
        // not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForegroundCompat();
        }
        // Published before the projection exists, so other code can reach the service while
        // mediaProjection is still null.
        ClientApplication.getInstance().screenRecordService = this;

        // With a null intent no consent data is read and no projection is requested, but the
        // service stays in the foreground.
        if (intent != null) {
            // Falls back to -1 when the extra is missing.
            resultCode = intent.getIntExtra("result_code", -1);
            resultData = (Intent)intent.getParcelableExtra("result_data");

            projectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);    //获取媒体投影管理
            prepareProjection(resultData);
        }
        // START_NOT_STICKY stops the system from recreating the service after killing it, so it
        // never restarts without consent data.
        return START_NOT_STICKY;
    }

    private void startForegroundCompat() {
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(this.getApplicationInfo().icon)
                .setContentText(this.getText(this.getApplicationInfo().labelRes) + "" + this.getText(StringIds.app_notification_service_running))
                .setContentIntent(null)
                .build();
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundWithChannel() {
        Logger.error("ScreenRecordService", "startForegroundForAndroid8() enter");
        final String CHANNEL_ID = "channel_id";
        final String CHANNEL_NAME = "channel_name";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);      //获取系统通知管理
        // Creating a channel whose id already exists adds no second channel, so repeating this on
        // every start command has no further effect.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);///创建通知渠道
        Notification.Builder builder = new Notification.Builder(this,CHANNEL_ID);
        builder.setContentTitle(this.getText(this.getApplicationInfo().labelRes) + "" + this.getText(StringIds.app_notification_service_running));
        builder.setContentText(null);
        builder.setContentIntent(null);
        builder.setSmallIcon(this.getApplicationInfo().icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),this.getApplicationInfo().icon));
        builder.setOngoing(false);
        builder.setAutoCancel(false);
        Notification notification = builder.build();
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);///自定义的ID
        Logger.error("ScreenRecordService", "startForegroundForAndroid8() exit");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; other code reaches the instance through ClientApplication
        // instead.
        return null;
    }

    public MediaProjection mediaProjection;
    private Intent resultData;
    private int resultCode;
    private MediaProjectionManager projectionManager;

    /**
     * Registered only on API 34 and above. When the system ends the projection, this stops
     * mirroring first and then releases the projection.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Logger.error("ScreenRecordService", "MediaProjectionCallback --- onStop, need stop Mirror and release MediaProjection");
            if (ClientApplication.getInstance().udpService != null) {
                ClientApplication.getInstance().udpService.stopMirror();
            }
            stopMediaProjection();
        }
    }

    /**
     * Returns 0 on success, 1 below API 21, 2 when no consent data is stored, and 3 when getting
     * the projection or registering its callback throws.
     */
    public int acquireMediaProjection() {
        int rstCode = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            rstCode = 1;
            Logger.logError("ScreenRecordService", "getMediaProjection failed, Build.VERSION.SDK_INT < 21");
            return rstCode;
        }
        if (this.resultData == null) {
            Logger.logError("ScreenRecordService", "getMediaProjection failed, mProjectionResultData == null");
            rstCode = 2;
            return rstCode;
        }
        try {
            // The result code passed is -1, the value of Activity.RESULT_OK, together with the
            // stored consent Intent.
            this.mediaProjection = this.projectionManager.getMediaProjection(-1, this.resultData);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                // 投影被系统停止时，停止镜像并释放 mediaProjection
                this.mediaProjection.registerCallback(new MediaProjectionCallback(), null);
            }
        } catch (Exception exception) {
            rstCode = 3;
            Logger.logError("ScreenRecordService", "getMediaProjection failed, rstCode=" + rstCode + ",e=" + exception.toString());
            exception.printStackTrace();
        }
        return rstCode;
    }

    /**
     * Does nothing when no consent data was stored; otherwise it acquires the projection, and any
     * failure is only logged inside acquireMediaProjection.
     */
    public void prepareProjection(Intent data) {
        if (resultData == null) {
            return;
        }
        acquireMediaProjection();
    }

    /**
     * Can be called more than once, because the null check turns a second stop into a no-op for
     * the projection.
     */
    public void stopMediaProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.error("ScreenRecordService", "mediaProjection.stop()");
            if (this.mediaProjection != null) {
                this.mediaProjection.stop();
                this.mediaProjection = null;
            }
        }

        // Leaves resultData null on API 34 and above, so acquireMediaProjection returns 2 until a
        // new start command brings fresh consent data.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            this.resultData = null; // 设置为null，下次申请录屏权限
            Logger.logError("ScreenRecordService", "stopMediaProjection: Build.VERSION.SDK_INT > 33, clear mProjectionResultData and request next time!!!");
        }
    }

}
