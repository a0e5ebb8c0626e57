/*
 * Stand-in for ThinDownloadManager's DownloadRequest (com.thin.downloadmanager, which no registry
 * here serves): where to fetch from, where to write to, and who hears about it.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    final Uri uri;
    private Uri destinationUri;
    DownloadStatusListenerV1 statusListener;
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public Uri getDestinationURI() {
        return destinationUri;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }
}
