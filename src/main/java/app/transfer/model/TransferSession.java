/*
 * Mutable per-command state for one exchange with a peer. It holds the peer address and port,
 * command id, index, sequence and flags, and a 1024-byte buffer with its data length and offset.
 * It also keeps a retry count and an in-use flag that starts true.
 */
package app.transfer.model;

/**
 * 文件传输模块主要的Session 数据
 */
public class TransferSession {
    /**
     * 对方的IP地址
     */
    public String currentPlayIp = "";
    /**
     * 对方的端口号
     */
    public int port = 0;
    /**
     * 通信命令ID
     */
    public int cmdId = 0;
    /**
     * 应答用户id
     */
    public int responseUserId = 0;
    /**
     * 通信报文的索引号
     */
    public int cmdIndIndex = 0;
    /**
     * 设备ID
     */
    public String deviceId = "";
    /**
     * 数据缓冲区
     */
    public byte[] buffer = new byte[1024];
    /**
     * 数据长度
     */
    public int dataLength = 0;
    /**
     * buffer的偏移量
     */
    public int offset = 0;
    /**
     * 失败后重试的次数
     */
    public int retryCount = 0;
    /**
     * 命令的长度
     */
    public int totalLength = 0;
    /**
     * 命令的序列号
     */
    public int sequence = 0;
    /**
     * 命令的标记位
     */
    public int flags = 0;
    /**
     * 会话是否在使用的标记位
     */
    public boolean active = true;

    /**
     * 一些变量的取值
     *
     * @return String
     */
    @Override
    public String toString() {
        // Only the address, port, command id, response user id and index are printed. The buffer,
        // device id and counters are left out.
        return " current_play_ip=" + currentPlayIp + "; port=" + port
                + "; cmdId=" + cmdId + "; responseUserId=" + responseUserId
                + "; cmdIndIndex=" + cmdIndIndex;
    }
}
