/*
 * Frames and routes the file-transfer command protocol, whose packets carry a 13-byte header: byte
 * 0 is 0xFF, bytes 1-2 a port field, 3-4 the command id, 5-6 the command index, 7-10 the body
 * length, 11 a result code, 12 flags, then the body. sendRequest frames requests and, given a
 * timeout, parks a PendingRequest in responseTable under its index until handleResponse,
 * failRequest, removeTimedOut or cancelRequestsTo takes it out. dispatchCommand routes incoming
 * packets by command id, and toOutgoing with sendResponse echoes a received index back so the peer
 * can match the reply.
 */
package app.filetransfer;

import android.text.TextUtils;
import android.util.Log;

import app.transfer.model.FileInfo;
import app.transfer.model.TransferSession;
import app.net.FileTransferManager;
import app.client.core.transfer.net.filetransfer.request.PendingRequest;
import app.filetransfer.callback.ResponseCallback;

import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.component.net.TcpConnectManager;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 协议处理层
 * */
public class FileCommandProc
{
	private static String TAG 							 	 = "FileCommandProc";

	/**
	 * Shared by every sender and starting at 1; nextCmdIndex keeps only 16 bits, so indices repeat
	 * after 65536 requests.
	 */
	private static AtomicInteger			cmdIndexSeq 		 = new AtomicInteger(1);

    private static short                    sequence             = (short)0;

    /**
     * Keyed by the unsigned command index; handleResponse and failRequest act only on the entry
     * that remove returns, so only one of them completes a given request.
     */
    protected static final ConcurrentMap<Integer, PendingRequest> responseTable        = new ConcurrentHashMap<Integer, PendingRequest>(256);

    /**
     * Catches any Throwable so a failing callback cannot break the sweep or dispatch that called
     * it.
     */
    private static void runCallback(final PendingRequest request)
    {
        try
        {
            request.invokeCallback();
        }
        catch (final Throwable e)
        {
            Log.w(TAG, "execute callback in executor exception, and callback throw", e);
        }
    }

    /**
     * dataLength is the whole packet size, the body length at bytes 7-10 plus the 13 header bytes,
     * so a field of 100 gives 113.
     */
    public static CommandHeader parseHeader(int cmdId, byte[] data, String ip) {
        CommandHeader header = new CommandHeader();
        header.cmdId = cmdId;
        header.cmdIndex = ByteUtils.readUnsigned(data, 5,2);
        header.port = ByteUtils.readUnsigned(data, 1,2);
        header.flags = data[12];
        header.dataLength = ByteUtils.readUnsigned(data, 7,4) + 13;
        header.result = data[11];
        header.ip = ip;
        Log.d(TAG,"getBaseCmdInfo -- " + header.toString());
        return header;
    }

    /**
     * The cast keeps the low 16 bits, so a counter of 40000 yields -25536; sendRequest masks with
     * 0xFFFF to get 40000 back.
     */
    public static short nextCmdIndex() {
        return (short)cmdIndexSeq.getAndIncrement();
    }

    /**
     * Turns a received header into a reply session: the incoming port becomes responseUserId and
     * the index is kept, so sendResponse writes both back and the peer's handleResponse finds its
     * entry.
     */
    public static TransferSession toOutgoing(CommandHeader header) {
        TransferSession session = new TransferSession();
        session.active = false;
        session.currentPlayIp = header.ip;
        session.port = -1;
        session.responseUserId = header.port;
        session.cmdId = header.cmdId;
        session.cmdIndIndex = header.cmdIndex;
        session.offset = 0;
        session.deviceId = "";
        session.retryCount = header.flags;
        return session;
    }
    /**
     * 使发往该地址的等待中请求立刻失败，不需要等到超时
     * 
     * @param ip 对端地址
     */
    public static void cancelRequestsTo(String ip)
    {
        if (TextUtils.isEmpty(ip))
        {
            return;
        }

        for (Map.Entry<Integer, PendingRequest> entry : responseTable.entrySet())
        {
            String requestIp = entry.getValue().getIp();
            if (ip.equals(requestIp))
            {
                // failRequest removes by this key, so an entry answered or timed out during the
                // loop is skipped.
                Integer cmdIndex = entry.getKey();

                if (cmdIndex != null)
                {
                    failRequest(cmdIndex);
                }
            }
        }
    }

