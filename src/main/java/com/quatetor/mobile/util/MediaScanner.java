/*
 * Queries the platform MediaStore and fills lists of videos, audio tracks and documents for the
 * rest of the app. Videos go into a list supplied by the caller, while audio tracks and documents
 * replace the shared lists in AppState. Each loader clears its target first, walks a cursor row by
 * row, filters rows (very large videos, short or missing audio, non-document extensions), builds
 * one bean per kept row and closes the cursor. Video loading also posts one empty message to
 * MessageDispatcher before its query and another after the list is complete.
 */
package com.quatetor.mobile.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.bean.AudioInfo;
import com.quatetor.mobile.bean.DocumentFile;
import com.quatetor.mobile.common.AppState;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.MediaLibrary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaScanner {
    private static final String TAG = "catch";

    private static List<String> videoExtensions = new ArrayList<>();

    static {
        videoExtensions.add("mp4");
        videoExtensions.add("avi");
        videoExtensions.add("mov");
        videoExtensions.add("mkv");
        videoExtensions.add("3gp");
    }

    /**
     * Does nothing when videoList is null. Otherwise the list is cleared before anything else, so
     * if external storage is not mounted the caller ends up with an empty list and no messages are
     * sent.
     */
    public static void loadVideos(Context cx, List<MediaLibrary.Video> videoList) {
        if (videoList == null) {
            return;
        }

        Context context = cx.getApplicationContext();

        videoList.clear();

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
            Log.e("ThumbUtils", "have no videos !!!");
        else {
            // Sent before the query starts; the matching message below is sent only after the
            // cursor has been closed.
            MessageDispatcher.getInstance().sendEmptyMessage(4397);
            String[] thumbColumns = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.SIZE, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT
            };
            // Only rows whose MIME type starts with video/ and whose size is above zero are
            // returned, newest DATE_TAKEN first, and the kept videos stay in that order.
            String selection = MediaStore.Video.Media.MIME_TYPE + " like 'video/%' and " + MediaStore.Video.Media.SIZE + " > 0 ";
            ContentResolver resolver = context.getContentResolver();
            Cursor videoCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    thumbColumns, selection, null,
                    MediaStore.Video.Media.DATE_TAKEN + " desc");
            Log.e("ThumbUtils", "" + videoCursor.getCount());
            while (videoCursor.moveToNext()) {
                int videoId = videoCursor.getInt(videoCursor
                        .getColumnIndex(MediaStore.Video.Media._ID));
                String videoPath = videoCursor.getString(videoCursor
                        .getColumnIndex(MediaStore.Video.Media.DATA));
                String name = videoCursor.getString(videoCursor
                        .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                String title = videoCursor.getString(videoCursor
                        .getColumnIndex(MediaStore.Video.Media.TITLE));
                int duration = videoCursor.getInt(videoCursor
                        .getColumnIndex(MediaStore.Video.Media.DURATION));
                long dateTaken = videoCursor.getLong(videoCursor
                        .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                int size = videoCursor.getInt(videoCursor
                        .getColumnIndex(MediaStore.Video.Media.SIZE));
                int w = videoCursor.getInt(videoCursor
                        .getColumnIndex(MediaStore.Video.Media.WIDTH));
                int h = videoCursor.getInt(videoCursor
                        .getColumnIndex(MediaStore.Video.Media.HEIGHT));
                Log.e("ThumbUtils", videoPath + ", duration = " + duration+"; size="+size+",width = "+w+", height = "+h);


                // 因8K视频没法流畅展示，所以是视频时，尝试读取视频的width, height信息
                if (w > 0 && h > 0) {

                    // When the stored dimensions are known, they decide directly: 7680x4320 is
                    // skipped and 3840x2160 is kept. 5760x3240 is also kept, because the width
                    // must be strictly greater than 5760.
                    if(w > 5760 && h>=3240){
                        // 视频的宽高大于 5760 * 3240 认为是8K视频
                        continue;
                    }
                } else {
                    // 判断是否8K视频
                    boolean is8kVideo = isVideo8k(videoPath);
                    // Without stored dimensions the file itself is opened to read them; if that
                    // fails, isVideo8k reports false and the video is kept.
                    Log.e(TAG, "fillVideos() is8kVideo="+is8kVideo);
                    if (is8kVideo) continue;
                }

                // Looks up thumbnails for this video id; when several rows match the last one
                // wins, and when none match the path stays an empty string.
                Cursor cursorVideoThumbnails = resolver.query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                        new String[]{videoId + ""}, null);
                String thumbnailsPath = "";
                while (cursorVideoThumbnails.moveToNext()) {
                    thumbnailsPath = cursorVideoThumbnails.getString(cursorVideoThumbnails.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                }
                cursorVideoThumbnails.close();
                MediaLibrary.Video video = new MediaLibrary.Video(thumbnailsPath, videoPath, name, title, duration, dateTaken);
                // position is the video's index in videoList counting only kept videos, so skipped
                // rows leave no gaps.
                video.position = videoList.size();
                videoList.add(video);
            }
            videoCursor.close();
            MessageDispatcher.getInstance().sendEmptyMessage(10009);

        }

    }


    /**
     * 判断视频是否为8K 分辨率
     * @param absolutePath 视频文件的绝对路径
     * @return 宽大于 5760 且高不小于 3240 时为 true
     */
    public static boolean isVideo8k(String absolutePath) {
        boolean is8k = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(absolutePath);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (width == null || height ==null)  return is8k;
            int videoWidth = Integer.parseInt(width);
            int videoHeight = Integer.parseInt(height);

            // Uses the same threshold as the dimension check in loadVideos, so both paths agree on
            // which videos are skipped.
            if(videoWidth > 5760 && videoHeight>=3240){
                is8k = true;
            }
        } catch (Exception e){
            // Any failure while opening the file or parsing a dimension is printed and leaves the
            // result false.
            e.printStackTrace();
        } finally {
            try {
                // Runs on every path, including the early return for missing metadata, so the
                // retriever is always released.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return is8k;
    }


    /**
     * 文档资料
     *
     * @param fileName
     * @return
     */
    public static boolean isDocument(String fileName) {
        // Case-insensitive suffix match on eight extensions only (loadDocuments gives .txt type 5);
        // fileName must not be null.
        fileName = fileName.toLowerCase();
        if (fileName.endsWith(".doc")
                || fileName.endsWith(".docx") || fileName.endsWith(".xls")
                || fileName.endsWith(".xlsx")
                || fileName.endsWith(".ppt") || fileName.endsWith(".pptx")
                || fileName.endsWith(".pdf") || fileName.endsWith(".txt")) {
            return true;
        } else
            return false;

    }



    /**
     * Replaces AppState.audios with tracks ordered by TITLE_KEY. It takes its context from
     * ClientApp, so it needs no caller context.
     */
    public static void loadAudios() {
        Context context = ClientApp.getInstance().getApplicationContext();


        String[] audioColumns =
                {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.DURATION
                };

        ContentResolver resolver = context.getContentResolver();
        Cursor audioCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                audioColumns, null, null, MediaStore.Audio.Media.TITLE_KEY);

        AppState.audios.clear();
        while (audioCursor.moveToNext()) {
            int _id = audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String _data = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            String _displayName = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            String _title = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String _artist = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

            String _album = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            // Duration is in milliseconds, as AudioInfo stores it. The check below needs more than
            // 5000, so a clip of exactly 5000 ms, or a row whose file no longer exists, is
            // dropped.
            int _duration = audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            // 大于5秒，不为空，存在的 才显示
            if ((_duration > 5000) && _data != null && AndroidUtils.fileExists(_data)) {
                AudioInfo audioInfo = new AudioInfo();
                audioInfo.setId(_id);
                audioInfo.setPath(_data);
                audioInfo.setDisplayName(_displayName);
                audioInfo.setTitle(_title);
                audioInfo.setArtist(_artist);
                audioInfo.setAlbum(_album);
                audioInfo.setDuration(_duration);
                AppState.audios.add(audioInfo);
            }
        }
        audioCursor.close();
    }




    /**
     * Clears AppState.documents first, so a null cursor leaves it empty. It scans the whole
     * external files table and filters by extension here.
     */
    public static void loadDocuments(Context context) {
        AppState.documents.clear();
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_MODIFIED},
                null, null, null);

        if (cursor == null) {
            return;
        }

        int pathColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        int sizeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
        int columnPath = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        int id_column = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        int modifiedColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);

        int count = cursor.getCount();
        while (cursor.moveToNext()) {
            String pathTmp = cursor.getString(columnPath);


            if (!isDocument(pathTmp)) continue;
            try {
                long sizeTmp = cursor.getLong(sizeColumn);

                String donsName = "";
                int posFillStart = pathTmp.lastIndexOf(".");
                if (posFillStart == -1)
                    continue;
                String substring = pathTmp.substring(posFillStart + 1, pathTmp.length());
                int docType = -1;
                // The extension after the last dot picks the type by substring: docx counts as doc
                // (1), xlsx as xls (2), pptx as ppt (3), pdf is 4 and txt is 5, and anything else
                // is skipped. For example, /sdcard/a/report.docx gives type 1 and the name
                // report.docx.
                if (substring.contains("doc")) {
                    docType = 1;
                } else if (substring.contains("xls")) {
                    docType = 2;
                } else if (substring.contains("ppt")) {
                    docType = 3;
                }else if (substring.contains("pdf")) {
                    docType = 4;
                } else if (substring.contains("txt")) {
                    docType = 5;
                }
                else {
                    continue;
                }
                // The display name is everything after the last path separator; a path without one
                // is skipped.
                int startIndex = pathTmp.lastIndexOf(File.separator);
                if (startIndex == -1)
                    continue;

                donsName = pathTmp.substring(startIndex + 1, pathTmp.length());

                int id = cursor.getInt(id_column);
                long modified = cursor.getLong(modifiedColumn);
                // The mime type is stored as an empty string, since the query does not request it.
                DocumentFile docInfo = new DocumentFile(id, donsName, "",pathTmp, sizeTmp, modified,docType);
                AppState.documents.add(docInfo);
                // The list is re-sorted after every add, so it is newest first by modified date
                // when the loop ends. Rows with equal dates keep their insertion order because
                // Collections.sort is stable.
                Collections.sort(AppState.documents, new ModifiedDateComparator());  // 按降序排序
            } catch (Exception e) {
                // A failure on one row is printed and only that row is lost; the loop continues
                // with the next one.
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    /**
     * Orders newest first: the later modifiedDate returns -1 and sorts earlier. Comparing instead
     * of subtracting keeps the long difference from overflowing the int result.
     */
    private static class ModifiedDateComparator implements Comparator<DocumentFile> {
        @Override
        public int compare(DocumentFile doc1, DocumentFile doc2) {
            long date1 = doc1.modifiedDate;
            long date2 = doc2.modifiedDate;
            if (date1 > date2) {
                return -1;
            } else if (date1 < date2) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
