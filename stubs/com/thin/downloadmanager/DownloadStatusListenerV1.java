/*
 * Stand-in for ThinDownloadManager's DownloadStatusListenerV1 (com.thin.downloadmanager, which no
 * registry here serves): what a download reports, on the main thread.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest request);

    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);
}
