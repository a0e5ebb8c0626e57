/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager, which no registry here serves): each
 * added request is fetched over HTTP on its own thread and written to its destination file, with
 * progress, completion and failure reported to its listener on the main thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ThinDownloadManager {
    private static final int ERROR_FILE_ERROR = 1001;
    private static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    private static final int ERROR_DOWNLOAD_CANCELLED = 1008;

    private final List<DownloadRequest> running = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns nothing here, while the library's add returns the int id it gives the download; each
     * request also gets a new thread of its own rather than waiting for one of the library's
     * dispatcher threads.
     */
    public void add(final DownloadRequest request) {
        synchronized (running) {
            running.add(request);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(request);
                } finally {
                    synchronized (running) {
                        running.remove(request);
                    }
                }
            }
        }, "ThinDownloadManager").start();
    }

    public void cancelAll() {
        synchronized (running) {
            for (DownloadRequest request : running) {
                request.cancelled = true;
            }
        }
    }

    private void download(final DownloadRequest request) {
        File file = new File(request.getDestinationURI().getPath());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                failed(request, ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response: " + code);
                return;
            }
            final long total = connection.getContentLengthLong();
            long done = 0;
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (request.cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long downloaded = done;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                request.statusListener.onProgress(request, total, downloaded, progress);
                            }
                        });
                    }
                }
            }
            if (request.cancelled) {
                file.delete();
                failed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    request.statusListener.onDownloadComplete(request);
                }
            });
        } catch (IOException e) {
            file.delete();
            failed(request, ERROR_FILE_ERROR, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void failed(final DownloadRequest request, final int errorCode, final String errorMessage) {
        post(new Runnable() {
            @Override
            public void run() {
                request.statusListener.onDownloadFailed(request, errorCode, errorMessage);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
