/*
 * Scans the MediaStore for audio, images or videos on a background thread and fills a map the
 * caller owns. The map holds MediaLibrary entries keyed by folder path or by an "all" label taken
 * from string resources. Each loader clears the map and checks external storage on the calling
 * thread, then queries, builds the entries and posts message 4398 through MessageDispatcher once
 * the map is filled. The image loaders also post 4397 before their thread starts. Timestamps with
 * fewer than 13 digits are multiplied by 1000 before being stored, and readers of the map should
 * wait for 4398 because a worker thread writes to it.
 */
package com.quatetor.mobile.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.MediaLibrary;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MediaLibraryLoader {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // load audio
    @SuppressLint("Range")
    public static void loadAudio(final Context context, final HashMap<String, MediaLibrary> audioLibraryMap) {
        // A null map is ignored. The map is cleared before the storage check, so unmounted storage
        // leaves it empty and no message is posted.
        if(audioLibraryMap == null) {
            return;
        }
        // The worker holds the application context, not the caller's, for as long as the scan
        // runs.
        final Context appContext = context.getApplicationContext();
        audioLibraryMap.clear();
        String rootPath = Environment.getExternalStorageState();
        if (!rootPath.equals(Environment.MEDIA_MOUNTED)) {
            Log.e("ThumbUtils", "have no videos !!!");
            return;
        }
        // The query and every map write happen on this thread; loadAudio itself returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] mediaColumns = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION,
                };

                // Rows come back sorted by title key, and the photos list keeps that order.
                Cursor cursor = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mediaColumns,
                        null,
                        null,
                        MediaStore.Audio.Media.TITLE_KEY
                );
                Log.e("ThumbUtils", "" + cursor.getCount());
                int count = cursor.getCount();
                String key = appContext.getText(R.string.audio_all).toString();
                // The "all" entry starts at the full row count. For example, 120 rows of which 5
                // have no positive duration end with count 115 and 115 items.
                audioLibraryMap.put(key, new MediaLibrary(key, key, count));
                while (cursor.moveToNext()) {
                    int index = cursor.getPosition();
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    Log.e("ThumbUtils", path);
                    // A missing display name is replaced by the text after the last separator in
                    // the path, so ".../Music/a.mp3" gives "a.mp3". A path with no separator
                    // leaves the name null.
                    if(name == null) {
                        int index_ = path.lastIndexOf(File.separator);
                        if (index_ != -1) {
                            name = path.substring(index_ + 1, path.length());
                        }
                    }

                    // Only rows with a positive duration become entries. Each other row decrements
                    // the "all" entry's count instead.
                    if(duration > 0) {
                        MediaLibrary.Photo photo = new MediaLibrary.Photo(path, name, title, artist, album, duration);
                        audioLibraryMap.get(key).photos.add(photo);
                    } else {
                        audioLibraryMap.get(key).count--;
                    }
                }
                cursor.close();
                // Only 4398 is posted here; unlike the image loaders, no 4397 precedes it.
                MessageDispatcher.getInstance().sendEmptyMessage(4398);
            }
        }).start();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // load image
    @SuppressLint("Range")
    public static void loadImages(final Context context, final LinkedHashMap<String, MediaLibrary> imageLibraryMap) {
        // Same early exits as loadAudio: a null map is ignored, and unmounted storage leaves the
        // cleared map empty.
        if(imageLibraryMap == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        imageLibraryMap.clear();
        String rootPath = Environment.getExternalStorageState();
        if (!rootPath.equals(Environment.MEDIA_MOUNTED)) {
            Log.e("ThumbUtils", "have no pictures !!!");
            return;
        }
        // Posted from the calling thread before the scan starts; 4398 follows from the worker once
        // the map is filled.
        MessageDispatcher.getInstance().sendEmptyMessage(4397);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads only rows whose MIME type is one of the four listed and whose size is
                // positive, newest first by DATE_ADDED, so the "all" list and each folder list
                // keep that order.
                Cursor cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        "(" + MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=?"
                                + " or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=? ) and " + MediaStore.Images.ImageColumns.SIZE + " > 0",
                        new String[]{"image/jpg", "image/png", "image/jpeg", "image/gif"},
                        MediaStore.Images.ImageColumns.DATE_ADDED + " desc");

                int count = cursor.getCount();
                String key = appContext.getText(R.string.swtch_all).toString();
                // Put into the freshly cleared LinkedHashMap first, so iteration yields the "all"
                // entry before any folder entry.
                imageLibraryMap.put(key, new MediaLibrary(key, key, count));
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String image_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    int image_size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                    File sourceFile = new File(image_path);
                    File parentFile = sourceFile.getParentFile();
                    if(parentFile == null) {
                        continue;
                    }
                    // Folders are keyed by their lower-cased absolute path, so two folders that
                    // differ only in letter case share one entry. That entry takes the bucket name
                    // of the first row that created it.
                    String albumKey = parentFile.getAbsolutePath().toLowerCase();
                    if(!imageLibraryMap.containsKey(albumKey)) {
                        imageLibraryMap.put(albumKey, new MediaLibrary(albumKey, album_name, 0));
                    }
                    // A DATE_ADDED value in seconds has fewer than 13 digits and gains three zeros
                    // to become milliseconds; a value that already has 13 digits is left
                    // unchanged.
                    if(String.valueOf(dateTaken).length() < 13) {
                    dateTaken *= 1000;}
                    MediaLibrary.Album photo = new MediaLibrary.Album(image_path, image_path, title, dateTaken, image_size);
                    imageLibraryMap.get(albumKey).albums.add(photo);
                    // count is bumped once per photo added to that album. Here the "all"
                    // entry's count is left alone.
                    imageLibraryMap.get(albumKey).count++;
                    // The same Album object is placed in both its folder's list and the "all"
                    // list.
                    imageLibraryMap.get(key).albums.add(photo);
                }
                cursor.close();
                MessageDispatcher.getInstance().sendEmptyMessage(4398);
            }
        }).start();
    }

    /**
     * Like loadImages, but keeps only photos whose folder is targetDir or a direct subfolder of
     * it. The comparison is an exact match of absolute path strings, so targetDir needs to be
     * absolute and must not end in a separator. Here folder keys keep their original case, and
     * after the scan the "all" list is re-sorted.
     */
    @SuppressLint("Range")
    public static void loadImagesInDir(final Context context, final String targetDir, final LinkedHashMap<String, MediaLibrary> imageLibraryMap) {
        if(imageLibraryMap == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        imageLibraryMap.clear();
        String rootPath = Environment.getExternalStorageState();
        if (!rootPath.equals(Environment.MEDIA_MOUNTED)) {
            Log.e("ThumbUtils", "have no pictures !!!");
            return;
        }
        MessageDispatcher.getInstance().sendEmptyMessage(4397);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        "(" + MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=?"
                                + " or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=? ) and " + MediaStore.Images.ImageColumns.SIZE + " > 0",
                        new String[]{"image/jpg", "image/png", "image/jpeg", "image/gif"},
                        MediaStore.Images.ImageColumns.DATE_ADDED + " desc");

                int count = cursor.getCount();
                Log.e("ThumbUtils", "fillSnapshotImages count = " + count);
                String key = appContext.getText(R.string.swtch_all).toString();
                // The "all" entry starts at 0 and its count is bumped once per matching photo,
                // so targetDirCount below counts only photos inside targetDir.
                imageLibraryMap.put(key, new MediaLibrary(key, key, 0));
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String image_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    int image_size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                    File sourceFile = new File(image_path);

                    File parentFile = sourceFile.getParentFile();
                    if(parentFile == null) {
                        continue;
                    }
                    // filter albums at targetFile Dir
                    File topParentFile = parentFile.getParentFile();
                    // A photo whose folder has no parent, as in one stored directly in the root
                    // directory, is skipped.
                    if(topParentFile == null) {
                        continue;
                    }
                    // With targetDir "/a/b", photos in "/a/b" and "/a/b/c" are kept, while one in
                    // "/a/b/c/d" is skipped.
                    if(!(topParentFile.getAbsolutePath().equals(targetDir)
                            || parentFile.getAbsolutePath().equals(targetDir))) {
                        continue;
                    }
                    Log.e("ThumbUtils", "topParentFile.getAbsolutePath() = " + parentFile.getAbsolutePath()
                            + " , targetDir = " + targetDir + ", path=" + image_path + ",datetaken=" + dateTaken);
                    String albumKey = parentFile.getAbsolutePath();
                    if(!imageLibraryMap.containsKey(albumKey)) {
                        imageLibraryMap.put(albumKey, new MediaLibrary(albumKey, album_name, 0));
                    }
                    if(String.valueOf(dateTaken).length() < 13) {
                        dateTaken *= 1000;}
                    MediaLibrary.Album photo = new MediaLibrary.Album(image_path, image_path, title, dateTaken, image_size);
                    imageLibraryMap.get(albumKey).albums.add(photo);
                    imageLibraryMap.get(albumKey).count++;
                    imageLibraryMap.get(key).albums.add(photo);
                    imageLibraryMap.get(key).count++;
                }
                cursor.close();
                int targetDirCount = 0;
                if(imageLibraryMap.get(key) != null) {
                    targetDirCount = imageLibraryMap.get(key).count;
                }
                // Sorts the "all" list by each Album's dateAdded, largest first. Collections.sort
                // is stable, so photos with equal times keep the cursor order.
                if(targetDirCount > 0) {
                    Collections.sort(imageLibraryMap.get(key).albums, new Comparator<MediaLibrary.Album>() {
                        @Override
                        public int compare(MediaLibrary.Album o1, MediaLibrary.Album o2) {
                            int result = 0;
                            // Returns the sign of the long difference rather than the difference
                            // itself, which could not be returned as an int.
                            long sub = o2.dateAdded - o1.dateAdded;
                            if (sub > 0) {
                                result = 1;
                            } else if (sub < 0) {
                                result = -1;
                            }
                            return result;
                        }
                    });
                }
                Log.e("ThumbUtils", "targetDirCount=" + targetDirCount);
                MessageDispatcher.getInstance().sendEmptyMessage(4398);
            }
        }).start();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // load video
    @SuppressLint("Range")
    public static void loadVideos(final Context context, final HashMap<String, MediaLibrary> videoLibraryMap) {
        // Same early exits as the other loaders: a null map is ignored, and unmounted storage
        // leaves the cleared map empty with no message posted.
        if(videoLibraryMap == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        videoLibraryMap.clear();
        String rootPath = Environment.getExternalStorageState();
        if (!rootPath.equals(Environment.MEDIA_MOUNTED)) {
            Log.e("ThumbUtils", "have no videos !!!");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = appContext.getContentResolver();
                // Matches any video/ MIME type with a positive size, newest first. There are no
                // per-folder entries: every row goes into the "all" entry, whose count is the full
                // row count.
                Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Video.Media.MIME_TYPE + " like 'video/%' and " + MediaStore.Video.Media.SIZE + " > 0 ",
                        null,
                        MediaStore.Video.Media.DATE_ADDED + " desc");
                Log.e("ThumbUtils", "" + cursor.getCount());
                int count = cursor.getCount();
                String key = appContext.getText(R.string.video_all).toString();
                videoLibraryMap.put(key, new MediaLibrary(key, key, count));
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                    int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                    Log.e("ThumbUtils", data + ", duration = " + duration);

                    // Runs one extra thumbnail query per video. When several thumbnail rows exist
                    // the last one read wins, and with none thumbPath stays empty.
                    Cursor thumbNailCursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA},
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                            new String[]{id + ""},
                            null
                    );
                    String thumbPath = "";
                    while (thumbNailCursor.moveToNext()){
                        // 获取缩略图路径
                        thumbPath = thumbNailCursor.getString(thumbNailCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    }
                    thumbNailCursor.close();
                    // Same seconds-to-milliseconds scaling as in the image loaders.
                    if(String.valueOf(dateTaken).length() < 13) {
                    dateTaken *= 1000;}
                    MediaLibrary.Video video = new MediaLibrary.Video(thumbPath, data, name, title, duration, dateTaken);
                    videoLibraryMap.get(key).videos.add(video);
                }
                cursor.close();
                MessageDispatcher.getInstance().sendEmptyMessage(4398);
            }
        }).start();
    }
}
