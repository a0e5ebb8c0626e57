/*
 * A public-field record for one document found by the media scan, filled entirely by its single
 * constructor. docType holds the numeric kind chosen from the file extension, and size is the byte
 * count reported by the scan. toString prints every field for logging, labelling docType and
 * modifiedDate as doc_type and modified_date.
 */
package com.quatetor.mobile.bean;

public class DocumentFile {
    public int id = 0;
    public String displayName = "";
    public int docType = 0;
    public long size = 0;
    public  long modifiedDate;
    public String path = "";

    public String mimeType;

    public DocumentFile(int id, String displayName, String mimeType, String path, long size, long modifiedDate, int doc_type) {
        this.id = id;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.path = path;
        this.size = size;
        this.modifiedDate = modifiedDate;
        this.docType = doc_type;

    }

    @Override
    public String toString() {
        return "DocumentFile{" +
                "id=" + id +
                ", displayName='" + displayName + '\'' +
                ", doc_type=" + docType +
                ", size=" + size +
                ", modified_date=" + modifiedDate +
                ", path='" + path + '\'' +
                ", mimeType='" + mimeType + '\'' +
                '}';
    }
}
