package app.net;

import app.transfer.model.FileInfo;

/**
 * Callbacks for outgoing files, which FileSender posts on the main thread for progress, completion
 * and errors.
 */
public interface SendListener {

    void onSendProgress(FileInfo fileInfo, int speed, int progress);

    void onSendComplete(FileInfo fileInfo);

    void onSendError(FileInfo fileInfo, int code);



}
