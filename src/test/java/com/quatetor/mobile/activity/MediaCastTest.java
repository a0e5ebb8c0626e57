package com.quatetor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quatetor.mobile.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.bus.RemoteControl;
import com.quatetor.mobile.AppHost;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.util.AndroidUtils;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.net.TcpConnectManager;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.photo.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import receiver.Receiver;

/** Casting photos, videos, music and documents to the receiver stand-in, which fetches each file from the phone. */
@RunWith(RobolectricTestRunner.class)
public class MediaCastTest {

    /** The phone's media store: the rows a test put under each table (content://media/external/...). */
    public static class Store extends ContentProvider {
        /**
         * Keyed by URI path, such as "/external/images/media", so each media table is its own
         * list. It is static and shared by all tests, which is why connect() clears it.
         */
        static final Map<String, List<ContentValues>> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Selection, arguments and sort order are not applied. Rows come back in the order media()
         * added them, and sorting is left to the screens. Columns are the first row's keys; a
         * later row missing a key gets null there. An empty or unknown table yields a cursor with
         * only the DATA column and no rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<ContentValues> table = rows.getOrDefault(uri.getPath(), new ArrayList<>());
            String[] columns = table.isEmpty() ? new String[]{MediaStore.MediaColumns.DATA}
                    : table.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : table) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    private Receiver rx;
    private ServiceController<UdpService> udp;

    @Before
    public void connect() throws Exception {
        // The screens find files through Environment.getExternalStorageDirectory(); marking it
        // mounted lets them read what media() writes there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Store.rows.clear();
        Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        rx = new Receiver("--name", "Box", "--length", "1000").start();
        AppConfig.pendingUdpTarget = "127.0.0.1";
        // Cleared so that the wait below only passes once this connect has set the selected IP to
        // loopback again.
        AppConfig.currentSelectedIp = null;
        udp = Robolectric.buildService(UdpService.class).create();
        RemoteControl.getInstance().connectByPinOrIp("127.0.0.1");
        // Waits for both the selected IP and a TCP connect state of 1, so the tests start on a
        // working control link.
        waitFor(() -> "127.0.0.1".equals(AppConfig.currentSelectedIp) && TcpConnectManager.getConnectState() == 1);
        AppState.deviceIp = "127.0.0.1";
    }

    @After
    public void disconnect() {
        AppHost.closeAll();
        udp.destroy();
        rx.stop();
    }

