/*
 * Holds up to two videos with their durations formatted as text, plus an id, label and mode. Each
 * addItem call fills the first item if it is empty and otherwise replaces the second. Durations
 * under an hour use minutes and seconds; longer ones add hours.
 */
package com.torsavel.mobile.bean;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class PlaybackSlot {
    public MediaLibrary.Video firstItem;
    public String firstTime;
    public final int itemId;
    public String label;
    private SimpleDateFormat longTimeFormat;
    public int mode;
    private SimpleDateFormat shortTimeFormat;
    public MediaLibrary.Video secondItem;
    public String secondTime;

    public PlaybackSlot(int id, String label) {
        this.shortTimeFormat = new SimpleDateFormat("mm:ss");
        this.longTimeFormat = new SimpleDateFormat("H:mm:ss");
        this.itemId = id;
        this.label = label;
        // Both formats use GMT+0 so a millisecond duration read as a time since the epoch prints
        // without a local time-zone shift.
        this.shortTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        this.longTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    /**
     * A third or later call overwrites the second item and time; mode is overwritten on every
     * call.
     */
    public void addItem(MediaLibrary.Video item, int time, int mode) {
        SimpleDateFormat tf;
        if (this.firstItem == null) {
            this.firstItem = item;
            if (time <= 0) {
                this.firstTime = "unknown";
            } else {
                // 3600000 ms is one hour: 125000 prints as "02:05", while 3725000 prints as
                // "1:02:05" with the long format.
                if (time < 3600000) {
                    tf = this.shortTimeFormat;
                } else {
                    tf = this.longTimeFormat;
                }
                // SimpleDateFormat formats a Number as milliseconds, so the boxed int is read as a
                // duration in ms.
                this.firstTime = tf.format(Integer.valueOf(time));
            }
        } else {
            this.secondItem = item;
            if (time <= 0) {
                this.secondTime = "unknown";
            } else {
                if (time < 3600000) {
                    tf = this.shortTimeFormat;
                } else {
                    tf = this.longTimeFormat;
                }
                this.secondTime = tf.format(Integer.valueOf(time));
            }
        }
        this.mode = mode;
    }
}
