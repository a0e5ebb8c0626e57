/*
 * Opens the snapshot pager through AppHost over a fixed media store that lists three snapshot
 * files, with no receiver selected. The test waits until the thumbnail strip holds three items and
 * then checks that tapping the second thumbnail moves the pager from page 0 to page 1. Storage is
 * the same per-process folder that SnapshotPagerActivityTest uses. AppHost closes the opened
 * screens after each test.
 */
package com.quatetor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.viewpager.widget.ViewPager;

import com.quatetor.mobile.AppHost;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.R;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A thumbnail tapped in the snapshot screen's strip opens its page. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotStripTest {

    /** The media store as the phone's gallery holds the three snapshots saved under DCIM/tff_snapshot. */
    public static class SnapshotStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri, projection, selection and sort order are ignored; every query returns the
            // same three rows.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE});
            File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/tff_snapshot");
            for (int i = 0; i < 3; i++) {
                // Ids run 0 to 2 and DATE_ADDED is 1700000003 minus i, so snap0 is the newest
                // (…003) and snap2 the oldest (…001). SIZE 4 matches the four bytes each file is
                // given.
                cursor.addRow(new Object[]{i, new File(dir, "snap" + i + ".jpg").getAbsolutePath(), "tff_snapshot",
                        "snap" + i + ".jpg", 1700000003L - i, 4});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The store is read-only: insert returns no uri, and delete and update report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void close() {
        // Closes everything AppHost opened so the next test starts with no screens.
        AppHost.closeAll();
    }

    @Test
    public void tappedThumbnailOpensItsPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SnapshotPagerActivityTest.SNAPSHOT_TESTS_STORAGE);
        // Both the newer image permission and the older storage permissions are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/tff_snapshot");
        dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "snap" + i + ".jpg"))) {
                // Writes four bytes per file, matching the SIZE column the store reports.
                out.write(new byte[]{1, 2, 3, 4});
            }
        }
        // The store is registered under MediaStore.AUTHORITY, so resolver queries for images reach
        // it.
        Robolectric.setupContentProvider(SnapshotStore.class, MediaStore.AUTHORITY);
        // No receiver is selected: the saved snapshots are browsed without asking for a new one.
        AppConfig.currentSelectedIp = null;

        SnapshotPagerActivity screen = AppHost.open(SnapshotPagerActivity.class, null).get();
        DiscreteScrollView strip = screen.findViewById(R.id.recyclerview_horizontal);
        ViewPager pager = screen.findViewById(R.id.pager);
        // Polls up to 40 times, 100 ms each, until the strip's adapter has three items. It then
        // runs 300 ms more before checking that the pager starts on page 0.
        for (int i = 0; i < 40 && (strip.getAdapter() == null || strip.getAdapter().getItemCount() < 3); i++) {
            AppHost.run(100);
        }
        AppHost.run(300);
        assertEquals(0, pager.getCurrentItem());

        // Taps the view holder at adapter position 1, then runs 600 ms before checking the page.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.run(600);
        assertEquals(1, pager.getCurrentItem());
    }
}
