/*
 * Keeps, for each remote device IP, the files accepted for receipt, writes their incoming chunks
 * to disk while updating an MD5 digest, and checks the result against the expected hash. addFiles
 * registers records in state 0. startFile must come next: it chooses a free file name inside the
 * save directory, opens the stream and sets state 1. writeChunk then appends bytes until the
 * declared length is reached, after which onMd5Checked reports success or mismatch to the owner
 * through FileCommandProc and to the receiver listener. One shared instance holds all state in
 * concurrent maps keyed by device IP and file id.
 */
package app.filetransfer;

import android.util.Log;

import app.net.FileTransferManager;
import app.transfer.model.FileInfo;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-device receive state. FileInfo.state is 0 idle, 1 receiving, 2 verified, 3
 * failed, 4 hashing, 6 hash mismatch, 7 rejected chunk.
 */
public class FileReceiver {
    /**
     * Maps device IP to its task set. addFiles creates an entry on first use, and removeFile with
     * fileId 0 drops it.
     */
    private ConcurrentHashMap<String, FileTaskSet> tasks = new ConcurrentHashMap<>();

    /**
     * Called once the whole file is written and hashed. A match sets state 2 and removes the
     * record from its task set while keeping the file on disk. A mismatch reports 106 and deletes
     * the partial file. Either way the owner gets a file-state message (2 or 3) and the listener
     * gets onReceiveResult.
     */
    private void onMd5Checked(String remoteHost, FileInfo fileRecord, String md5Hex) {
        Log.e("FileReceiveProc", "md5 start");

        int notifyRet = 1;
        // Case-insensitive because toHexString yields lowercase digits. A null expectedMd5 makes
        // equalsIgnoreCase return false, so that case takes the mismatch path.
        if (md5Hex.equalsIgnoreCase(fileRecord.expectedMd5)) {
            fileRecord.state = 2;
            removeFile(remoteHost, fileRecord.fileId, false);

            FileCommandProc.sendFileState(
                    fileRecord.ownerIp,
                    2,
                    fileRecord.fileId,
                    0L,
                    null);
        } else {
            notifyRet = 106;
            fileRecord.state = 6;

            FileCommandProc.sendFileState(
                    fileRecord.ownerIp,
                    3,
                    fileRecord.fileId,
                    0L,
                    null);
            // resetAndDelete sets state to 0, so on this path the log and onReceiveResult see
            // 0, not 6.
            resetAndDelete(fileRecord);
        }

        Log.e("FileReceiveProc", "md5 end " + md5Hex + "，state=" + fileRecord.state);
        FileTransferManager.getInstance().getReceiver().onReceiveResult(fileRecord, notifyRet);
    }

    /**
     * Returns at once for null or state 0, so records never started or already reset are left
     * alone, and calling it twice is harmless. Otherwise it closes the stream and deletes
     * sourcePath/fileName, which after startFile is the unique name that was actually created.
     */
    private void resetAndDelete(FileInfo fileRecord) {
        if (fileRecord == null || fileRecord.state == 0) {
            return;
        }

        if (fileRecord.session != null) {
            fileRecord.session.close();
        }
        fileRecord.state = 0;
        File target = new File(fileRecord.sourcePath + "/" + fileRecord.fileName);
        if (target.exists()) {
            target.delete();
        }
    }

    private void deleteFiles(Collection<FileInfo> fileRecords) {
        for (FileInfo fileRecord : fileRecords) {
            resetAndDelete(fileRecord);
        }
    }

