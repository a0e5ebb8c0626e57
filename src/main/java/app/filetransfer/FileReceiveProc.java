/*
 * Handles the receiving side of a transfer. Each incoming command is parsed with FileCommandProc
 * and handed to the FileReceiver singleton, and the result code goes back in the matching reply.
 * Listener notifications are posted to mainHandler, so TransferListener runs on that handler's
 * thread. The file list is registered through addFiles before the name and data commands name
 * files by id.
 */
package app.filetransfer;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import app.net.FileListParser;
import app.net.FileTransferManager;
import app.net.TransferListener;
import app.transfer.model.FileInfo;
import app.transfer.model.TransferSession;

import java.io.File;

/**
 * 说明：文件接收，FileSender 的对应端。对方发来的文件列表（300）登记到 FileReceiver，
 * 文件名（306）和文件数据（308）交给 FileReceiver 处理并应答 307、309。
 */
public class FileReceiveProc {
    /**
     * Read only inside posted runnables; while it is null, events are dropped.
     */
    private TransferListener listener;
    private Handler mainHandler;

    public FileReceiveProc(Handler handler) {
        this.mainHandler = handler;
    }

    /*
    * 对方发来文件列表：文件存到下载目录，应答 301；没有 7891 文件链路时拒收（105）
    * */
    public void handleStart(int commandType, byte[] buffer, String ip) {
        CommandHeader header = FileCommandProc.parseHeader(commandType, buffer, ip);
        TransferSession session = FileCommandProc.toOutgoing(header);
        // Checked before parsing, so a refused list creates nothing in storage.
        if (!FileTransferManager.getInstance().isActiveIp(ip)) {
            FileCommandProc.sendResponse(session, 301, 105, null, 0, true);
            return;
        }
        final FileListParser fileList = new FileListParser(session);
        // Stays 1 unless parsing, creating the folder or registration throws; the single 301 reply
        // then carries 105.
        int result = 1;
        try {
            // The body begins at offset 13, right after the header. dataLength counts header plus
            // body, so it bounds the read.
            fileList.parseFileList(ip, buffer, 13, header.dataLength);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            FileReceiver.getInstance().addFiles(ip, fileList.getFiles(), dir.getPath());
        } catch (Exception e) {
            Log.e("FileReceiveProc", "procStart err " + e);
            result = 105;
        }
        FileCommandProc.sendResponse(session, 301, result, null, 0, true);

        // The listener sees the list only after a successful 301 reply has been sent.
        if (result == 1) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFileList(fileList);
                    }
                }
            });
        }
    }

    /*
    * 对方取消（0）或发送失败（6）
    * */
    public void handleStatus(TransferSession session, String ip, int fileId, byte status) {
        FileInfo info = dropFile(ip, fileId);
        if (info != null) {
            // Example: a cancel status of 0 becomes 1100 and a failure status of 6 becomes 1106.
            // Neither is 1, so both reach onError.
            onReceiveResult(info, status + 1100);
        }
    }

    /*
    * 取消接收
    * */
    public void pauseFile(String ip, int fileId) {
        // Unlike handleStatus, this drops the file without telling the listener.
        dropFile(ip, fileId);
    }

    /*
    * 连接中断时删除未完成的文件
    * */
    public void disconnectIp(String ip) {
        // Goes straight to FileReceiver, so no FileInfo session is closed here and no listener is
        // told.
        FileReceiver.getInstance().removeFile(ip, 0, true);
    }

    /**
     * Returns whatever removeFile gave, null included, after closing that file's session when it
     * has one.
     */
    private FileInfo dropFile(String ip, int fileId) {
        FileInfo info = FileReceiver.getInstance().removeFile(ip, fileId, true);
        if (info != null && info.session != null) {
            info.session.close();
        }
        return info;
    }

    /*
    * 306：文件 id 和 32 字节的 md5
    * */
    public void handleFileNameCommand(int commandType, byte[] buffer, String ip) {
        CommandHeader header = FileCommandProc.parseHeader(commandType, buffer, ip);
        // The file id is two bytes at offset 13. The md5 follows as 32 bytes from offset 15, and
        // trim removes any padding at or below a space, zero bytes included.
        int fileId = ByteUtils.readUnsigned(buffer, 13, 2);
        String md5 = new String(buffer, 15, 32).trim();
        int result = FileReceiver.getInstance().startFile(ip, fileId, md5);
        Log.e("FileReceiveProc", "procFileName fileId=" + fileId + ", md5=" + md5 + ", result=" + result);
        FileCommandProc.sendResponse(FileCommandProc.toOutgoing(header), 307, result, null, 0, false);
    }

    /*
    * 308：文件 id 和数据
    * */
    public void handleFileDataCommand(int commandType, byte[] buffer, String ip) {
        CommandHeader header = FileCommandProc.parseHeader(commandType, buffer, ip);
        int fileId = ByteUtils.readUnsigned(buffer, 13, 2);
        // Data starts at offset 15, after the two-byte file id. The 309 reply carries writeChunk's
        // result code unchanged.
        int result = FileReceiver.getInstance().writeChunk(ip, fileId, buffer, 15, header.dataLength);
        FileCommandProc.sendResponse(FileCommandProc.toOutgoing(header), 309, result, null, 0, false);
    }

    public void onReceiveResult(final FileInfo info, final int code) {
        // 1 means success; any other code goes to onError unchanged.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, not when the result was posted.
                if (listener == null) {
                    return;
                }
                if (code == 1) {
                    listener.onComplete(info);
                } else {
                    listener.onError(info, code);
                }
            }
        });
    }

    public void onReceiveProgress(final FileInfo info, final int progress, final int speed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The listener takes speed before progress, the reverse of this method's
                    // parameter order.
                    listener.onProgress(info, speed, progress);
                }
            }
        });
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }
}
