package com.quatetor.mobile.transfer;

import android.os.Message;
import android.util.Log;

import app.transfer.model.FileInfo;

import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.common.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide transfer state shared by FileTransferTask callbacks and the UI. On a FileInfo,
 * progress 100 marks a finished file, -1 a failed one, and 0 a file reset by a successful cancel
 * reply.
 */
public class ConnectionManager {
    private static ConnectionManager instance;
    private int idCounter = 1;

    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    private boolean sending = false;
    private boolean active = false;
    public List<FileInfo> pendingFiles = new ArrayList<>();
    public List<FileInfo> allSendFiles = new ArrayList<>();
    public Map<String, List<FileInfo>> cachedFilesByIp;
    public Map<String, List<FileInfo>> filesByIp;
    public FileTransferTask transferTask;
    public int doneCount = 0;

    public int totalCount = 0;

    private ConnectionManager() {
        if (filesByIp == null) {
            filesByIp = new HashMap<>();
        }
        if (cachedFilesByIp == null) {
            cachedFilesByIp = new HashMap<>();
        }
    }

    /**
     * Stops the task and drops it, so the next init() builds and registers a fresh one.
     */
    public void clearAllSendData() {
        Log.d("TransferManager", "  -- clearAllSendData --");
        this.pendingFiles.clear();
        this.allSendFiles.clear();
        this.totalCount = 0;
        this.doneCount = 0;
        if (this.transferTask != null) {
            this.transferTask.stop();
            this.transferTask = null;
        }

        this.setActive(false);
        this.setSending(false);
    }

    /**
     * Ids cycle through 1..65535: the wire field is 16 bits and id 0 means "all files".
     */
    public int nextId() {
        if (this.idCounter > 65535) {
            this.idCounter = 1;
        }
        return this.idCounter++;
    }

    public boolean hasTransferTask() {
        return transferTask != null;
    }

    /**
     * A second call while a task exists does nothing. cancelFile and startTransfer need this to
     * have run first.
     */
    public void init() {
        if (transferTask == null) {
            transferTask = new FileTransferTask();
            transferTask.start();
        }
    }

    public void cancelFile(FileInfo fileInfo) {
        // Only an unfinished file of the batch being sent is cancelled, and it then counts as
        // finished (status 0, cancelled, + 1100). Always addressed to
        // AppConfig.currentSelectedIp with action 0, whatever the file's ownerIp.
        if (pendingFiles.contains(fileInfo) && fileInfo.progress < 100) {
            transferTask.sendControl(AppConfig.currentSelectedIp, 0, fileInfo.fileId);
            handleFileStatus(1, 1100, fileInfo.fileName, fileInfo.sourcePath, fileInfo.fileId, fileInfo.ownerIp);
        }
    }

    public boolean isSending() {
        return sending;
    }

    public void notifyIpState(String ip, int state) {
        // State 0 posts 1198 twice, once carrying the ip and once with a null obj. State 1 posts
        // 1197 with the ip. Any other state posts nothing.
        if (state == 0) {
            Message m = Message.obtain();
            m.what = 1198;
            m.obj = ip;
            MessageDispatcher.getInstance().sendMessage(m);

            Message m1 = Message.obtain();
            m1.what = 1198;
            MessageDispatcher.getInstance().sendMessage(m1);

        } else if (state == 1) {
            Message m = Message.obtain();
            m.what = 1197;
            m.obj = ip;
            MessageDispatcher.getInstance().sendMessage(m);
        }
    }

    public void onFileProgress(int type, int code, String name, String path, int fileId, String ip) {
        if (type == 1) {
            //sending file
            Log.d("TransferManager", "onFileTransferStatus : fileName=" + name + ", progress = " + code);
            // Only files of the batch being sent are updated, and only the first match by fileId:
            // received files in allSendFiles carry the receiver's ids.
            for (FileInfo fileInfo : pendingFiles) {
                if (fileInfo.fileId == fileId) {
                    fileInfo.progress = code / 100;
                    Message m = Message.obtain();
                    m.what = 1192;
                    m.obj = ip;
                    m.arg1 = fileId;
                    m.arg2 = code;
                    MessageDispatcher.getInstance().sendMessage(m);
                    break;
                }
            }
        }
    }

