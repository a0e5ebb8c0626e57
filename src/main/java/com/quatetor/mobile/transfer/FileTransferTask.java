/*
 * Connects the app to the FileTransferManager singleton: start registers connection, send and
 * receive listeners, and sendFiles and sendControl pass requests through it. Events for outgoing
 * files become ConnectionManager calls with type 1, and connection changes go to notifyIpState
 * with state 1 or 0. Incoming file lists are appended to ConnectionManager.allSendFiles. Their
 * progress is written straight into each FileInfo, followed by message 1192, 1193 or 1194 through
 * MessageDispatcher. ConnectionManager.init creates and starts an instance, and clearAllSendData
 * calls stop.
 */
package com.quatetor.mobile.transfer;

import android.util.Log;

import app.transfer.model.FileInfo;
import app.net.FileListParser;
import app.net.FileTransferManager;
import app.net.IpListener;
import app.net.SendListener;
import app.net.TransferListener;
import app.filetransfer.callback.ResponseCallback;

import com.torsavel.mobile.base.MessageDispatcher;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Bridges FileTransferManager callbacks into ConnectionManager, always reporting type 1 (sending),
 * and lists received files in ConnectionManager.allSendFiles.
 */
public class FileTransferTask {
    private int taskId = 1;

    private void  registerListeners() {
        //set channel listener
        FileTransferManager.getInstance().startProtocol();
        FileTransferManager.getInstance().setListener(new IpListener() {
            @Override
            public void onDisconnected(String ip) {
                Log.d("file_transfer_task", "ChannelEventListener onDisconnect -- ip = " + ip);
                ConnectionManager.getInstance().notifyIpState(ip, 0);
            }

            @Override
            public void onConnected(String ip) {
                Log.d("file_transfer_task", "ChannelEventListener onConnect -- ip = " + ip);
                ConnectionManager.getInstance().notifyIpState(ip, 1);
            }
        });
        FileTransferManager.getInstance().setSendListener(new SendListener() {
            @Override
            public void onSendError(final FileInfo fileInfo, final int code) {
                Log.d("file_transfer_task", "SendFileCallBack : onFailure -- fileId = " + fileInfo.fileId + " file = " + fileInfo.fileName  + ", ip = " + fileInfo.ownerIp + ", code = " + code);
                handleSendError(fileInfo, code);
            }

            @Override
            public void onSendComplete(final FileInfo fileInfo) {
                Log.d("file_transfer_task", "SendFileCallBack : onSuccess -- fileId = " + fileInfo.fileId + " file = " + fileInfo.fileName  + ", ip = " + fileInfo.ownerIp);
                handleSendSuccess(fileInfo);
            }

            @Override
            public void onSendProgress(final FileInfo fileInfo, final int progress, final int speed) {
                // Progress is passed on unscaled; ConnectionManager stores progress / 100, so 5000
                // becomes 50. Speed is dropped.
                ConnectionManager.getInstance().onFileProgress(
                        1,
                        progress,
                        fileInfo.fileName,
                        fileInfo.sourcePath,
                        fileInfo.fileId,
                        fileInfo.ownerIp);
            }
        });
        // Files the receiver sends join the screen's list; their rows show progress, done or failed.
        FileTransferManager.getInstance().getReceiver().setListener(new TransferListener() {
            @Override
            public void onFileList(FileListParser fileList) {
                // addAll does not check for duplicates, so a file list delivered twice appears
                // twice.
                ConnectionManager.getInstance().allSendFiles.addAll(fileList.getFiles());
                MessageDispatcher.getInstance().sendEmptyMessage(1192);
            }

            @Override
            public void onProgress(FileInfo fileInfo, int speed, int progress) {
                // Integer division on the same scale as sending: 7500 becomes 75, and anything
                // under 100 becomes 0.
                fileInfo.progress = progress / 100;
                MessageDispatcher.getInstance().sendEmptyMessage(1192);
            }

            @Override
            public void onComplete(FileInfo fileInfo) {
                // 100 is the value ConnectionManager treats as finished; its failure paths only
                // mark files below 100 as -1, so this file keeps its state.
                fileInfo.progress = 100;
                MessageDispatcher.getInstance().sendEmptyMessage(1193);
            }

            @Override
            public void onError(FileInfo fileInfo, int code) {
                Log.d("file_transfer_task", "ReceiveFileCallBack : onFailure -- file = " + fileInfo.fileName + ", code = " + code);
                fileInfo.progress = -1;
                MessageDispatcher.getInstance().sendEmptyMessage(1194);
            }
        });
    }

