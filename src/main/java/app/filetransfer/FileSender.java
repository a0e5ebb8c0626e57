/*
 * Sending side of the file transfer. It builds and submits the file list to a peer, and it answers
 * incoming retry, stop and ack commands. It reports outcomes to one SendListener. Every listener
 * call is posted to the handler given at construction, and the listener is read inside each posted
 * runnable, so clearing it before a runnable runs drops that callback. Queued files live in the
 * shared FileSessionManager, and wire replies go through FileCommandProc. Code 1 means success;
 * other codes go to onSendError, with stop statuses and retry errors shifted by 1100.
 */
package app.filetransfer;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.filetransfer.callback.ResponseCallback;
import app.net.SendListener;
import app.transfer.model.FileInfo;
import app.transfer.model.TransferSession;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 说明：文件发送
 */
public class FileSender {
    /**
     * This may be null; each posted runnable checks it when it runs, not when it is posted.
     */
    private SendListener listener;
    private Handler mainHandler;

    public FileSender(Handler handler) {
        this.mainHandler = handler;
    }

    /*
    * 暂停文件发送
    * */
    public void pauseFile(String ip, int fileId) {
        // This only updates the session manager and posts no listener callback, unlike handleStop.
        FileSessionManager.getInstance().takeFile(ip, fileId, true);
    }

    /*
    * 连接中断时处理已发送文件
    * */
    public void disconnectIp(String ip) {
        // The pending check is read before takeFile, so the error is reported only if something
        // was queued for this ip when the link dropped.
        boolean has = FileSessionManager.getInstance().hasPendingFor(ip);
        FileSessionManager.getInstance().takeFile(ip, 0, false);

        // fileId 0 stands for the whole peer rather than one file.
        final FileInfo info = new FileInfo();
        info.fileId = 0;
        info.ownerIp = ip;

        if (has) {
            // 1003 is not 1, so postResult routes it to onSendError.
            postResult(info, 1003);
        }
    }

    /*
    * 重试未完成的文件发送
    * */
    public void resendFile(final FileInfo info,int err) {
        // Only files the session manager still knows are retried. For any other file nothing is
        // sent or reported.
        boolean has = FileSessionManager.getInstance().hasFile(info.ownerIp, info.fileId);
        if (has) {

            FileCommandProc.sendFileState(info.ownerIp, err, info.fileId, 0, null);
            // For example, err 3 reaches the listener as 1103.
            postResult(info, err + 1100);
        }
    }

