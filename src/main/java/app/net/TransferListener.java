package app.net;

import app.transfer.model.FileInfo;

/**
 * Callbacks for a received file list and for each incoming file's progress, completion and errors.
 */
public interface TransferListener {

    void onFileList(FileListParser fileList);

    void onProgress(FileInfo fileInfo, int speed, int progress);

    void onComplete(FileInfo fileInfo);

    void onError(FileInfo fileInfo, int code);



}
