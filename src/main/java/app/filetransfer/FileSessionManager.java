/*
 * Keeps one SessionEntry per device id, each holding the files registered for that device and the
 * FileSendThread sending them. enqueueFiles registers and queues files, enqueueFile re-queues one
 * already registered, and takeFile cancels one file or all. Entries are created with putIfAbsent,
 * and every operation that reads or changes an entry's files holds that entry's lock.
 */
package app.filetransfer;

import app.transfer.model.FileInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileSessionManager {
    private ConcurrentHashMap<String, SessionEntry> sessions;

    /**
     * The holder class is initialized on the first call, and JVM class initialization publishes
     * the single instance to all threads.
     */
    public static FileSessionManager getInstance() {
        return InstanceHolder.instance;
    }

    private FileSessionManager() {
        sessions = new ConcurrentHashMap<String, SessionEntry>();
    }

    private static class InstanceHolder {
        static FileSessionManager instance = new FileSessionManager();
    }


    /**
     * If two threads both build a SessionEntry, putIfAbsent keeps the first and the other adopts
     * it. Returns 1 when fileId was registered earlier and is queued again, 103 when it is
     * unknown.
     */
    public int enqueueFile(String deviceId, int fileId) {
        SessionEntry session = sessions.get(deviceId);
        if (session == null) {
            session = new SessionEntry();
            SessionEntry existing = sessions.putIfAbsent(deviceId, session);
            if (existing != null) {
                session = existing;
            }
        }

        synchronized (session) {
            List<FileInfo> filesList = new ArrayList<FileInfo>();

            FileInfo fileInfo = session.getFile(fileId);
            if (fileInfo != null) {
                filesList.add(fileInfo);
                session.submit(filesList);
                return 1;
            }

            return 103;
        }
    }

    public void enqueueFiles(String deviceId, List<FileInfo> fileInfoList) {
        SessionEntry session = sessions.get(deviceId);
        if (session == null) {
            session = new SessionEntry();
            SessionEntry existing = sessions.putIfAbsent(deviceId, session);
            if (existing != null) {
                session = existing;
            }
        }

        synchronized (session) {
            for(FileInfo fileInfo : fileInfoList) {
                session.putFile(fileInfo.fileId,fileInfo);
            }
            session.submit(fileInfoList);
        }
    }

    /**
     * Unlocked; the deviceId is passed as the address FileSendThread.hasTask compares with each
     * file's ownerIp.
     */
    public boolean hasPendingFor(String deviceId) {
        SessionEntry session = sessions.get(deviceId);
        if (session == null) {
            return false;
        }else {
            return session.hasTaskFor(deviceId);
        }
    }

    public boolean hasFile(String deviceId, int fileId) {
        SessionEntry session = sessions.get(deviceId);
        if (session == null) {
            return false;
        }else {
            synchronized (session) {

                FileInfo fileInfo = session.getFile(fileId);
                if (fileInfo != null) {
                    return true;
                }

                return false;
            }

        }
    }

    /**
     * fileId 0 stops the whole session and returns null, with bCancel also forgetting registered
     * files. Otherwise one file is marked 5, stopping it even mid-transfer, and kept for a later
     * enqueueFile unless bCancel is set.
     */
    public FileInfo takeFile(String deviceId, int fileId, boolean bCancel) {
        SessionEntry session = sessions.get(deviceId);
        if (session == null) {
            return null;
        }
        synchronized (session) {

            if (fileId == 0) {
                //停止所有任务
                session.stop(bCancel);
                return null;
            }else {
                return session.removeFile(fileId,bCancel);
            }
        }
    }

    private static class SessionEntry {

        //待发送的文件列表
        private Map<Integer,FileInfo> files;

        //文件发送线程
        private FileSendThread sender;

        public SessionEntry() {
            // LinkedHashMap keeps registration order but is not thread-safe, so callers hold the
            // entry's lock.
            files = new LinkedHashMap<Integer, FileInfo>();
        }

        public void stop(boolean bCancel) {
            if (sender != null) {
                sender.cancelAll();
            }
            if (bCancel) {
                files.clear();
            }
        }

        public boolean hasTaskFor(String deviceId) {
            if (sender != null) {
                return sender.hasTask(deviceId);
            }
            return false;
        }

        public FileInfo getFile(int fileId) {
            return files.get(fileId);
        }

        public FileInfo putFile(int fileId, FileInfo fileInfo) {
            return files.put(fileId,fileInfo);
        }

        public FileInfo removeFile(int fileId, boolean bCancel) {
            if (sender != null) {
                sender.removeByFileId(fileId);
            }
            FileInfo remove = files.get(fileId);
            if (remove != null) {
                remove.state = 5;
                if (bCancel) {
                    files.remove(fileId);
                }
            }
            return remove;
        }

        /**
         * An empty list creates no thread; a missing or finished sender is replaced because a
         * thread cannot be restarted.
         */
        public void submit(List<FileInfo> fileList) {
            if (fileList.size() <= 0) {
                return;
            }
            if (sender == null || !sender.isRunning()) {
                sender = new FileSendThread();
            }
            for(FileInfo fileInfo : fileList) {
                sender.enqueue(fileInfo);
            }
            sender.ensureStarted();
        }
    }
}
