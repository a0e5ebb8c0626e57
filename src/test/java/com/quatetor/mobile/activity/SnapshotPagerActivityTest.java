/*
 * Runs the snapshot pager against an in-memory media store whose rows point at real files under a
 * per-process temp folder. An older photo is inserted and written first, then a Receiver and the
 * UDP service are started and the pager is opened and polled until it lists the new snapshot and
 * the older photo. From there the test opens the day list, taps its last row, comes back to the
 * pager and deletes the older photo. The provider hides any row whose file is still empty, so a
 * photo shows up only once its bytes are on disk.
 */
package com.quatetor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatetor.mobile.R;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.Permissions;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.net.UdpService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import receiver.Receiver;

/** A snapshot of the receiver's screen lands as a file that the gallery and the day list show. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotPagerActivityTest {

    /**
     * The snapshot screen keeps its folder in a static final field, set once a run from the external
     * storage of the first test that opens it, so every test that opens it shares this storage.
     */
    static final java.nio.file.Path SNAPSHOT_TESTS_STORAGE =
            new File(System.getProperty("java.io.tmpdir"), "sdcard-" + ProcessHandle.current().pid()).toPath();
    /**
     * Each stays null until the test creates it, and tearDown checks each one before shutting it
     * down.
     */
    private Receiver rx;
    private ServiceController<UdpService> service;
    private ActivityController<SnapshotPagerActivity> pager;
    private ActivityController<SnapshotListActivity> listScreen;

    /** The device's media store as far as these screens use it: image rows for files under external storage. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are keyed by id in insertion order, so query returns photos in the order they were
         * inserted. Ids start at 1, rise by one per insert and are never reused after a delete.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        long nextId = 1;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            // The file path is RELATIVE_PATH, then "/", then DISPLAY_NAME, under external storage.
            // For example "DCIM/tff_snapshot/older" and "old.jpg" give
            // <storage>/DCIM/tff_snapshot/older/old.jpg. The parent is created so the file can be
            // opened for writing later.
            File file = new File(Environment.getExternalStorageDirectory(),
                    values.getAsString(Media.RELATIVE_PATH) + "/" + values.getAsString(Media.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            // The copy gets the DATA path and the bucket name, which is the parent folder's name
            // ("older" in the example), without changing the caller's values.
            ContentValues row = new ContentValues(values);
            row.put(Media.DATA, file.getAbsolutePath());
            row.put(Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            rows.put(nextId, row);
            // The id is used and then advanced, so the first insert returns a uri ending in /1.
            Uri item = ContentUris.withAppendedId(uri, nextId++);
            // the file's bytes are written through the resolver (a descriptor from a provider can't be closed here)
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                // Each time the resolver opens an output stream for this uri, the supplier opens a
                // new stream on the file. A missing folder is rethrown unchecked because the
                // supplier cannot throw a checked exception.
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return item;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = {Media._ID, Media.DATA, Media.BUCKET_DISPLAY_NAME, Media.DISPLAY_NAME, Media.DATE_ADDED, Media.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
                File file = new File(e.getValue().getAsString(Media.DATA));
                // A row whose file is missing or still empty is skipped. When the selection starts
                // with the DATA column, only the row whose path equals args[0] is returned; any
                // other selection returns every non-empty row.
                if (file.length() > 0 && (!selection.startsWith(Media.DATA) || args[0].equals(file.getPath()))) {
                    // Path, folder, name and size are read from the file on disk, so SIZE is the
                    // actual byte count. DATE_ADDED comes from the inserted values.
                    cursor.addRow(new Object[]{e.getKey(), file.getPath(), file.getParentFile().getName(), file.getName(),
                            e.getValue().getAsLong(Media.DATE_ADDED), file.length()});
                }
            }
            return cursor;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed without storing anything.
            return 1;
        }

        public int delete(Uri uri, String selection, String[] args) {
            // The id comes from the uri's last segment. The result is 1 only when the row existed
            // and its file was deleted; an unknown id gives 0.
            ContentValues row = rows.remove(ContentUris.parseId(uri));
            return row != null && new File(row.getAsString(Media.DATA)).delete() ? 1 : 0;
        }

        public String getType(Uri uri) {
            return null;
        }
    }

    @After
    public void tearDown() {
        if (listScreen != null) {
            listScreen.pause().stop().destroy();
        }
        if (pager != null) {
            pager.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (rx != null) {
            rx.stop();
        }
        AppConfig.setCurrentSelectedIp("");
    }

    /**
     * Runs at most 500 rounds. Each round advances the main looper by 100 ms of virtual time and
     * sleeps 10 ms of real time so background threads can progress. If the condition never holds
     * it returns quietly, and the assertions that follow report the failure.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void snapshotIsSavedAndShownInTheGalleryAndTheDayList() throws Exception {
        // Storage state and folder are set before the provider or any screen reads them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SNAPSHOT_TESTS_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.MEDIA_PERMISSIONS);
        // The provider is registered under the "media" authority, which Media.EXTERNAL_CONTENT_URI
        // uses.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // An older photo one folder down is in the gallery too, after the new snapshot.
        File older = new File(Environment.getExternalStorageDirectory(), "DCIM/tff_snapshot/older/old.jpg");
        ContentValues row = new ContentValues();
        row.put(Media.RELATIVE_PATH, "DCIM/tff_snapshot/older");
        row.put(Media.DISPLAY_NAME, older.getName());
        // DATE_ADDED is in seconds; this value is five seconds before now.
        row.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000 - 5);
        // The row is inserted before the file is written, so query hides it until the bytes below
        // land on disk.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
        try (FileOutputStream out = new FileOutputStream(older)) {
            // Four bytes are enough to make the file non-empty, so query lists it.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        rx = new Receiver().start();
        // The returned service controller is kept so tearDown can destroy it.
        service = MirrorControlActivityTest.connect();

        pager = Robolectric.buildActivity(SnapshotPagerActivity.class).setup();
        SnapshotPagerActivity activity = pager.get();
        RecyclerView thumbs = activity.findViewById(R.id.recyclerview_horizontal);
        // Two items are expected: the new snapshot and the older photo.
        idleUntil(() -> thumbs.getAdapter() != null && thumbs.getAdapter().getItemCount() == 2);
        // Waits up to 3000 ms for the Receiver's remote to report "snapshot 0 posted".
        assertTrue(rx.remote.await("snapshot 0 posted", 3000));
        assertEquals(2, thumbs.getAdapter().getItemCount());
        // Index 0 of AppState.images is the new snapshot. It must be a non-empty file directly in
        // DCIM/tff_snapshot, not in the older subfolder.
        File saved = new File(AppState.images.get(0).path);
        assertTrue(saved.getPath(), saved.length() > 0);
        assertTrue(saved.getParent().endsWith("DCIM/tff_snapshot"));

        // The day list of that folder shows both under their day headers; a tap on the last row
        // opens the second photo of the list the viewer reads.
        activity.findViewById(R.id.btn_check).performClick();
        // The intent started by the click is reused to build the list screen, so the list receives
        // the same extras.
        Intent check = shadowOf(activity).getNextStartedActivity();
        listScreen = Robolectric.buildActivity(SnapshotListActivity.class, check).setup();
        SnapshotListActivity list = listScreen.get();
        ListView rows = list.findViewById(R.id.sticky_listview_photo_list);
        // At least three rows are expected: the two photos plus at least one header row.
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 3);
        int last = rows.getAdapter().getCount() - 1;
        // Position and id are both passed as the last index. The started intent must then carry
        // photo_index 1.
        rows.performItemClick(null, last, last);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(1, open.getIntExtra("photo_index", -1));
        assertEquals(older.getPath(), AppState.images.get(1).path);

        // Delete on the second thumbnail removes that photo and keeps the snapshot.
        RecyclerView.Adapter<?> before = thumbs.getAdapter();
        // Pausing and resuming makes the pager set a new adapter, which the wait detects by
        // instance identity. One more second of idling follows before the scroll.
        pager.pause().resume();
        idleUntil(() -> thumbs.getAdapter() != before);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Scrolling to position 1 makes the delete act on the older photo rather than the
        // snapshot.
        thumbs.scrollToPosition(1);
        activity.findViewById(R.id.btn_delete).performClick();
        // The deletion is checked right after the click, so it must complete within the click
        // itself.
        assertTrue(!older.exists() && saved.exists());
        assertEquals(1, thumbs.getAdapter().getItemCount());
        assertEquals(saved.getPath(), AppState.images.get(0).path);
    }
}
