/*
 * Mutable holder for one command: its id and index, result, destination address and port, stop
 * details, and offsets into a reusable 1024-byte buffer. reset() returns most fields to their
 * starting values so one instance can be reused across commands.
 */
package com.torsavel.mobile.bean;

public final class CommandInfo {
    public byte[] buffer;
    public short cmdId;
    public short cmdIndex;
    public int dataLen;
    public int dataStart;
    public StringBuilder dstIp;
    public int dstPort;
    public byte flags;
    public int movieType;
    public int pendingIndex;
    public int packLen;
    public byte result;
    public int stopTag;
    public int stopType;

    public CommandInfo() {
        this.movieType = 0;
        this.dstIp = new StringBuilder();
        // The payload offset starts at 13 and reset() puts it back to 13, so data is placed after
        // the first 13 bytes of buffer.
        this.dataStart = 13;
        this.dataLen = 0;
        this.packLen = 0;
        this.buffer = new byte[1024];
        // Starts at -1, and reset() does not change it, so its value carries over between uses.
        this.pendingIndex = -1;
        this.stopType = 0;
        this.stopTag = 0;
    }

    /**
     * The buffer, flags and pendingIndex are left as they are.
     */
    public void reset() {
        this.cmdId = 0;
        this.cmdIndex = 0;
        this.movieType = 0;
        this.dataLen = 0;
        this.dataStart = 13;
        // The destination IP builder is emptied in place rather than replaced, so the same
        // StringBuilder object is kept.
        StringBuilder sb = this.dstIp;
        sb.delete(0, sb.length());
        this.dstPort = 0;
        this.result = (byte) 0;
        this.stopType = 0;
        this.stopTag = 0;
        this.packLen = 0;
    }

    @Override // java.lang.Object
    public String toString() {
        return "CmdInfo{cmdId=" + ((int) this.cmdId) + ", cmdIndex=" + ((int) this.cmdIndex) + ", movieType=" + this.movieType + ", dst_port=" + this.dstPort + ", dst_ip='" + this.dstIp.toString() + "', result=" + ((int) this.result) + ", stop_type=" + this.stopType + ", stop_tag=" + this.stopTag + ", data_start=" + this.dataStart + ", data_len=" + this.dataLen + ", pack_len=" + this.packLen + '}';
    }
}
