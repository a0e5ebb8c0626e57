package com.torsavel.mobile.bean;

public class ConnectionConfig {
    public MediaLibrary.Album image;
    public String sectionLabel;
    public int size;
    public int showDivider;
    public final int viewType;
    public int index;

    /**
     * viewType is fixed at construction; sectionLabel and the image fields may change later.
     */
    public ConnectionConfig(int viewType, String sectionLabel) {
        this.viewType = viewType;
        this.sectionLabel = sectionLabel;
    }

    /**
     * Sets image, size and showDivider together; index is left unchanged.
     */
    public void setImage(MediaLibrary.Album image, int size, int showDivider) {
        this.image = image;
        this.size = size;
        this.showDivider = showDivider;
    }
}