    /**
     * A fileId of 0 stands for the whole batch and fails it through handleCancel. Code 1003 only
     * reports the receiver as disconnected and leaves doneCount unchanged. Code 1106 is non-zero,
     * so handleCancel also takes its failure path. Any other code fails just this file, and
     * handleFileStatus counts it toward doneCount.
     */
    private void handleSendError(final FileInfo fileInfo, final int code) {
        if (fileInfo.fileId == 0) {
            ConnectionManager.getInstance().handleCancel(
                    1,
                    1,
                    fileInfo.ownerIp);

            Log.d("file_transfer_task", "updateTransferByFailure MSG_TRANSFER_CANCEL_BY_CLIENT -- ip = "
                    + fileInfo.ownerIp + ", fileId = " + fileInfo.fileId + ", code = " + code);
        } else if (code == 1003) {
            Log.d("file_transfer_task", "updateTransferByFailure code == ResponseCode.ERR_CLIENT_DISCONNECT -- ip = "
                    + fileInfo.ownerIp);
            // Because this file is not counted, the all-done message 1195 cannot come from this
            // branch.
            ConnectionManager.getInstance().notifyIpState(fileInfo.ownerIp, 0);
        } else if (code == 1106) {
            Log.d("file_transfer_task", "updateTransferByFailure code == ResponseCode.ERR_SEND_EXCEPTION -- ip = "
                    + fileInfo.ownerIp);
            ConnectionManager.getInstance().handleCancel(
                    1,
                    code,
                    fileInfo.ownerIp);
        } else {
            ConnectionManager.getInstance().handleFileStatus(
                    1,
                    code,
                    fileInfo.fileName,
                    fileInfo.sourcePath,
                    fileInfo.fileId,
                    fileInfo.ownerIp);
        }
    }

    private void handleSendSuccess(final FileInfo fileInfo) {
        // Code 0 is the value handleFileStatus reads as success: it sets progress to 100 and sends
        // 1193.
        ConnectionManager.getInstance().handleFileStatus(
                1,
                0,
                fileInfo.fileName,
                fileInfo.sourcePath,
                fileInfo.fileId,
                fileInfo.ownerIp);
    }

    /**
     * Ends the protocol that registerListeners started. The listeners stay set on the shared
     * manager.
     */
    public void stop() {
        FileTransferManager.getInstance().protocol.exit();
    }

    /**
     * Always returns 0.
     */
    public int start() {
        registerListeners();
        return 0;
    }

    /**
     * Sends the request with a 5000 ms timeout and ignores its result.
     * ConnectionManager.cancelFile uses action 0 with one file's id.
     */
    public void sendControl(String ip, final int action, int fileId) {
        FileTransferManager.getInstance().sendControl(ip, action, fileId, 5000L, new ResponseCallback() {
            @Override
            public void onResult(int result, byte[] responseData) {

            }
        });
    }

    public int sendFiles(final String ip, final List<FileInfo> fileInfoList) {
        try {
            Log.d("file_transfer_task", "发送文件请求： ip = " + ip + ", fileInfoList.size = " + fileInfoList.size());
            // Result 1 maps to handleCancel code 0, which resets every pending file's progress to
            // 0 and sends 1192. Any other result maps to 1, which clears the active and sending
            // flags and marks unfinished pending files -1.
            FileTransferManager.getInstance().sendFiles(ip, fileInfoList, 91000L, new ResponseCallback() {
                @Override
                public void onResult(int result, byte[] responseData) {
                    Log.d("file_transfer_task", "发送文件请求回调：result = " + result + ", ip = " + ip);
                    ConnectionManager.getInstance().handleCancel(
                            1,
                            (result == 1) ? 0 : 1,
                            ip);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("file_transfer_task", "发送文件请求：ERROR = " + e.getMessage());
            // An encoding failure is reported like a refused request, which clears the flags that
            // startTransfer set before calling here.
            ConnectionManager.getInstance().handleCancel(
                    1,
                    1,
                    ip);
            return 1;
        }
        return 0;
    }
}
