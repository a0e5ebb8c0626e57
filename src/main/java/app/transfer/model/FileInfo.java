/*
 * Mutable record of one file in a transfer. It holds identity and size, transfer progress, and the
 * open stream holder and digest. clone is shallow, so a clone shares session and digest with the
 * original. Parceling carries only plain values: session, digest and lastUpdateTime are not
 * written, so a FileInfo rebuilt from a Parcel has them null or 0. The write order in
 * writeToParcel must match the read order in the Parcel constructor.
 */
package app.transfer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/*
 * 文件描述结构
 */
public class FileInfo implements Cloneable, Parcelable {
    /**
     * The catch is never taken, because this class implements Cloneable, so super.clone succeeds.
     */
    @Override
    public FileInfo clone() {
        FileInfo fileInfo = null;
        try {
            fileInfo = (FileInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return fileInfo;
    }

    /**
     * On the wire this is two unsigned bytes, 0 to 65535. FileSender uses 0 to mean the whole
     * peer.
     */
    public int fileId;
    /**
     * 文件数据长度
     */
    public long fileDataLength;
    /**
     * 文件名称，不包括路径
     */
    public String fileName;
    /**
     * Expected MD5 of the received file as hex, set by FileReceiver.startFile.
     */
    public String expectedMd5;
    /**
     * Transfer state; FileReceiver and FileSendThread describe the values.
     */
    public int state;
    /**
     * 已经完成的文件长度
     */
    public long writeLength;
    /**
     * This is the target ip for outgoing files and the source ip for received ones.
     */
    public String ownerIp;
    /**
     * 文件的路径
     */
    public String sourcePath;
    /**
     * The holder is shared by clones and is not parcelled.
     */
    public FileStreamHolder session;
    public MessageDigest digest;
    /**
     * 文件最后的修改时间
     */
    public long fileModifiedTime;
    /*
     * 速度
     */
    public int speed;
    /*
     * 进度
     */
    public int progress = 0;
    /*
     * 最后更新进度的时间
     */
    public long lastUpdateTime = 0;

    @Override
    public String toString() {
        return "fileId = " + fileId + ", fileName = " + fileName
                + ", fileDataLength = " + fileDataLength + ", writeLength = "
                + writeLength + ", progress = " + progress + ", speed = "
                + speed;
    }

    public FileInfo() {

    }

    /**
     * After a successful open, at most one of input and output is set.
     */
    public static class FileStreamHolder {
        InputStream input;
        OutputStream output;

        /**
         * IO errors on close are swallowed, and both fields are nulled, so calling close again is
         * harmless.
         */
        public void close() {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }

                input = null;
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
                output = null;
            }
        }

        public boolean open(String path, boolean toRead) {
            // Any previous stream is closed first, so one holder can switch between reading and
            // writing.
            close();

            try {
                if (toRead) {
                    input = new BufferedInputStream(new FileInputStream(path));
                } else {
                    // FileOutputStream without an append flag truncates an existing file.
                    output = new BufferedOutputStream(new FileOutputStream(
                            path));
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * On a holder opened for writing, input is null, so read throws NullPointerException;
         * write on a reading holder does the same.
         */
        public int read(byte[] buffer, int offset, int size) throws IOException {
            return input.read(buffer, offset, size);
        }

        public void write(byte[] data, int offset, int length)
                throws IOException {
            output.write(data, offset, length);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one.
        dest.writeInt(this.fileId);
        dest.writeLong(this.fileDataLength);
        dest.writeString(this.fileName);
        dest.writeString(this.expectedMd5);
        dest.writeInt(this.state);
        dest.writeLong(this.writeLength);
        dest.writeString(this.ownerIp);
        dest.writeString(this.sourcePath);
        dest.writeLong(this.fileModifiedTime);
        dest.writeInt(this.speed);
        dest.writeInt(this.progress);
    }

    /**
     * Adding a field means adding it at the same position in writeToParcel.
     */
    protected FileInfo(Parcel in) {
        this.fileId = in.readInt();
        this.fileDataLength = in.readLong();
        this.fileName = in.readString();
        this.expectedMd5 = in.readString();
        this.state = in.readInt();
        this.writeLength = in.readLong();
        this.ownerIp = in.readString();
        this.sourcePath = in.readString();
        this.fileModifiedTime = in.readLong();
        this.speed = in.readInt();
        this.progress = in.readInt();
    }

    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel source) {
            return new FileInfo(source);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
