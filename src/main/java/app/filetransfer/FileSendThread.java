/*
 * Runs one background thread that takes queued FileInfo entries in order and, for each, sends a
 * command-306 name request and then the file as command-308 chunks of up to 1 MiB, each
 * acknowledged before the next is read. Other threads change the queue only through the
 * synchronized methods, and reach a transfer already under way only through its state field, which
 * the loop checks before every chunk. Because a Thread starts only once, a finished instance is
 * replaced by SessionEntry.submit rather than restarted.
 */
package app.filetransfer;

import android.util.Log;

import app.transfer.model.FileInfo;
import app.net.FileTransferManager;
import app.client.core.transfer.net.filetransfer.request.PendingRequest;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Sends queued files one at a time, waiting up to 6 s for each request's reply. FileInfo.state
 * doubles as the run flag: a file is sent only while it equals 1, and every cancel path sets it
 * to 5.
 */
public class FileSendThread extends Thread
{
    private LinkedList<FileInfo> tasks;
    /**
     * The file being sent, kept so cancelAll, hasTask and enqueue still see it after it has left
     * the queue.
     */
    private FileInfo currentTask;
    private boolean isRunning = false;
    
    /**
     * isRunning is cleared under the same lock as enqueue once the queue is empty, so a caller
     * reading false knows this thread takes no more files.
     */
    private synchronized FileInfo pollFile() {
        this.currentTask = this.tasks.poll();
        if (this.currentTask == null) {
            this.isRunning = false;
        }
        return this.currentTask;
    }
    
    /**
     * A chunk already in flight still finishes; the loop stops at its next state check.
     */
    public synchronized void cancelAll() {
        if (this.currentTask != null) {
            this.currentTask.state = 5;
        }
        final Iterator<FileInfo> iterator = this.tasks.iterator();
        while (iterator.hasNext()) {
            iterator.next().state = 5;
        }
        this.tasks.clear();
    }
    