    void expect(String event) throws InterruptedException {
        waitFor(() -> {
            try {
                return rx.remote.await(event, 1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A file on the phone's storage, and its row in the media store table. */
    static File media(String table, String folder, String name, byte[] data, Object... columns) throws Exception {
        // The folder decides where the file lands under external storage. The documents test
        // relies on this: it puts tune.mp3 under Music, away from the Documents folder.
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        ContentValues row = new ContentValues();
        // _ID counts up per table from 1: the first row added to a table gets 1, the second 2.
        // computeIfAbsent also creates the list that the add below relies on.
        row.put(MediaStore.MediaColumns._ID, Store.rows.computeIfAbsent(table, k -> new ArrayList<>()).size() + 1);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.SIZE, data.length);
        // Extra columns come as name/value pairs, and each value is stored as a string. For
        // example, DURATION 180000 is stored as "180000".
        for (int i = 0; i < columns.length; i += 2) {
            row.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        Store.rows.get(table).add(row);
        return file;
    }

    /**
     * Encodes a blank 40 × 30 RGB image in the given format. JPEG and PNG give different byte
     * counts, which the expected "playing … bytes" events include.
     */
    static byte[] image(String format) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    @Test
    public void photosCastInTurnAndTheViewerMirrorsZoomAndRotation() throws Exception {
        byte[] jpeg = image("jpeg"), png = image("png");
        media("/external/images/media", "DCIM/Camera", "beach.jpg", jpeg, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera",
                MediaStore.Images.Media.DATE_ADDED, 1700000002);
        media("/external/images/media", "DCIM/Camera", "city.png", png, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera",
                MediaStore.Images.Media.DATE_ADDED, 1700000001);

        PhotosListActivity list = AppHost.open(PhotosListActivity.class, null).get();
        GridView grid = list.findViewById(R.id.photo_gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image).performClick();
        PhotoPlayActivity viewer = AppHost.next(list);
        expect("playing beach.jpg " + jpeg.length + " bytes image/jpeg");

        ViewPager pager = viewer.findViewById(R.id.pager);
        // The receiver's zoom acts on the page the viewer shows, once its first layout has put it up.
        waitFor(() -> pager.getChildCount() > 0);
        // Once the zoom is applied, the wait below takes the largest zoom of any page in the
        // pager, so it passes once the shown page reaches 2.
        rx.zoom(0.25f, 0.75f, 2f);
        waitFor(() -> zoomOf(pager) == 2f);
        viewer.findViewById(R.id.rotate_left).performClick();
        expect("rotation -90");

        pager.setCurrentItem(1);
        AppHost.run(400);
        expect("playing city.png " + png.length + " bytes image/png");
        viewer.findViewById(R.id.rotate_right).performClick();
        expect("rotation 90");

        // AppHost.next consumed the viewer's intent, so any further started intent would mean the
        // page change opened a second viewer.
        assertNull("one viewer only", shadowOf(list).getNextStartedActivity());

        viewer.findViewById(R.id.iv_back).performClick();
        expect("stopped city.png");
        waitFor(viewer::isFinishing);
    }

    /**
     * The pager also holds neighbouring pages, so the maximum zoom stands for the zoomed page.
     * With no TouchImageView among the children the result is 0.
     */
    static float zoomOf(ViewGroup pager) {
        float zoom = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof TouchImageView) {
                zoom = Math.max(zoom, ((TouchImageView) page).getCurrentZoom());
            }
        }
        return zoom;
    }

    static byte[] mp4(int size) {
        byte[] b = new byte[size];
        System.arraycopy(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 0, b, 0, 12);
        return b;
    }

    @Test
    public void videosCastInTurnUnderTheScreensControls() throws Exception {
        byte[] first = mp4(3000), second = mp4(5000);
        rx.media.length = 6000;
        // Each entry holds the title, bytes, DURATION in ms and DATE_TAKEN. The 90000 ms of
        // party.mp4 is the value the duration text is later checked against.
        for (Object[] v : new Object[][]{{"trip.mp4", first, 60000, 1700000002000L}, {"party.mp4", second, 90000, 1700000001000L}}) {
            media("/external/video/media", "Movies", (String) v[0], (byte[]) v[1], MediaStore.Video.Media.TITLE, v[0],
                    MediaStore.Video.Media.DURATION, v[2], MediaStore.Video.Media.DATE_TAKEN, v[3],
                    MediaStore.Video.Media.WIDTH, 640, MediaStore.Video.Media.HEIGHT, 360);
        }
        // AppState.videos is static, so it is emptied so that only this test's rows are listed.
        AppState.videos.clear();
        Intent intent = new Intent().putExtra("dev_name", "Box").putExtra("dev_ip", "127.0.0.1");
        VideoAudioBrowserActivity browser = AppHost.open(VideoAudioBrowserActivity.class, intent).get();
        ListView chart = browser.findViewById(R.id.sticky_listview_video_chart);
        waitFor(() -> chart.getAdapter() != null && chart.getAdapter().getCount() == 2);
        // The test expects chart row 1 to start trip.mp4, the video with the larger DATE_TAKEN.
        chart.getAdapter().getView(1, null, chart).findViewById(R.id.video_left).performClick();
        expect("playing trip.mp4 " + first.length + " bytes video/mp4");
        // The receiver's answer came before the player screen: it shows what the answer set.
        waitFor(() -> RemoteControl.getInstance().getMirrorStatus2() == 2);
        VideoPlayActivity player = AppHost.next(browser);
        TextView status = player.findViewById(R.id.video_play_status_text), time = player.findViewById(R.id.video_cur_time_text);
        waitFor(() -> status.getText().toString().equals(player.getString(R.string.playing)));
        waitFor(() -> !time.getText().equals(AndroidUtils.formatTime(0)));

        SeekBar bar = player.findViewById(R.id.video_progress_seekbar);
        bar.setProgress(2000);
        // setProgress alone does not end a drag, so the listener's onStopTrackingTouch is called
        // directly. That call is what makes the app send "seek 2000".
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        expect("seek 2000");
        player.findViewById(R.id.video_vol_add).performClick();
        expect("volume 8");

        player.findViewById(R.id.video_next_img).performClick();
        expect("playing party.mp4 " + second.length + " bytes video/mp4");
        TextView duration = player.findViewById(R.id.video_duration_text);
        assertEquals(AndroidUtils.formatTime(90000), duration.getText().toString());
        waitFor(() -> status.getText().toString().equals(player.getString(R.string.playing)));
        player.findViewById(R.id.video_play_stop_img).performClick();
        expect("paused");
        waitFor(() -> status.getText().toString().equals(player.getString(R.string.video_status_paused)));
        // Two seconds pass while paused before playback resumes.
        AppHost.run(2000);
        player.findViewById(R.id.video_play_stop_img).performClick();
        expect("resumed");
        waitFor(() -> status.getText().toString().equals(player.getString(R.string.playing)));
        expect("finished party.mp4");
        waitFor(player::isFinishing);
    }

    @Test
    public void afterARotationTheModeButtonSwitchesTheShownVideoList() throws Exception {
        media("/external/video/media", "Movies", "trip.mp4", mp4(3000), MediaStore.Video.Media.TITLE, "trip.mp4",
                MediaStore.Video.Media.DURATION, 60000, MediaStore.Video.Media.DATE_TAKEN, 1700000002000L,
                MediaStore.Video.Media.WIDTH, 640, MediaStore.Video.Media.HEIGHT, 360);
        AppState.videos.clear();
        Intent intent = new Intent().putExtra("dev_name", "Box").putExtra("dev_ip", "127.0.0.1");
        org.robolectric.android.controller.ActivityController<VideoAudioBrowserActivity> browser =
                AppHost.open(VideoAudioBrowserActivity.class, intent);
        waitFor(() -> ((ListView) browser.get().findViewById(R.id.sticky_listview_video_chart)).getAdapter() != null);

        // recreate() rebuilds the activity as a rotation would. The mode button is then tapped on
        // the new instance, whose views must switch.
        browser.recreate();
        VideoAudioBrowserActivity rotated = browser.get();
        ListView chart = rotated.findViewById(R.id.sticky_listview_video_chart);
        waitFor(() -> chart.getAdapter() != null);
        rotated.findViewById(R.id.image_change_mode).performClick();
        ListView list = rotated.findViewById(R.id.sticky_listview_video_list);
        assertEquals("the list view is shown", View.VISIBLE, list.getVisibility());
        assertEquals("the chart view is hidden", View.GONE, chart.getVisibility());
    }

    @Test
    public void musicCastsInTurnAndThePlayerScreenHandsBackWhereItLeft() throws Exception {
        rx.media.length = 6000;
        byte[] first = new byte[2000], second = new byte[2500];
        System.arraycopy("ID3".getBytes(), 0, first, 0, 3);
        System.arraycopy("ID3".getBytes(), 0, second, 0, 3);
        media("/external/audio/media", "Music", "dawn.mp3", first, MediaStore.Audio.Media.TITLE, "Dawn",
                MediaStore.Audio.Media.ARTIST, "Ana", MediaStore.Audio.Media.ALBUM, "A", MediaStore.Audio.Media.DURATION, 180000);
        media("/external/audio/media", "Music", "dusk.mp3", second, MediaStore.Audio.Media.TITLE, "Dusk",
                MediaStore.Audio.Media.ARTIST, "Ben", MediaStore.Audio.Media.ALBUM, "B", MediaStore.Audio.Media.DURATION, 200000);
        Intent intent = new Intent().putExtra("dev_name", "Box").putExtra("dev_ip", "127.0.0.1");
        org.robolectric.android.controller.ActivityController<VideoAudioBrowserActivity> browser =
                AppHost.open(VideoAudioBrowserActivity.class, intent);
        ListView songs = browser.get().findViewById(R.id.music_listview);
        waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 2);
        // The song list reacts to item clicks rather than to a click on the row view, so the tap
        // goes through performItemClick for position 0.
        songs.performItemClick(songs.getAdapter().getView(0, null, songs), 0, 0);
        expect("playing dawn.mp3 " + first.length + " bytes audio/mpeg");
        AppHost.run(300);
        // After a song starts, mirror status 2 is expected to be 3; in the video test it was 2
        // while a video played.
        assertEquals("the song is recorded as playing", 3, RemoteControl.getInstance().getMirrorStatus2());

        browser.get().findViewById(R.id.music_bottom_ctl_layout).performClick();
        // The player screen is built from the intent the bottom bar started, so this test drives
        // its lifecycle itself and later tears it down by hand.
        org.robolectric.android.controller.ActivityController<MusicPlayActivity> screen =
                Robolectric.buildActivity(MusicPlayActivity.class, shadowOf(browser.get()).getNextStartedActivity()).setup();
        MusicPlayActivity player = screen.get();
        player.findViewById(R.id.music_vol_sub).performClick();
        expect("volume 6");
        player.findViewById(R.id.music_next_img).performClick();
        expect("playing dusk.mp3 " + second.length + " bytes audio/mpeg");
        TextView name = player.findViewById(R.id.music_play_name_text), time = player.findViewById(R.id.music_cur_time_text);
        assertEquals("dusk.mp3", name.getText().toString());
        waitFor(() -> !time.getText().equals(AndroidUtils.formatTime(0)));
        player.findViewById(R.id.music_play_stop_img).performClick();
        expect("paused");

        player.findViewById(R.id.iv_back).performClick();
        waitFor(player::isFinishing);
        // The player is taken fully down and the looper idled before the browser resumes. The
        // browser must then show dusk.mp3, the last song played, not the one first tapped.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        browser.pause().resume();
        TextView shown = browser.get().findViewById(R.id.music_name_focus_text);
        assertEquals("dusk.mp3", shown.getText().toString());
    }

    @Test
    public void documentsFoundByTheScanCastInTurn() throws Exception {
        byte[] pdf = "%PDF-1.4 report".getBytes(), txt = "meeting at nine".getBytes();
        media("/external/file", "Documents", "report.pdf", pdf, MediaStore.Files.FileColumns.DATE_MODIFIED, 1700000002);
        media("/external/file", "Documents", "notes.txt", txt, MediaStore.Files.FileColumns.DATE_MODIFIED, 1700000001);
        // tune.mp3 sits in the same table but under Music. The expected count of 2 means the
        // document list leaves it out.
        media("/external/file", "Music", "tune.mp3", new byte[]{'I', 'D', '3'}, MediaStore.Files.FileColumns.DATE_MODIFIED, 1700000003);

        DocListActivity docs = AppHost.open(DocListActivity.class, null).get();
        ListView list = docs.findViewById(R.id.sticky_listview_document_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_root).performClick();
        // report.pdf, with the larger DATE_MODIFIED, is expected first. After each cast the newest
        // dialog must close.
        expect("playing report.pdf " + pdf.length + " bytes application/pdf");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Lets 2.1 s of clock pass before the second document is tapped.
        AppHost.run(2100);
        list.getAdapter().getView(1, null, list).findViewById(R.id.rl_root).performClick();
        expect("playing notes.txt " + txt.length + " bytes text/plain");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(rx.remote.await("range " + txt.length + "-1700000001", 1));
    }
}
