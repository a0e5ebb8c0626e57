/*
 * Process-wide hub that ties the TCP protocol, the receive and send handlers and the set of
 * connected peers together. Incoming commands enter through dispatchCommand and are routed by
 * command id. Status command 302 is acknowledged here and then split by status. Outgoing work goes
 * through sendFiles and sendControl. Connection changes update activeIps and notify the IpListener
 * on the main thread, and a disconnect also cancels outstanding requests and tells both handlers.
 * Both handlers share one main-looper Handler, so all their callbacks run on the main thread.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.filetransfer.ByteUtils;
import app.filetransfer.FileCommandProc;
import app.filetransfer.FileReceiveProc;
import app.filetransfer.FileSender;
import app.filetransfer.TcpThreadManager;
import app.filetransfer.callback.ResponseCallback;
import app.transfer.model.FileInfo;
import app.transfer.model.TransferSession;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/*
* 文件传输模块
* */
public class FileTransferManager {
    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * makes that creation thread-safe.
     */
    private static class InstanceHolder {
        static FileTransferManager instance = new FileTransferManager();
    }

    public static FileTransferManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * This is used as a concurrent set; each value equals its key.
     */
    private ConcurrentHashMap<String, String> activeIps = new ConcurrentHashMap<String, String>();

    /**
     * The field stays null until startProtocol is called.
     */
    public TcpThreadManager protocol = null;// 传输协议模块

    private IpListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private FileReceiveProc receiver = new FileReceiveProc(mainHandler);
    private FileSender sender = new FileSender(mainHandler);

    public FileReceiveProc getReceiver() {
        return receiver;
    }

    public FileSender getSender() {
        return sender;
    }

    private FileTransferManager() {

    }

    public void startProtocol() {
        // Each call builds a new TcpThreadManager and replaces the previous reference.
        protocol = new TcpThreadManager();
        protocol.init();
    }

    public void addActiveIp(String ip) {
        activeIps.put(ip, ip);

        // The listener is checked both now and when the runnable runs. onConnected fires 2000 ms
        // later, and only if a listener was set at call time.
        if (listener != null)
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onConnected(ip);
                }
            }, 2000);
    }

    public boolean isActiveIp(String ip) {
        return activeIps.containsKey(ip);
    }

    /**
     * Steps run in this order: mark inactive, notify, cancel pending requests to the ip, then
     * clean up the receiver and the sender.
     */
    public void removeActiveIp(String ip) {
        activeIps.remove(ip);
        if (listener != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null)
                        listener.onDisconnected(ip);
                }
            });
        }

        FileCommandProc.cancelRequestsTo(ip);
        receiver.disconnectIp(ip);
        sender.disconnectIp(ip);
    }

    public void dispatchCommand(final int commandType, final byte[] buffer, final String sourceIp) {
        Log.e("FileTransferManager", "procCommand() enter ip=" + sourceIp + ", cmdId = " + commandType);
        // Command ids 300 to 305 are handled; any other id is logged and ignored.
        switch (commandType) {
            case 300:
                receiver.handleStart(commandType, buffer, sourceIp);
                break;
            case 301:
            case 303:
            case 305:
                sender.handleAck(commandType, buffer, sourceIp);
                break;
            case 302:
                handleStatusCommand(commandType, buffer, sourceIp);
                break;
            case 304:
                sender.handleRetry(commandType, buffer, sourceIp);
                break;
        }
    }

    private void handleStatusCommand(final int commandType, final byte[] buffer, final String sourceIp) {
        TransferSession session = FileCommandProc.toOutgoing(FileCommandProc.parseHeader(commandType, buffer, sourceIp));
        // The status byte sits at offset 13 and the file id at offsets 14 and 15, unlike the retry
        // command, whose file id starts at 13. The buffer must hold these bytes; nothing here
        // catches a short buffer.
        byte status = buffer[13];
        int fileId = ByteUtils.readUnsigned(buffer, 14, 2);

        // 状态 0 和 6 交给接收端，1 到 5 交给发送端，其余回复错误
        if (status == 0 || status == 6) {
            // The 303 acknowledgement goes out before the receiver handles the status.
            FileCommandProc.sendResponse(session, 303, 1, null, 0, true);
            receiver.handleStatus(session, sourceIp, fileId, status);
        } else if (status > 0 && status < 6) {
            FileCommandProc.sendResponse(session, 303, 1, null, 0, true);
            sender.handleStop(session, sourceIp, fileId, status);
        } else {
            FileCommandProc.sendResponse(session, 303, 105, null, 0, true);
        }

    }

    public void sendFiles(String ip, List<FileInfo> infos, long dataLen, ResponseCallback callback) throws UnsupportedEncodingException {
        sender.sendFileList(ip, infos, dataLen, callback);
    }


    /*
    * 中断和重试操作
    * */
    public void sendControl(final String ip, final int operateCode, final int fileId, final long dataLen, final ResponseCallback callback) {
        // Code 0 pauses on the sending side and code 1 on the receiving side. Any other code gets
        // 1001 and nothing is sent.
        if (operateCode == 0) {
            sender.pauseFile(ip, fileId);
        } else if (operateCode == 1) {
            receiver.pauseFile(ip, fileId);
        } else {
            if (callback != null)
                callback.onResult(1001, null);
            return;
        }
        // The local pause happens before the peer is told, and operateCode is sent as the state.
        FileCommandProc.sendFileState(ip, operateCode, fileId, dataLen, callback);

    }

    public void setListener(IpListener listener) {
        this.listener = listener;
    }

    public void setSendListener(SendListener listener) {
        sender.setListener(listener);
    }
}
