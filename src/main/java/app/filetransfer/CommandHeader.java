/*
 * Mutable header fields with no checks of their own; toString prints every field on one line for
 * logging.
 */
package app.filetransfer;

/**
 * 收到的命令包头，由 FileCommandProc.parseHeader 解析
 */
public class CommandHeader {
    public int cmdId;
    public int cmdIndex;
    public int port;
    public byte flags;
    /**
     * 包头 13 字节加包体长度
     */
    public int dataLength;
    /**
     * A byte, so PendingRequest.invokeCallback widens it to int before passing it to the callback.
     */
    public byte result;
    public String ip;

    @Override
    public String toString() {
        return "ip=" + ip + "; cmdId=" + cmdId + "; cmdIndex=" + cmdIndex + "; port=" + port
                + "; flags=" + flags + "; dataLength=" + dataLength + "; result=" + result;
    }
}
