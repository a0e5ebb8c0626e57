package com.torsavel.mobile.bean;

public class ConnectionConfig {
    public MediaLibrary.Album folder;
    public String host;
    public int pageIndex;
    public int pageSize;
    public final int port;
    public int total;

    /**
     * port is fixed at construction; host and the paging fields may change later.
     */
    public ConnectionConfig(int port2, String host2) {
        this.port = port2;
        this.host = host2;
    }

    /**
     * Sets folder and page together; total is left unchanged.
     */
    public void setPaging(MediaLibrary.Album folder2, int pageIndex2, int pageSize2) {
        this.folder = folder2;
        this.pageIndex = pageIndex2;
        this.pageSize = pageSize2;
    }
}