    /**
     * The holder class is initialised on the first call, which gives lazy, once-only creation
     * under the JVM's class-initialisation rules.
     */
    public static FileReceiver getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns fileName unchanged if that name is free. Otherwise it inserts "(n)" before the last
     * dot, using the smallest free n starting from 1. With a.txt and a(1).txt present, the result
     * is a(2).txt. A leading dot is not treated as an extension, so .cfg becomes .cfg(1).
     */
    private static String uniqueFileName(String directory, String fileName) {
        File target = new File(directory + "/" + fileName);
        if (!target.exists()) {
            return fileName;
        }

        int dotPos = fileName.lastIndexOf(".");
        String baseName;
        String suffix;
        if (dotPos > 0) {
            baseName = fileName.substring(0, dotPos);
            suffix = fileName.substring(dotPos);
        } else {
            baseName = fileName;
            suffix = "";
        }

        int retry = 0;

        do {
            retry++;
            target = new File(directory + "/" + baseName + "(" + retry + ")" + suffix);
        } while (target.exists());

        return baseName + "(" + retry + ")" + suffix;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The target must start with
     * the directory plus a separator and be strictly longer, so a name that resolves to the
     * directory itself fails. With directory /sd/in, fileName ../x resolves to /sd/x and is
     * refused. An IOException also gives false.
     */
    private static boolean isInsideDirectory(String directory, String fileName) {
        try {
            String base = new File(directory + "/").getCanonicalPath();
            String target = new File(directory + "/" + fileName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.length() > prefix.length() && target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Registers the files of an accepted list. Each one is written into saveDir.
     */
    public void addFiles(String deviceIp, List<FileInfo> fileRecords, String saveDir) {
        FileTaskSet taskSet = this.tasks.get(deviceIp);
        if (taskSet == null) {
            taskSet = new FileTaskSet();
            this.tasks.put(deviceIp, taskSet);
        }
        // Each record is bound to saveDir and reset to state 0. An id already present in the task
        // set is replaced by the new record.
        for (FileInfo fileRecord : fileRecords) {
            fileRecord.sourcePath = saveDir;
            fileRecord.state = 0;
            taskSet.files.put(fileRecord.fileId, fileRecord);
        }
    }

    /**
     * True only when the device has a task set holding at least one file.
     */
    public boolean hasFiles(String deviceIp) {
        FileTaskSet taskSet = this.tasks.get(deviceIp);
        if (taskSet == null) {
            return false;
        }

        return taskSet.getFiles().size() > 0;
    }

    /**
     * Returns 1 when the file is ready for writeChunk, 100 for an unknown device or file, 101 for
     * low space, 105 if the file was already started, and 102 when the name escapes the directory
     * or the file cannot be opened. expectedMd5 is stored before any check, so a refused start
     * still records it.
     */
    public int startFile(String deviceIp, int fileId, String md5) {
        FileTaskSet taskSet = this.tasks.get(deviceIp);
        if (taskSet == null) {
            return 100;
        }

        FileInfo fileRecord = taskSet.getFile(fileId);
        if (fileRecord == null) {
            return 100;
        }

        fileRecord.expectedMd5 = md5;
        // At least 1073741824 bytes must stay free after the file is written. For example, with 5
        // GiB free, a 4.5 GiB file leaves 0.5 GiB and gets 101.
        if (ByteUtils.getAvailableStorage() - fileRecord.fileDataLength < 1073741824L) {
            return 101;
        }

        // Only state 0 may start, so a second start for the same file returns 105 without touching
        // its stream.
        if (fileRecord.state != 0) {
            return 105;
        }

        // intern() gives equal paths one lock object, so concurrent starts for the same name
        // choose and create names one at a time.
        String lockKey = (fileRecord.sourcePath + "/" + fileRecord.fileName).intern();
        synchronized (lockKey) {
            // fileName is replaced by the free name, so later deletion and messages use the name
            // actually on disk.
            fileRecord.fileName = uniqueFileName(fileRecord.sourcePath, fileRecord.fileName);

            if (!isInsideDirectory(fileRecord.sourcePath, fileRecord.fileName)) {
                return 102;
            }

            fileRecord.session = new FileInfo.FileStreamHolder();
            if (!fileRecord.session.open(fileRecord.sourcePath + "/" + fileRecord.fileName, false)) {
                return 102;
            }
        }

        // fileModifiedTime also serves as the time of the last progress report, and speed counts
        // bytes since that report. writeChunk relies on both starting from these values.
        fileRecord.state = 1;
        fileRecord.writeLength = 0L;
        fileRecord.fileModifiedTime = System.currentTimeMillis();
        fileRecord.speed = 0;

        // If MD5 is unavailable, digest stays null and writeChunk skips hashing.
        try {
            fileRecord.digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }

        return 1;
    }

    /**
     * fileId 0 drops the device's whole task set and returns null. deleteFile also deletes files
     * already started.
     */
    public FileInfo removeFile(String deviceIp, int fileId, boolean deleteFile) {
        FileTaskSet taskSet = this.tasks.get(deviceIp);
        if (taskSet == null) {
            return null;
        }

        // Only files whose state is not 0 are deleted, because resetAndDelete skips idle records.
        if (fileId == 0) {
            this.tasks.remove(deviceIp);
            if (deleteFile) {
                deleteFiles(taskSet.getFiles());
            }

            return null;
        }

        // Returns the removed record, or null if the id was not registered.
        FileInfo fileRecord = taskSet.removeFile(fileId);
        if (deleteFile) {
            resetAndDelete(fileRecord);
        }

        return fileRecord;
    }

    /**
     * Writes chunkData[startPos, endPos) to the file. Returns 1 when the chunk is accepted, 100
     * for an unknown device or file, 103 when the file is not receiving, 105 when the chunk would
     * pass the declared length and 104 when the write fails. Both 105 and 104 also delete the
     * partial file.
     */
    public int writeChunk(String deviceIp, int fileId, byte[] chunkData, int startPos, int endPos) {
        FileTaskSet taskSet = this.tasks.get(deviceIp);
        if (taskSet == null) {
            Log.e("FileReceiveProc", "task is null !! return 100");
            return 100;
        }

        FileInfo record = taskSet.getFile(fileId);
        if (record == null) {
            Log.e("FileReceiveProc", "FileInfo is null !! return 100");
            return 100;
        }

        // Only the first rejected chunk switches the record to state 7 and notifies the listener.
        // Later rejected chunks just return 103.
        if (record.state != 1) {
            if (record.state != 7) {
                record.state = 7;
                FileTransferManager.getInstance().getReceiver().onReceiveResult(record, 103);
            }

            return 103;
        }

        int chunkLen = endPos - startPos;
        // With fileDataLength 1000 and 900 bytes already written, a 200-byte chunk would make 1100
        // and is refused.
        if (record.writeLength + chunkLen > record.fileDataLength) {
            record.state = 3;
            record.session.close();
            resetAndDelete(record);
            FileTransferManager.getInstance().getReceiver().onReceiveResult(record, 105);
            return 105;
        }

        // A zero-length file can only get here with an empty chunk. It completes at once with the
        // hash of no data.
        if (record.fileDataLength == 0L) {
            record.state = 4;
            record.session.close();
            byte[] emptyDigest = record.digest.digest();
            onMd5Checked(deviceIp, record, ByteUtils.toHexString(emptyDigest, 0, emptyDigest.length));
            return 1;
        }

        try {
            record.session.write(chunkData, startPos, chunkLen);
        } catch (Exception writeEx) {
            record.state = 3;
            record.session.close();
            resetAndDelete(record);
            FileTransferManager.getInstance().getReceiver().onReceiveResult(record, 104);
            return 104;
        }

        record.writeLength += chunkLen;
        record.speed += chunkLen;

        long now = System.currentTimeMillis();
        // Progress goes out at most about once a second, plus once on the final chunk, in
        // hundredths of a percent: 2500 of 10000 bytes gives 2500. The zero-length case returned
        // earlier, so this division never divides by 0.
        if (now - record.fileModifiedTime > 1000L || record.writeLength == record.fileDataLength) {
            record.fileModifiedTime = now;
            FileTransferManager.getInstance().getReceiver().onReceiveProgress(record, (int) (record.writeLength * 10000L / record.fileDataLength), record.speed);
            record.speed = 0;
        }

        // The digest is updated only after a successful write, so it covers exactly the bytes on
        // disk.
        if (record.digest != null) {
            record.digest.update(chunkData, startPos, chunkLen);
        }

        // State 4 marks hashing. The stream is closed before verification so the file is complete
        // when the result is reported.
        if (record.writeLength == record.fileDataLength) {
            record.state = 4;
            record.session.close();

            byte[] digestRaw = null;
            if (record.digest != null) {
                digestRaw = record.digest.digest();
            }

            String md5Local = "";
            if (digestRaw != null) {
                md5Local = ByteUtils.toHexString(digestRaw, 0, digestRaw.length);
            }

            onMd5Checked(deviceIp, record, md5Local);
        }

        return 1;
    }

    private FileReceiver() {
    }

    /**
     * Holds the files of one device, keyed by file id.
     */
    private static class FileTaskSet {
        private ConcurrentHashMap<Integer, FileInfo> files = new ConcurrentHashMap<>();

        public FileInfo getFile(int fileId) {
            return this.files.get(fileId);
        }

        public Collection<FileInfo> getFiles() {
            return this.files.values();
        }

        public FileInfo removeFile(int fileId) {
            Log.d("FileTask", "remove fileId = " + fileId);
            return this.files.remove(fileId);
        }
    }

    private static class InstanceHolder {
        static FileReceiver INSTANCE = new FileReceiver();
    }
}
