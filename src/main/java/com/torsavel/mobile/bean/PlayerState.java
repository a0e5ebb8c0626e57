/*
 * Mutable player state: title, URLs, message, state code, progress, position, duration, language
 * and an enabled flag.
 */
package com.torsavel.mobile.bean;

public class PlayerState {
    public String artworkUrl;
    public boolean enabled;
    public int position;
    public int progress;
    public int state;
    public CharSequence title;
    public String url;
    public int duration = 0;
    public String iconUrl = null;
    public String language = null;
    public String message = null;

    /**
     * Every field goes back to its default value, null, zero or false, as on a fresh instance.
     */
    public void reset() {
        this.title = null;
        this.url = null;
        this.message = null;
        this.state = 0;
        this.progress = 0;
        this.enabled = false;
        this.position = 0;
        this.duration = 0;
        this.iconUrl = null;
        this.artworkUrl = null;
        this.language = null;
    }
}
