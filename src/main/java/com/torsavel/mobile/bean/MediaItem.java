/*
 * Plain holder for one media entry: its file path, URL, names, MIME type, dates, category and
 * kind, and a thumbnail as bytes or as a decoded Bitmap.
 */
package com.torsavel.mobile.bean;

import android.graphics.Bitmap;

public class MediaItem {
    public String path;
    public String artist;
    public int category;
    public long dateAdded;
    public long dateModified;
    public String description;
    public String displayName;
    public String mimeType;
    public int kind;
    public int mediaType;
    public byte[] thumbnailBytes;
    public Bitmap thumbnail;
    public String title;
    public String url;

    /**
     * displayName and url start empty, but path, mimeType and both thumbnail forms start null;
     * title, artist, description and category keep Java defaults.
     */
    public MediaItem() {
        this.kind = 0;
        this.mediaType = 0;
        this.displayName = "";
        this.thumbnail = null;
        this.mimeType = null;
        this.path = null;
        this.dateAdded = 0;
        this.dateModified = 0;
        this.url = "";
        this.thumbnailBytes = null;
    }
}
