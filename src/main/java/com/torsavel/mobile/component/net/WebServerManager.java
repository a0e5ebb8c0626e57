/*
 * Holds one file HTTP server and one snapshot HTTP server for the whole application and starts or
 * stops each on request. A start call reuses a server that is still alive instead of binding a
 * second one. A stop call discards the instance, so the next start builds a new one.
 */
package com.torsavel.mobile.component.net;

import com.torsavel.mobile.utils.Logger;

import java.io.File;
import java.io.IOException;

public class WebServerManager {

    private static final String LOG_TAG = "try";
    //文件传输
    private FileWebServer fileServer;
    private SnapshotHttpServer snapshotServer;

    private WebServerManager() {
    }

    /**
     * The holder's field is initialized on first access, and JVM class initialization makes that
     * happen once even with concurrent callers.
     */
    public static WebServerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Serves the directory that contains the given path, which is the text before its last slash:
     * /sdcard/share/a.txt gives /sdcard/share. A live server only gets its root changed; otherwise
     * a new one is started. Returns false for a path with no slash or when the start fails.
     */
    public boolean startFileServer(String dir) {
        Logger.debug(LOG_TAG, "WebServerManger.startServer() enter, path=" + dir);

        String fileDir = null;

        int index = dir.lastIndexOf("/");
        if (index != -1) {
            fileDir = dir.substring(0, index);
        } else {
            Logger.error(LOG_TAG, "startServer ERROR , no directory in path=" + dir);
            return false;
        }

        Logger.debug(LOG_TAG, "startServer fileDir=" + fileDir);

        File rootDir = new File(fileDir);

        if (fileServer != null && fileServer.isAlive()) {
            fileServer.setRootDir(rootDir);
        } else {
            fileServer = new FileWebServer(rootDir);
            try {
                fileServer.start();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error(LOG_TAG, "startServer ERROR , e =" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    public boolean startSnapshotServer(SnapshotHttpServer.SnapshotListener listener) {
        // A server that is still alive keeps its existing listener; the listener argument only
        // applies to a newly created server.
        if (snapshotServer == null || !snapshotServer.isAlive()) {
            snapshotServer = new SnapshotHttpServer();
            snapshotServer.setListener(listener);
            try {
                snapshotServer.start();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }

    public void stopSnapshotServer() {
        // Does nothing unless the server is alive; a stopped instance stays in place until the
        // next start replaces it.
        if (snapshotServer != null && snapshotServer.isAlive()) {
            Logger.logWithCaller("-------关闭SNAP-HTTP服务--------");
            snapshotServer.stop();
            snapshotServer = null;
        }
    }


    /** Stops the file server (its folder is no longer shared); caller is named in the log. */
    public void stopFileServer(String caller) {
        if (fileServer != null && fileServer.isAlive()) {
            Logger.logWithCaller("-------关闭FILE-HTTP服务-------- " + caller);
            fileServer.stop();
            fileServer = null;
        }
    }


    private interface InstanceHolder {
        WebServerManager INSTANCE = new WebServerManager();
    }
}