    public synchronized boolean hasTask(final String s) {
        if (this.currentTask != null && this.currentTask.ownerIp.equals(s)) {
            return true;
        }
        final Iterator<FileInfo> iterator = this.tasks.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().ownerIp.equals(s)) {
                return true;
            }
        }
        return false;
    }
    
    public synchronized boolean isRunning() {
        return this.isRunning;
    }
    
    /**
     * State is reset to 1 even for a duplicate, so re-enqueuing the file being sent revives it
     * after a cancel marked it 5; a fileId already current or queued is not added twice.
     */
    public synchronized void enqueue(final FileInfo fileInfo) {
        fileInfo.state = 1;
        if (this.currentTask != null && fileInfo.fileId == this.currentTask.fileId) {
            return;
        }
        final Iterator<FileInfo> iterator = this.tasks.iterator();
        while (iterator.hasNext()) {
            if (fileInfo.fileId == iterator.next().fileId) {
                return;
            }
        }
        this.tasks.offer(fileInfo);
    }
    
    /**
     * Only queued files are removed; the file being sent is stopped by its state, which
     * SessionEntry.removeFile sets to 5.
     */
    public synchronized void removeByFileId(final int n) {
        final Iterator<FileInfo> iterator = this.tasks.iterator();
        while (iterator.hasNext()) {
            final FileInfo fileInfo = iterator.next();
            if (fileInfo.fileId == n) {
                fileInfo.state = 5;
                iterator.remove();
            }
        }
    }
    
    public FileSendThread() {
        this.tasks = new LinkedList<FileInfo>();
        this.isRunning = false;
    }
    
    /**
     * After run has finished isRunning is false again and a second start would throw
     * IllegalThreadStateException, so a finished thread must be replaced.
     */
    public synchronized void ensureStarted() {
        if (!this.isRunning) {
            this.isRunning = true;
            this.start();
        }
    }
    
    @Override
    public void run() {
        // One buffer serves every chunk; each chunk is acknowledged before the next read
        // overwrites it.
        byte[] array = new byte[1048576];
        FileInfo fileInfo;
        while ((fileInfo = this.pollFile()) != null) {
            final String sourcePath = fileInfo.sourcePath;
            Log.e("SendFileThread", "fileId=" + fileInfo.fileId + ",start=" + sourcePath);
            final FileInfo.FileStreamHolder fileStreamHolder = new FileInfo.FileStreamHolder();
            try {
                // md5 is sent as a fixed all-zero value
                final String md5 = "00000000000000000000000000000000";
                Log.e("SendFileThread", "sendFileInfoRequest md5=" + md5);
                // The 32-character md5 string fits sendFileName's 32-byte limit exactly, and the
                // reply's result byte must be 1 to continue.
                final PendingRequest fileName = FileCommandProc.sendFileName(fileInfo.ownerIp, fileInfo.fileId, md5, 6000L, null);
                final CommandHeader waitResponse = fileName.waitResponse(6000L);
                if (waitResponse == null || waitResponse.result != 1) {
                    throw new Exception("sendFileInfoRequest err 1");
                }
                Log.e("SendFileThread", "MappedFile start");
                // An open failure, like any exception below, hands the file to the sender's
                // resendFile with 6, and the loop goes on to the next queued file.
                if (!fileStreamHolder.open(sourcePath, true)) {
                    Log.e("SendFileThread", "err MappedFile open");
                    FileTransferManager.getInstance().getSender().resendFile(fileInfo, 6);
                }
                else {
                    fileInfo.writeLength = 0L;
                    fileInfo.speed = 0;
                    while (true) {
                        if (fileInfo.state != 1) {
                            Log.e("SendFileThread", "MappedFile info.state != FileList.ST_START");
                            break;
                        }
                        // A zero-length file still sends one data request with an empty body, so
                        // the peer sees one 308 request for it.
                        if (fileInfo.fileDataLength == 0L) {
                            final PendingRequest fileData = FileCommandProc.sendFileData(fileInfo.ownerIp, fileInfo.fileId, array, 0, 6000L, null);
                            final CommandHeader waitResponse2 = fileData.waitResponse(6000L);
                            if (waitResponse2 == null || waitResponse2.result != 1) {
                                throw new Exception("sendFileDataRequest err 2");
                            }
                            Log.e("SendFileThread", "MappedFile success");
                            break;
                        }
                        else {
                            if (fileInfo.writeLength == fileInfo.fileDataLength) {
                                Log.e("SendFileThread", "MappedFile success");
                                break;
                            }
                            final int read = fileStreamHolder.read(array, 0, 1048576);
                            // End of stream before fileDataLength ends the file without error or
                            // resend.
                            if (read == -1) {
                                Log.e("SendFileThread", "MappedFile len == -1");
                                break;
                            }
                            fileInfo.writeLength += read;
                            fileInfo.speed += read;
                            final long currentTimeMillis = System.currentTimeMillis();
                            // fileModifiedTime serves as the last progress time: progress is
                            // posted at most once a second and on the final chunk, in units of
                            // 1/10000, e.g. 524288 of 1048576 bytes gives 5000, with speed the
                            // bytes since the previous post.
                            if (currentTimeMillis - fileInfo.fileModifiedTime > 1000L || fileInfo.writeLength == fileInfo.fileDataLength) {
                                fileInfo.fileModifiedTime = currentTimeMillis;
                                FileTransferManager.getInstance().getSender().postProgress(fileInfo, (int)(fileInfo.writeLength * 10000L / fileInfo.fileDataLength), fileInfo.speed);
                                fileInfo.speed = 0;
                            }
                            final PendingRequest fileData2 = FileCommandProc.sendFileData(fileInfo.ownerIp, fileInfo.fileId, array, read, 6000L, null);
                            final CommandHeader waitResponse3 = fileData2.waitResponse(6000L);
                            if (waitResponse3 == null || waitResponse3.result != 1) {
                                throw new Exception("sendFileDataRequest err 3  - " + waitResponse3);
                            }
                            if (fileInfo.writeLength == fileInfo.fileDataLength) {
                                Log.e("SendFileThread", "MappedFile success");
                                break;
                            }
                            continue;
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.e("SendFileThread", "err Exception " + ex.toString());
                FileTransferManager.getInstance().getSender().resendFile(fileInfo, 6);
            }
            finally {
                fileStreamHolder.close();
            }
        }
        // pollFile already cleared the flag; this repeats it under the lock as the thread exits.
        synchronized (this) {
            this.isRunning = false;
        }
    }
}