    /**
     * code and fileId land in onSendProgress's speed and progress parameters, in that order.
     */
    public void postProgress(final FileInfo info, final int code, final int fileId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSendProgress(info, code, fileId);
                }
            }
        });
    }

    public void postResult(final FileInfo info, final int code) {
        // Only 1 counts as success; every other code, including 0, becomes onSendError.
        if (code == 1) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSendComplete(info);
                    }
                }
            });

        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSendError(info, code);
                    }
                }
            });
        }
    }

    /*
    * 失败重试
    * */
    public void handleRetry(int commandType, byte[] buffer, String sourceIp) {
        // The session is built from the incoming header, so the reply goes back to the peer that
        // asked.
        TransferSession session = FileCommandProc.toOutgoing(FileCommandProc.parseHeader(commandType, buffer, sourceIp));
        int state = 0;

        try {
            // The file id is two unsigned bytes at offset 13 of the retry command.
            int fileId = ByteUtils.readUnsigned(buffer, 13, 2);
            state = FileSessionManager.getInstance().enqueueFile(sourceIp, fileId);
            Log.e("FileSendProc", "procRetry result=" + state + ", fileId=" + fileId);

        } catch (final Exception e2) {
            // Any failure in reading or enqueuing, such as a buffer too short for offset 13, is
            // answered as 105.
            state = 105;
        }

        // A 305 reply is sent whether enqueuing worked or not; state carries the result.
        FileCommandProc.sendResponse(session, 305, state, null, 0, true);
    }

    public void handleStop(final TransferSession session, String ip, final int fileId, final int status) {
        Log.e("SendFileThread", "procStop " + status + ",fileId=" + fileId);
        // Statuses 0 and 2 pass true to takeFile; all other statuses pass false.
        final FileInfo info =
                FileSessionManager.getInstance().takeFile(ip, fileId, status == 2 || status == 0);
        // A non-completion stop with fileId 0 is reported for the whole peer, and the takeFile
        // result is ignored. With status 2 and fileId 0, the code falls to the next branch and
        // needs a stored file.
        if (status != 2 && fileId == 0) {
            // fileId 为 0 时没有对应的文件记录，新建一个 FileInfo 用于通知

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // The placeholder is built inside the runnable, on the handler's thread.
                        FileInfo errInfo = new FileInfo();
                        errInfo.fileId = 0;
                        errInfo.ownerIp = ip;
                        listener.onSendError(errInfo, status + 1100);
                    }
                }
            });
        } else if (info != null) {
            // A nonzero fileId that the manager no longer holds yields a null info, and nothing is
            // reported.
            Log.e("SendFileThread", "procStop name=" + info.fileName);
            // Status 2 means completion; any other status, for example 3, reaches onSendError as
            // 1103.
            if (status == 2) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSendComplete(info);
                        }
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSendError(info,
                                    status + 1100);
                        }
                    }
                });
            }
        }

    }

    public void handleAck(int commandType, byte[] buffer, String ip) {
        // Acks do no file work here; the parsed header is handed straight to
        // FileCommandProc.handleResponse.
        CommandHeader session = FileCommandProc.parseHeader(commandType, buffer, ip);
        FileCommandProc.handleResponse(session);
    }

    /**
     * send file list request.
     *
     * @param ip       target peer ip
     * @param infos    files to send
     * @param callback receive response code
     * @throws UnsupportedEncodingException
     */
    public void sendFileList(String ip, List<FileInfo> infos, long dataLen, final ResponseCallback callback) throws UnsupportedEncodingException {
        // The caller's FileInfo objects are never changed; each usable file gets a fresh copy.
        List<FileInfo> valid = new ArrayList<FileInfo>();
        for (FileInfo info : infos) {
            // An entry with an empty source path is skipped silently.
            if (TextUtils.isEmpty(info.sourcePath))
                continue;

            File file = new File(info.sourcePath);
            // A missing path or a directory is skipped silently as well.
            if (!file.exists() || !file.isFile())
                continue;

            // Only id and path are copied. Length and name are read from disk at this moment, and
            // ownerIp is forced to the target ip.
            FileInfo f = new FileInfo();
            f.fileId = info.fileId;
            f.fileDataLength = file.length();
            f.sourcePath = info.sourcePath;
            f.fileName = file.getName();
            f.ownerIp = ip;

            valid.add(f);
        }

        if (valid.size() > 0) {
            // dataLen is passed through as given and is not recomputed from the files that
            // survived filtering.
            FileCommandProc.sendFileList(ip, valid, dataLen, new ResponseCallback() {
                @Override
                public void onResult(final int code, byte[] data) {
                    // Files are queued only after the peer answers 1, so a refused list leaves
                    // nothing queued.
                    if (code == 1) {
                        FileSessionManager.getInstance().enqueueFiles(ip, valid);
                    }

                    // The callback receives every code, failures included.
                    if (callback != null) {
                        callback.onResult(code, data);
                    }
                }
            });
        } else {
            Log.e("FileSendProc", "sendFileRequest infos.size()  = " + valid.size());
            if (callback != null) {
                // If no file is usable, 1001 is returned on the caller's thread without contacting
                // the peer.
                callback.onResult(1001, null);
            }
        }
    }

    public void setListener(SendListener listener) {
        this.listener = listener;
    }
}