    public void handleFileStatus(int type, int code, String name, String path, int fileId, String ip) {
        if (type == 1) {
            //sending file
            if (fileId != 0) {
                // A success, a failure or a cancel counts toward doneCount even when no file in
                // pendingFiles matches fileId.
                doneCount++;
                if (code == 0) {
                    //finish send file: update UI
                    for (FileInfo fileInfo : pendingFiles) {
                        if (fileInfo.fileId == fileId) {
                            fileInfo.progress = 100;

                            Message m = Message.obtain();
                            m.what = 1193;
                            MessageDispatcher.getInstance().sendMessage(m);
                            break;
                        }
                    }
                } else {
                    //send file failed: update UI
                    for (FileInfo fileInfo : pendingFiles) {
                        if (fileInfo.fileId == fileId) {
                            fileInfo.progress = -1;

                            Message m = Message.obtain();
                            m.what = 1194;
                            MessageDispatcher.getInstance().sendMessage(m);
                            break;
                        }
                    }
                }

                // totalCount comes from startTransfer. With an empty batch it is 0, so the first
                // finished file already ends the session. The finish message 1195 goes out 500 ms
                // later.
                if (doneCount >= totalCount) {
                    //all file done
                    Log.d("TransferManager", "onFileTransferStatus : all file done, send MSG_TRANSFER_FILE_ALL_FINISH -- " + ip);
                    setActive(false);
                    setSending(false);
                    MessageDispatcher.getInstance().sendEmptyMessageDelayed(1195, 500L);
                }
            } else {
                //no file id: mark all unfinished files as failed
                for (FileInfo fileInfo : allSendFiles) {
                    // fileId 0 means the whole batch failed. Every file not yet at 100 becomes -1,
                    // and finished files stay done.
                    if (fileInfo.progress < 100) {
                        fileInfo.progress = -1;
                    }
                }
                Message m = Message.obtain();
                m.what = 1196;
                MessageDispatcher.getInstance().sendMessage(m);
                Log.d("TransferManager", "updateTransferByFailure MSG_TRANSFER_CANCEL_BY_CLIENT -- ip = " + ip + ", fileId = " + fileId);
            }
        }
    }

    public void handleCancel(int type, int code, String ip) {
        if (type == 1) {
            //send cancel end
            Message m = Message.obtain();
            m.what = 1201;
            m.obj = ip;
            MessageDispatcher.getInstance().sendMessage(m);
            // Code 0 resets every pending file to progress 0 and posts 1192 with no ip or file id.
            // Any other code ends the session and marks unfinished pending files -1.
            if (code == 0) {
                for (FileInfo fileInfo : pendingFiles) {
                    fileInfo.progress = 0;
                }
                Message m1 = Message.obtain();
                m1.what = 1192;
                MessageDispatcher.getInstance().sendMessage(m1);
            } else {
                ConnectionManager.getInstance().setActive(false);
                ConnectionManager.getInstance().setSending(false);
                for (FileInfo fileInfo : pendingFiles) {
                    if (fileInfo.progress < 100) {
                        fileInfo.progress = -1;
                    }
                }
                Message m1 = Message.obtain();
                m1.what = 1196;
                MessageDispatcher.getInstance().sendMessage(m1);
                Log.d("TransferManager", "updateTransferByFailure MSG_TRANSFER_CANCEL_BY_CLIENT -- what = 1196,code = " + code);
            }
        }

    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    /**
     * Requires init(). totalCount is fixed from pendingFiles before sending, so files added later
     * do not count toward completion. The flags are set first: a list with no readable file is
     * refused within sendFiles, and that refusal clears them.
     */
    public void startTransfer() {
        totalCount = pendingFiles.size();
        doneCount = 0;
        setActive(true);
        setSending(true);
        transferTask.sendFiles(AppConfig.currentSelectedIp, pendingFiles);
    }
}
