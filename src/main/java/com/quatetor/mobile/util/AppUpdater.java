/*
 * Checks a remote update server for a newer app version and downloads the offered package,
 * reporting every outcome as an integer on the "APP_UPDATE" LiveDataBus channel. release() saves
 * the download address under ser_download_url, and startDownload() later reads it back, so a
 * successful check must come first. The codes are 0 (update offered), -1 (none), -2 (check
 * failed), -3 or -4 (download failed), 100 plus percent while downloading, and 500 when done. One
 * shared instance holds the HTTP client, the download manager and the last destination file.
 * checkNetwork() is a separate static reachability probe.
 */
package com.quatetor.mobile.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import app.bus.LiveDataBus;

import com.quatetor.mobile.ClientApp;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AppUpdater {
  private static final String UPDATE_URL = "http://applog.example/AppLogMgr/update.php?app_flavor=tranScreenMobile";
  OkHttpClient httpClient;
  private File downloadFile;
  private ThinDownloadManager downloadManager;

  /**
   * Interface fields are implicitly static final, and the holder is initialised on the first
   * getInstance() call, so the single instance is created lazily and without locking.
   */
  private interface InstanceHolder {
    AppUpdater instance = new AppUpdater();
  }

  public static AppUpdater getInstance() {
    return AppUpdater.InstanceHolder.instance;
  }

  private AppUpdater() {
    // release() calls execute() synchronously, so these 10-second timeouts bound how long the
    // calling thread can block; on Android that call cannot run on the main thread.
    httpClient = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build();

    downloadManager = new ThinDownloadManager();
  }

  /**
   * Asks the update server whether a newer version than this one is offered. Posts APP_UPDATE 0
   * with the file's address stored in ser_download_url, -1 when this is the latest version, or -2
   * when the server cannot be reached.
   */
  public void release() {
    int code;
    try {
      String version = ClientApp.getInstance().getPackageManager()
          .getPackageInfo(ClientApp.getInstance().getPackageName(), 0).versionName;
      // The installed versionName travels as the version query parameter, so the server decides
      // relative to this build.
      Request request = new Request.Builder().url(UPDATE_URL + "&version=" + version).build();
      Response response = httpClient.newCall(request).execute();
      JSONObject json = new JSONObject(response.body().string());
      // Any code other than 0 counts as "no update". A missing "code" or "url" key throws
      // JSONException, which is reported as -2 below.
      if (json.getInt("code") == 0) {
        PrefsHelper.putPrefFromApp("ser_download_url", json.getString("url"));
        code = 0;
      } else {
        code = -1;
      }
    } catch (Exception e) {
      Logger.logError("update check failed: " + e);
      code = -2;
    }
    LiveDataBus.getInstance().getChannel("APP_UPDATE", Integer.class).postValue(code);
  }

  /**
   * Opens a stream to a fixed public HTTPS site and returns 0 if it opens, 1 if the stream is
   * null, or 2 on any exception.
   */
  public static int checkNetwork() {
    int netError;
    try {
      URL url = new URL("https://www.baidu.com");
      InputStream s = url.openStream();
      if (s != null) {
        s.close();
        netError = 0;
        Log.e("HttpFactory", "ProcLicense checkNet() network is ok");
      } else {
        netError = 1;
      }
    } catch (Exception e) {
      e.printStackTrace();
      netError = 2;
      Log.e("HttpFactory", "ProcLicense checkNet() network is bad");
    }

    return netError;
  }

  public void cancelDownload() {
    if (downloadManager != null) {
      downloadManager.cancelAll();
    }
  }

  public void startDownload(Context context) {
    String downloadUrl =
        PrefsHelper.getStringPref("ser_download_url");
    Logger.logError("下载地址:" + downloadUrl);
    // The file name is the text after the last slash, so ".../pkg/app-2.apk" gives "app-2.apk". If
    // there is no slash, nothing is downloaded and nothing is posted.
    int startIndex = downloadUrl.lastIndexOf("/");
    if (startIndex == -1) {
      return;
    }

    String fileName = downloadUrl.substring(startIndex + 1);

    new File(context.getCacheDir() + "/download").mkdirs();
    // Above API 24 the file goes to the app cache "download" folder. On API 24 and below it goes
    // to public Downloads, and any old file of the same name is deleted first. The cache folder is
    // created either way.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
      downloadFile = new File(context.getCacheDir() + "/download" + "/" + fileName);
    } else {
      downloadFile =
          new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
      if (downloadFile.exists()) {
        downloadFile.delete();
      }
    }

    Logger.logError("Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT
        + ", filepath = " + downloadFile.getAbsolutePath());

    DownloadRequest request = new DownloadRequest(Uri.parse(downloadUrl));
    request.setDestinationURI(Uri.fromFile(downloadFile));
    request.setStatusListener(new DownloadStatusListenerV1() {
      @Override public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
        Logger.debug("HttpFactory", "onDownloadFailed() " +
            "errorCode = " + errorCode + " errorMessage = " + errorMessage);
        // Error 1008 is posted as -4. Every other failure also sends message 4201 and posts -3.
        if (errorCode == 1008) {
          LiveDataBus.getInstance().getChannel("APP_UPDATE", Integer.class).postValue(-4);
        } else {
          MessageDispatcher.getInstance().sendEmptyMessage(4201);
          LiveDataBus.getInstance().getChannel("APP_UPDATE", Integer.class).postValue(-3);
        }
      }

      @Override public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
        Message msg = Message.obtain();
        msg.what = 4202;
        msg.arg1 = progress;
        MessageDispatcher.getInstance()
            .sendMessage(msg);
        // Progress is offset by 100, so 37% posts 137 and keeps clear of the 0 to -4 status codes.
        // Message 4202 carries the raw percent in arg1.
        LiveDataBus.getInstance().getChannel("APP_UPDATE", Integer.class).postValue(100 + progress);
      }

      @Override public void onDownloadComplete(DownloadRequest request) {
        Log.e("HttpFactory", "onDownloadComplete=" + request.getDestinationURI());
        MessageDispatcher.getInstance().sendEmptyMessage(4200);
        LiveDataBus.getInstance().getChannel("APP_UPDATE", Integer.class).postValue(500);
      }
    });
    // The download runs asynchronously inside ThinDownloadManager, and cancelDownload() drops
    // everything queued there.
    downloadManager.add(request);
  }

  /**
   * Returns null until startDownload() has picked a destination, then the last path chosen.
   */
  public File getDownloadFile() {
    return downloadFile;
  }

}