    /**
     * Ids 306 and 308, as sent by sendFileName and sendFileData, go to the receiver, 307 and 309
     * go to the sender's handleAck, any other id is dropped, and handler exceptions are logged
     * rather than passed to the caller.
     */
    public static void dispatchCommand(byte[] data, int len, String ip,int port) {
        if (data.length < 13) {
            Log.e(TAG, "parserCmd() ip=" + ip + " data too short");
            return;
        }
        int cmdId = ByteUtils.readUnsigned(data, 3, 2);
        Log.e(TAG, "parserCmd() enter ip=" + ip + ", cmdId = " + cmdId);
        try {
            switch (cmdId) {
                case 306: {
                    FileTransferManager.getInstance().getReceiver().handleFileNameCommand(cmdId, data, ip);
                    break;
                }
                case 308: {
                    FileTransferManager.getInstance().getReceiver().handleFileDataCommand(cmdId, data, ip);
                    break;
                }
                case 307:
                case 309: {
                    FileTransferManager.getInstance().getSender().handleAck(cmdId, data, ip);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parserCmd() ip=" + ip + " cmdId = " + cmdId + " Exception = " + e.toString());
        }
    }

    /**
     * 处理来自对方的answer命令
     * @param cmdInfo 当前的包中的命令
     */
    public static void handleResponse(CommandHeader cmdInfo) {
        Log.w(TAG,  "processResponseCommand 111, cmdIndex = " + cmdInfo.cmdIndex + ", cmdInfo  = " + cmdInfo.toString());

        int cmdIndex = cmdInfo.cmdIndex;
        // The key is the unsigned index from parseHeader, matching the masked key sendRequest
        // stored; a duplicate or late reply finds nothing and is only logged.
        PendingRequest request = responseTable.remove(cmdIndex);

        if (request != null) {
            // The reply is attached before the callback runs, so the callback can read it.
            request.setResponse(cmdInfo);
            if (request.getCallback() != null)
            {

                FileCommandProc.runCallback(request);

            }
            else
            {
                // Without a callback, completeWith hands the header to a thread blocked in
                // waitResponse, which is how FileSendThread receives replies.
                request.completeWith(cmdInfo);
            }
        }  else {
            Log.w(TAG, "receive response, but not matched any request, " + cmdInfo.toString());
        }
    }

    /**
     * The argument is the responseTable key, a command index. The request is marked failed and
     * completed with null, which FileSendThread's checks treat as failure, and then any callback
     * runs.
     */
    private static void failRequest(final int cmdId) {

        Log.w(TAG, "execute callback in requestFail ---");
        PendingRequest request = responseTable.remove(cmdId);
        if (request != null) {
            request.setSuccess(false);
            request.completeWith(null);

            try
            {
                Log.w(TAG, "execute callback in requestFail");
                runCallback(request);
            }
            catch (final Throwable e1)
            {
                Log.w(TAG, "execute callback in requestFail, and callback throw", e1);
            }
        }


    }
    /**
     * 发送请求
     * 
     * @param ip 目标地址
     * @param cmdId 命令类型
     * @param body 请求实体
     * @param bodyLen 请求实体长度
     * @param timeoutMillis 超时时间，大于0时才等待应答
     * @param callback 异步通知回调
     * @param bProtocolDirectSend 是否直接发送数据包
     * @return 等待应答的请求，不等待应答时为null
     */
    public static PendingRequest sendRequest(String ip, int cmdId, byte[] body, int bodyLen,long timeoutMillis, ResponseCallback callback, boolean bProtocolDirectSend)
    {

        PendingRequest request = null;

        TransferSession session = new TransferSession();
        session.active = false;
        // Replies carry the index unsigned, so the table key is kept in 0..65535 too.
        int cmdIndex = nextCmdIndex() & 0xFFFF;
        Log.d(TAG,"sendRequest -- cmdId = " + cmdId + " cmdIndex = " + cmdIndex);

        // offset holds the full packet size, from which sendPacket derives the body length; the
        // buffer is replaced only when too small, e.g. a 1 MiB chunk plus its 2-byte id needs
        // 1048591 bytes.
        int len = 13 + bodyLen;
        session.offset = len;
        if (len > session.buffer.length) {
            session.buffer = new byte[len];
        }
        session.currentPlayIp = ip;
        session.port = -1;
        session.responseUserId = 0;
        session.cmdId = cmdId;
        session.cmdIndIndex = cmdIndex;  //保存与发出包相关的信息
        session.deviceId = "";
        session.retryCount = 0;

        session.buffer[0] = (byte)0xFF;
        ByteUtils.writeUnsigned(session.buffer, 1, 2, 0);
        ByteUtils.writeUnsigned(session.buffer, 3, 2, session.cmdId);
        ByteUtils.writeUnsigned(session.buffer, 5, 2, session.cmdIndIndex);
        ByteUtils.writeUnsigned(session.buffer, 7, 4, bodyLen);
        session.buffer[11] = 0;  //result
        session.buffer[12] = 0;  //flag

        if (bodyLen > 0) {
            System.arraycopy(body,0,session.buffer,13,bodyLen);
        }

        // Stored before sending so an immediate reply finds it; with no timeout nothing is stored
        // and the method returns null.
        if (timeoutMillis > 0L) {
            request = new PendingRequest(ip, cmdIndex, timeoutMillis, callback);
            responseTable.put(cmdIndex, request);
            Log.d(TAG,"sendRequest -- responseTable.put  cmdIndex = " + cmdIndex);
        }


        // 消息发送不成功时，把在response table中的请求删除
        boolean bSend = true;
        // The direct path reports no status, so its entry leaves the table only by reply,
        // removeTimedOut or cancelRequestsTo; a false result from the protocol path fails the
        // request at once.
        if (bProtocolDirectSend) {
            sendPacket(session);
        }
        else {
            bSend = FileTransferManager.getInstance().protocol.sendCmd(session);
        }

        if (!bSend)
        {
            if (timeoutMillis > 0L)
            {
                failRequest(cmdIndex);
            }
        }

        return request;
    }


    /**
     * Rebuilds the header in a pooled CommandInfo from session fields, so bytes 1-2 come from
     * responseUserId and the body length is offset minus 13; only the result and flag bytes are
     * copied from the session buffer.
     */
    private static void sendPacket(TransferSession session) {

        int len = session.offset;

        CommandInfo commandInfo = PacketPool.allocateCmdInfo();
        commandInfo.packLen = session.offset;
        commandInfo.cmdIndex = (short)session.cmdIndIndex;
        commandInfo.dstIp.append(session.currentPlayIp);
        commandInfo.cmdId = (short)session.cmdId;
        commandInfo.movieType = 0;
        commandInfo.dstPort = -1;

        commandInfo.buffer[0] = (byte)0xFF;
        ByteUtils.writeUnsigned(commandInfo.buffer, 1,2, session.responseUserId);
        ByteUtils.writeUnsigned(commandInfo.buffer, 3,2, session.cmdId);
        ByteUtils.writeUnsigned(commandInfo.buffer, 5,2, session.cmdIndIndex);
        ByteUtils.writeUnsigned(commandInfo.buffer, 7,4, len - 13);
        commandInfo.buffer[11] = session.buffer[11]; //result
        commandInfo.buffer[12] = session.buffer[12];  //flag
        Log.d(TAG,"sendCmdData =  " + commandInfo.toString());
        if (len > 0) {
            System.arraycopy(session.buffer,13,commandInfo.buffer,13,len-13);
        }
        TcpConnectManager.sendCmd(commandInfo);
    }


    /**
     * Sweeps once: an entry goes when a second past its timeout has elapsed, e.g. sent at 10000 ms
     * with a 6000 ms timeout it goes at 17000 ms or later, and callbacks run only after the
     * iteration ends.
     */
    public static void removeTimedOut() {

        LinkedList<PendingRequest> timedoutList = new LinkedList<PendingRequest>();

        Iterator<Map.Entry<Integer, PendingRequest> > ite = responseTable.entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry<Integer, PendingRequest> entry = ite.next();
            PendingRequest request = entry.getValue();
            // 超时1S后应答还没有来，直接清除
            if (request.getSendTime() + request.getTimeout() + 1000 <= System.currentTimeMillis()) {
                ite.remove();
                timedoutList.add(request);
                Log.w(TAG, "remove timeout request, " + request);
            }
        }

        for (PendingRequest request : timedoutList) {
            try {
                FileCommandProc.runCallback(request);
            } catch (final Throwable e) {
                Log.w(TAG, "scanResponseTable, operationComplete Exception", e);
            }
        }
    }


    /**
     * The body is always 34 bytes, the file id in bytes 0-1 and the UTF-8 name zero-padded in
     * bytes 2-33, so a 10-byte name leaves bytes 12-33 zero; a name over 32 bytes sends nothing
     * and returns null.
     */
    public static PendingRequest sendFileName(final String ip, final int fileId, final String fileName, long timeoutMillis, ResponseCallback callback) throws UnsupportedEncodingException {
        byte[] buffer = new byte[100];
        ByteUtils.writeUnsigned(buffer,0,2,fileId);
        byte datas[] = fileName.getBytes("UTF-8");
        int len = datas.length;
        if (len > 32) {
            return null;
        }
        System.arraycopy(datas,0,buffer,2,datas.length);
        return FileCommandProc.sendRequest(ip, 306, buffer, 34, timeoutMillis, callback,false);
    }

    /**
     * Body: 2-byte count, then per file a 2-byte id, 8-byte length, 4-byte name length and the
     * UTF-8 name, so one file named a.txt gives 2+2+8+4+5 = 21 bytes; the list must encode within
     * the 102400-byte buffer.
     */
    public static void sendFileList(final String ip, final List<FileInfo> fileList, long timeoutMillis, ResponseCallback callback) throws UnsupportedEncodingException {
        byte[] buffer = new byte[100*1024];
        int pos = 0;
        ByteUtils.writeUnsigned(buffer,pos,2,fileList.size());
        pos+= 2;
        for(FileInfo fileInfo : fileList) {
            ByteUtils.writeUnsigned(buffer,pos,2,fileInfo.fileId);
            pos+= 2;
            ByteUtils.writeLong(buffer,pos, fileInfo.fileDataLength);
            pos+= 8;
            byte datas[] = fileInfo.fileName.getBytes("UTF-8");
            int nameLen = datas.length;
            ByteUtils.writeUnsigned(buffer,pos,4,nameLen);
            pos+=4;
            System.arraycopy(datas,0,buffer,pos,datas.length);
            pos+=datas.length;
        }
        Log.e("FileTransferManager", "send file list, data length=" + pos);
        FileCommandProc.sendRequest(ip, 300, buffer, pos, timeoutMillis, callback,true);
    }

    /**
     * Body is the 2-byte file id then len data bytes; len 0 sends only the id, as FileSendThread
     * does for empty files.
     */
    public static PendingRequest sendFileData(final String ip,  final int fileId, final byte[] data,int len,long timeoutMillis, ResponseCallback callback) {

        int   dataLen = (len + 2);
        final byte[] bodyArr = new byte[dataLen];
        ByteUtils.writeUnsigned(bodyArr,0, 2, fileId);
        int pos = 2;

        if (len > 0) {
            System.arraycopy(data,0,bodyArr,pos,len);
            pos += len;
        }

        return sendRequest(ip, 308, bodyArr, pos, timeoutMillis, callback,false);

    }




    /**
     * Byte 0 holds only the low 8 bits of state, bytes 1-2 the file id.
     */
    public static void sendFileState(final String ip,int state, int fileId, long timeoutMillis, ResponseCallback callback) {
        byte[] buffer = new byte[3];
        buffer[0] = (byte)state;
        ByteUtils.writeUnsigned(buffer,1,2,fileId);

        FileCommandProc.sendRequest(ip, 302, buffer, 3, timeoutMillis, callback,true);

    }


    /**
     * Expects a session from toOutgoing, whose responseUserId and index go back unchanged with the
     * result code in byte 11. The buffer is not enlarged, so len plus 13 must fit it.
     */
    public static void sendResponse(TransferSession session, int cmdId, int resultCode, byte[] bodyData, int len, boolean bProtocolDirectSend) {
        session.cmdId = cmdId;
        session.offset = len + 13;

        session.buffer[0] = (byte)0xFF;
        ByteUtils.writeUnsigned(session.buffer, 1, 2, session.responseUserId);
        ByteUtils.writeUnsigned(session.buffer, 3, 2, session.cmdId);
        ByteUtils.writeUnsigned(session.buffer, 5, 2, session.cmdIndIndex);
        ByteUtils.writeUnsigned(session.buffer, 7, 4, len);
        session.buffer[11] = (byte)resultCode;
        session.buffer[12] = (byte) 0;

        if (len > 0) {
            System.arraycopy(bodyData, 0, session.buffer, 13, len);
        }

        if (bProtocolDirectSend) {
            sendPacket(session);
        }
        else {
            FileTransferManager.getInstance().protocol.sendCmd(session);
        }


    }

}
