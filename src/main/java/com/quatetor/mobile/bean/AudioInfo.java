/*
 * A plain mutable record for one audio track found by the media scan: id, file path, display name,
 * artist, title, album and duration in milliseconds. The fields are public and filled one at a
 * time through the setters. Only path, display name, artist and duration have getters, so id,
 * title and album are read from the fields directly.
 */
package com.quatetor.mobile.bean;

public class AudioInfo {
    public int id;
    public String path;
    public String displayName;
    public String artist;
    public String title;
    public String album;
    public int duration; //时长 毫秒


    public String getArtist() {
        return artist;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
