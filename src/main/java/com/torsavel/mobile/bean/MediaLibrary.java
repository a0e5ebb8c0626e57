/*
 * Groups albums, photos and videos under one named library with a display name and count. The
 * nested Album, Photo and Video classes hold per-item details filled in from constructor
 * arguments. The three lists exist from construction, so callers can add to them without null
 * checks.
 */
package com.torsavel.mobile.bean;

import java.util.ArrayList;
import java.util.List;

public class MediaLibrary {
    /**
     * Created when the object is built, so albums, photos and videos are empty but never null
     * after construction.
     */
    public List<Album> albums = new ArrayList();
    public String name;
    public String displayName;
    public List<Photo> photos = new ArrayList();
    public int count;
    public List<Video> videos = new ArrayList();

    /**
     * One video entry: thumbnail and file paths, names, duration in milliseconds and the time it
     * was taken.
     */
    public static class Video {
        public String displayName;
        public String videoPath;
        public int durationMs;
        public int position;
        public String title;
        public long dateTaken;
        public String thumbnailPath;

        /**
         * position is not set here and stays 0 until assigned.
         */
        public Video(String thumbnailPath, String videoPath, String displayName, String title, int durationMs, long dateTaken) {
            this.thumbnailPath = thumbnailPath;
            this.videoPath = videoPath;
            this.displayName = displayName;
            this.title = title;
            this.durationMs = durationMs;
            this.dateTaken = dateTaken;
        }
    }

    public static class Album {
        public int size;
        public long dateAdded;
        public String name;
        public String displayName;
        public String path;
        /** The path as a file URI, "file://" + path. */
        public String uri;

        /**
         * All values are stored as given.
         */
        public Album(String name, String path, String displayName, long dateAdded, int size) {
            this.name = name;
            this.path = path;
            this.uri = "file://" + path;
            this.displayName = displayName;
            this.dateAdded = dateAdded;
            this.size = size;
        }
    }

    public static class Photo {
        public String album;
        public String title;
        public String path;
        public String displayName;
        public int duration;
        public String artist;

        /**
         * A null artist or album becomes an empty string; path, displayName and title keep null
         * if passed.
         */
        public Photo(String path, String displayName, String title, String artist, String album, int duration) {
            this.path = path;
            this.displayName = displayName;
            this.title = title;
            this.artist = artist == null ? "" : artist;
            this.album = album == null ? "" : album;
            this.duration = duration;
        }
    }

    /**
     * Only the name, display name and count come from the caller; the lists are already created
     * above.
     */
    public MediaLibrary(String name, String displayName, int count) {
        this.name = name;
        this.displayName = displayName;
        // count is stored as passed and is not derived from the sizes of the three lists.
        this.count = count;
    }
}
