/*
 * Process-wide record of what the app is doing, mirror, video, music or photo, each in a playing,
 * played or stopping phase, or free, together with a peer address. Every read and write goes
 * through one static lock. The is* methods each test the current status against one state or a
 * group of states. The two setters log a caller location from Logger before they take the lock.
 */
package com.torsavel.mobile.common;

import android.util.Log;

import com.torsavel.mobile.utils.Logger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AppStatusManager {
    public static String address = "0.0.0.0";
    public static Lock lock = new ReentrantLock();
    private static EnumAppStatus status = EnumAppStatus.free;

    /**
     * Each media kind has three phases, playing, played and stoping, and free means none is
     * active.
     */
    public enum EnumAppStatus {
        free,
        playing_mirror,
        played_mirror,
        stoping_mirror,
        playing_video,
        played_video,
        stoping_video,
        playing_music,
        played_music,
        stoping_music,
        playing_photo,
        played_photo,
        stoping_photo
    }

    public static EnumAppStatus getStatus() {
        lock.lock();
        EnumAppStatus enumAppStatus = status;
        lock.unlock();
        return enumAppStatus;
    }

    public static String getAddress() {
        lock.lock();
        String str = address;
        lock.unlock();
        return str;
    }

    public static boolean isFree() {
        lock.lock();
        boolean result = status == EnumAppStatus.free;
        lock.unlock();
        return result;
    }

    public static boolean isPlayedMirror() {
        lock.lock();
        boolean result = status == EnumAppStatus.played_mirror;
        lock.unlock();
        return result;
    }

    public static boolean isPlayingMirror() {
        lock.lock();
        boolean result = status == EnumAppStatus.playing_mirror;
        lock.unlock();
        return result;
    }

    /**
     * Covers played video, music and photo only; isPlayed also counts played_mirror.
     */
    public static boolean isPlayedMedia() {
        lock.lock();
        boolean result = status == EnumAppStatus.played_video || status == EnumAppStatus.played_music || status == EnumAppStatus.played_photo;
        lock.unlock();
        return result;
    }

    /**
     * Covers playing video, music and photo only; isPlaying also counts playing_mirror.
     */
    public static boolean isPlayingMedia() {
        lock.lock();
        boolean result = status == EnumAppStatus.playing_video || status == EnumAppStatus.playing_music || status == EnumAppStatus.playing_photo;
        lock.unlock();
        return result;
    }

    public static boolean isPlayedMusic() {
        lock.lock();
        boolean result = status == EnumAppStatus.played_music;
        lock.unlock();
        return result;
    }

    public static boolean isPlayingMusic() {
        lock.lock();
        boolean result = status == EnumAppStatus.playing_music;
        lock.unlock();
        return result;
    }

    public static boolean isPlayedPhoto() {
        lock.lock();
        boolean result = status == EnumAppStatus.played_photo;
        lock.unlock();
        return result;
    }

    public static boolean isPlayingPhoto() {
        lock.lock();
        boolean result = status == EnumAppStatus.playing_photo;
        lock.unlock();
        return result;
    }

    public static boolean isPlayed() {
        lock.lock();
        boolean result = status == EnumAppStatus.played_mirror || status == EnumAppStatus.played_video || status == EnumAppStatus.played_music || status == EnumAppStatus.played_photo;
        lock.unlock();
        return result;
    }

    public static boolean isPlaying() {
        lock.lock();
        boolean result = status == EnumAppStatus.playing_mirror || status == EnumAppStatus.playing_video || status == EnumAppStatus.playing_music || status == EnumAppStatus.playing_photo;
        lock.unlock();
        return result;
    }

    /**
     * True for the stoping phase of any of the four kinds.
     */
    public static boolean isStopping() {
        lock.lock();
        boolean result = status == EnumAppStatus.stoping_mirror || status == EnumAppStatus.stoping_video || status == EnumAppStatus.stoping_music || status == EnumAppStatus.stoping_photo;
        lock.unlock();
        return result;
    }

    public static boolean isPlayedVideo() {
        lock.lock();
        boolean result = status == EnumAppStatus.played_video;
        lock.unlock();
        return result;
    }

    public static boolean isPlayingVideo() {
        lock.lock();
        boolean result = status == EnumAppStatus.playing_video;
        lock.unlock();
        return result;
    }

    public static void setStatus(EnumAppStatus status) {
        // The caller location is taken before locking, so the logging work runs outside the
        // critical section.
        String who = Logger.getCallerLocation(2);
        Log.i("app_status", "who="
                + who + " called setAppStatus(),mEnumAppStatus="
                + status + ", who="
                + who);
        lock.lock();
        AppStatusManager.status = status;
        lock.unlock();
    }

    /**
     * Address and status change in one critical section, so no locked read sees one updated while
     * the other still holds its earlier value.
     */
    public static void setStatusAndAddress(EnumAppStatus status, String address2) {
        String who = Logger.getCallerLocation(2);
        Log.i("app_status", "who="
                + who + " called setAppStatusIP(),mEnumAppStatus="
                + status + ",m_addr="
                + address2 + ", who="
                + who);
        lock.lock();
        AppStatusManager.address = address2;
        AppStatusManager.status = status;
        lock.unlock();
    }
}
