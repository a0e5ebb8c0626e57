/*
 * Decodes a file-list payload from a peer into FileInfo records and appends them to a list that
 * outlives each call. The layout is a 2-byte count, then for each file a 2-byte id, an 8-byte
 * length, a 4-byte name length and a UTF-8 name. Parsing stops quietly at the first entry that
 * does not fit, and entries already read are kept.
 */
package app.net;

import android.util.Log;

import app.filetransfer.ByteUtils;
import app.transfer.model.FileInfo;
import app.transfer.model.TransferSession;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 这个是接收端收到的文件信息
 */
public class FileListParser {
    /**
     * Entries accumulate: calling parseFileList twice appends to the same list.
     */
    private ArrayList<FileInfo> files = new ArrayList<FileInfo>();
    private TransferSession session;

    public FileListParser(TransferSession session) {
        this.session = session;
    }

    public ArrayList<FileInfo> getFiles() {
        return files;
    }

    public void parseFileList(String ip, byte[] buffer,
                              final int offset, final int end) throws UnsupportedEncodingException {
        int position = offset;
        // Reads never pass end, or the buffer length if that is smaller.
        int limit = Math.min(end, buffer.length);
        // With fewer than two readable bytes, nothing is parsed.
        if (position < 0 || position + 2 > limit) {
            return;
        }
        //文件的个数
        int cmdCount = ByteUtils.readUnsigned(buffer, position, 2);

        position += 2;

        for (int i = 0; i < cmdCount; i++) {
            // 14 is the fixed part of an entry (2 + 8 + 4). For example, with limit 20 and
            // position 2, the entry fits and leaves at most 4 bytes for the name.
            if (position + 14 > limit) {
                break;
            }
            FileInfo info = new FileInfo();
            info.fileId = ByteUtils.readUnsigned(buffer, position, 2);
            position += 2;
            info.fileDataLength = ByteUtils.readLong(buffer, position);
            position += 8;
            int nameCount = ByteUtils.readUnsigned(buffer, position, 4);
            position += 4;
            // A name longer than the bytes left ends parsing and drops that entry.
            if (nameCount < 0 || nameCount > limit - position) {
                break;
            }
            String filename = new String(buffer, position, nameCount, "UTF-8");
            position += nameCount;

            info.fileName = filename;
            info.ownerIp = ip;

            files.add(info);
            Log.e("FileList", "fileId = " + info.fileId +
                    ",fileName=" + info.fileName + ", dataLength = " + info.fileDataLength);

        }
    }

}
