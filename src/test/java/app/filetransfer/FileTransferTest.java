package app.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetor.mobile.activity.FileTransferAndroidRActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.transfer.ConnectionManager;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.net.UdpService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import app.net.FileListParser;
import app.net.FileTransferManager;
import app.net.TransferListener;
import app.transfer.model.FileInfo;
import receiver.Receiver;

/** The file-transfer screen and its protocol against the receiver stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private static final String IP = "127.0.0.1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Receiver rx;
    private ServiceController<UdpService> service;
    private ActivityController<FileTransferAndroidRActivity> screen;

    @Before
    public void setUp() throws Exception {
        // The receive side keeps 1 GiB free; give the data partition room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // The receiver listens before the service connects below; its files land in a fresh
        // temporary folder that the byte comparisons read back.
        rx = new Receiver().start();
        rx.files.dir = tmp.newFolder("rx");
        AppConfig.pendingUdpTarget = IP;
        service = Robolectric.buildService(UdpService.class).create().startCommand(0, 1);
        service.get().prepareConnect("", IP);
        service.get().openTcpSocketAndTryConnect2(IP, 1, "");
        // Blocks until the connection completes, or fails the test, so no test starts unlinked.
        waitFor(() -> IP.equals(AppConfig.currentSelectedIp));
    }

    @After
    public void tearDown() {
        // Null in the tests that never open the screen.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        rx.stop();
        // ConnectionManager is a singleton, so without this the list sizes checked in the next
        // test would include this test's files.
        ConnectionManager.getInstance().clearAllSendData();
        service.destroy();
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        // Each round advances the main looper's clock by 10 ms and runs what is due, then sleeps
        // 10 ms so the transfer threads progress; 1500 rounds give at least 15 s.
        for (int i = 0; i < 1500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Checked once more, so a condition that turns true in the last round still passes.
        assertTrue(done.call());
    }

    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so a file's content is the same on every run.
        new Random(size).nextBytes(data);
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Opens the screen, which links to the receiver on 7891. */
    private FileTransferAndroidRActivity openScreen() throws Exception {
        screen = Robolectric.buildActivity(FileTransferAndroidRActivity.class).setup();
        waitFor(() -> rx.files.linked() && FileTransferManager.getInstance().isActiveIp(IP));
        return screen.get();
    }

    /** The user picks files in the system picker. */
    private void pick(FileTransferAndroidRActivity activity, File... files) {
        // Granted before the click, after which the click is expected to have started an activity,
        // the picker, whose intent is answered below.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Permissions.MEDIA_PERMISSIONS);
        activity.findViewById(R.id.btn_select_file).performClick();
        // The first file opens the clip and the rest are added as items, so at least one file must
        // be passed.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // Delivers the clip to the activity as an OK result for the picker intent it started, as
        // the system would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    private View row(FileTransferAndroidRActivity activity, int i) {
        ListView list = activity.findViewById(R.id.sticky_listview_document_list);
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void twoPickedFilesArriveWholeAndShowDone() throws Exception {
        // 7 bytes past one and a half MiB, so the length is not a round number.
        File a = file("a.bin", 1536 * 1024 + 7);
        File b = file("b.txt", 10);
        FileTransferAndroidRActivity activity = openScreen();
        pick(activity, a, b);

        // The select button is waited on too: it is re-enabled only when the batch ends, which the
        // progress values alone don't show.
        waitFor(() -> ConnectionManager.getInstance().allSendFiles.size() == 2
                && ConnectionManager.getInstance().allSendFiles.get(0).progress == 100
                && ConnectionManager.getInstance().allSendFiles.get(1).progress == 100
                && activity.findViewById(R.id.btn_select_file).isEnabled());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(rx.files.dir, "a.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(rx.files.dir, "b.txt").toPath()));
        for (int i = 0; i < 2; i++) {
            // A finished row shows its progress bar and hides the waiting icon.
            assertEquals(View.VISIBLE, row(activity, i).findViewById(R.id.progress_bar).getVisibility());
            assertEquals(View.INVISIBLE, row(activity, i).findViewById(R.id.iv_waiting).getVisibility());
        }

        // A second batch is not done after its first file while the other is still sending.
        pick(activity, file("c.txt", 20), file("d.bin", 3 * 1048576));
        waitFor(() -> ConnectionManager.getInstance().allSendFiles.size() == 4
                && ConnectionManager.getInstance().allSendFiles.get(2).progress == 100);
        // While the 3 MiB d.bin is still being sent after c.txt is done, the manager reports
        // sending and the select button stays disabled.
        assertTrue(ConnectionManager.getInstance().isSending());
        assertFalse(activity.findViewById(R.id.btn_select_file).isEnabled());
        waitFor(() -> ConnectionManager.getInstance().allSendFiles.get(3).progress == 100
                && activity.findViewById(R.id.btn_select_file).isEnabled());
    }

    @Test
    public void fileOfferedByReceiverArrivesWholeAndShows() throws Exception {
        File offered = file("offer.bin", 2 * 1048576 + 100);
        // Before the screen opened the file link, an offer is refused.
        assertFalse(rx.files.offer(offered));
        assertEquals(105, rx.lastResult(301));
        FileTransferAndroidRActivity activity = openScreen();

        assertTrue(rx.files.offer(offered));
        // The phone checked the MD5 (a mismatch deletes the file) and reported the file done.
        assertTrue(rx.await(302, 5000));
        // Offered files are saved under the public Downloads directory with their offered name.
        File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offer.bin");
        assertArrayEquals(Files.readAllBytes(offered.toPath()), Files.readAllBytes(got.toPath()));
        // The screen lists it as done, and again when it is opened later.
        waitFor(() -> ((ListView) activity.findViewById(R.id.sticky_listview_document_list)).getAdapter() != null
                && ConnectionManager.getInstance().allSendFiles.get(0).progress == 100);
        // The rebuilt screen must still list the file, so the list state survives the activity
        // being destroyed.
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(FileTransferAndroidRActivity.class).setup();
        View row = row(screen.get(), 0);
        assertEquals("offer.bin", ((TextView) row.findViewById(R.id.doc_name_textView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void cancelledTransferStops() throws Exception {
        // 32 MiB, so the transfer is still running when its row is deleted.
        File big = file("big.bin", 32 * 1048576);
        FileTransferAndroidRActivity activity = openScreen();
        pick(activity, big);
        // A progress of 0 or more marks a file that was accepted; an unreadable one shows -1, as
        // the last screen test checks.
        waitFor(() -> ConnectionManager.getInstance().allSendFiles.size() == 1
                && ConnectionManager.getInstance().allSendFiles.get(0).progress >= 0);
        // The list was accepted; the batch is still being sent.
        assertTrue(ConnectionManager.getInstance().isSending());

        row(activity, 0).findViewById(R.id.iv_delete).performClick();

        // The receiver gets a 302 status report within 5 s.
        assertTrue(rx.await(302, 5000));
        waitFor(() -> !FileSessionManager.getInstance().hasPendingFor(IP));
        assertTrue(ConnectionManager.getInstance().allSendFiles.isEmpty());
        assertFalse(new File(rx.files.dir, "big.bin").exists());
        // The deleted file ends the batch.
        waitFor(() -> activity.findViewById(R.id.btn_select_file).isEnabled());
    }

    @Test
    public void pickWithNoReadableFileLeavesSelectFileEnabled() throws Exception {
        FileTransferAndroidRActivity activity = openScreen();
        // gone.bin is never written, so the picked URI points at no file.
        pick(activity, new File(tmp.getRoot(), "gone.bin"));

        // The unreadable file still gets a row, with progress -1, and the batch ends without
        // sending.
        waitFor(() -> ConnectionManager.getInstance().allSendFiles.size() == 1
                && ConnectionManager.getInstance().allSendFiles.get(0).progress == -1
                && activity.findViewById(R.id.btn_select_file).isEnabled());
        assertFalse(ConnectionManager.getInstance().isSending());
    }

    // ---- framing rules ----

    @Test
    public void requestIndexesFrom32768StillMatchTheirReplies() throws Exception {
        openScreen();
        // cmdIndexSeq is a private static counter, reached by reflection and set to 40000.
        Field seq = FileCommandProc.class.getDeclaredField("cmdIndexSeq");
        seq.setAccessible(true);
        ((AtomicInteger) seq.get(null)).set(40000);

        // 40000 is above 32767: read as a signed 16-bit value it would be 40000 - 65536 = -25536,
        // so the reply only matches if the index round-trips as unsigned.
        CommandHeader reply = FileCommandProc.sendFileName(IP, 77, "00000000000000000000000000000000", 6000L, null).waitResponse(6000L);

        assertNotNull(reply);
        assertEquals(40000, reply.cmdIndex);
        // File 77 is in no list the receiver accepted.
        assertEquals(100, reply.result);
    }

    @Test
    public void statusReportsAreAcknowledgedWithTheirResult() throws Exception {
        // Receiver reports file 9 failed (3): the phone answers 303 with result 1.
        FileTransferManager.getInstance().dispatchCommand(302, statusReport(3), IP);
        assertTrue(rx.await(303, 5000));
        assertEquals(1, rx.lastResult(303));

        // A state out of range is answered 105.
        FileTransferManager.getInstance().dispatchCommand(302, statusReport(200), IP);
        // waitFor, because this acknowledgement reaches the receiver after the earlier result is
        // already recorded.
        waitFor(() -> rx.lastResult(303) == 105);
    }

    @Test
    public void receivedFileIsCheckedAgainstTheSendersMd5() throws Exception {
        File dir = tmp.newFolder("in");
        final int[] code = {0};
        // The listener maps completion to 1 and an error to its code, so code[0] shows which way
        // the last file ended.
        FileTransferManager.getInstance().getReceiver().setListener(new TransferListener() {
            public void onFileList(FileListParser fileList) {
            }

            public void onProgress(FileInfo fileInfo, int speed, int progress) {
            }

            public void onComplete(FileInfo fileInfo) {
                code[0] = 1;
            }

            public void onError(FileInfo fileInfo, int c) {
                code[0] = c;
            }
        });
        FileReceiver receiver = FileReceiver.getInstance();
        byte[] data = "hello".getBytes();

        // A hash that is not the data's: refused and deleted.
        receiver.addFiles("peer", java.util.Collections.singletonList(info(1, "x.txt", 5)), dir.getPath());
        // 1 means the start was accepted even with a hash that won't match; the mismatch is only
        // reported once all 5 bytes are written.
        assertEquals(1, receiver.startFile("peer", 1, "00000000000000000000000000000000"));
        receiver.writeChunk("peer", 1, data, 0, 5);
        // 106 is the mismatch error, and the written file is deleted.
        waitFor(() -> code[0] == 106);
        assertFalse(new File(dir, "x.txt").exists());

        // The data's own hash: kept.
        receiver.addFiles("peer", java.util.Collections.singletonList(info(2, "y.txt", 5)), dir.getPath());
        assertEquals(1, receiver.startFile("peer", 2, "5d41402abc4b2a76b9719d911017c592"));
        receiver.writeChunk("peer", 2, data, 0, 5);
        waitFor(() -> code[0] == 1);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "y.txt").toPath()));

        // More bytes than the list announced: refused with 105.
        receiver.addFiles("peer", java.util.Collections.singletonList(info(3, "z.txt", 3)), dir.getPath());
        receiver.startFile("peer", 3, "");
        // 5 bytes into a file announced as 3 is refused with 105 and nothing is left on disk.
        assertEquals(105, receiver.writeChunk("peer", 3, data, 0, 5));
        assertFalse(new File(dir, "z.txt").exists());
    }

    @Test
    public void fileIdsStayInSixteenBitsAndSkipZero() {
        boolean wrapped = false;
        int last = 0;
        // 70000 draws exceed 65535, so the counter must wrap at least once; wrapped is set when an
        // id falls below the one before it.
        for (int i = 0; i < 70000; i++) {
            int id = ConnectionManager.getInstance().nextId();
            // Every id is in 1..65535, so 0 is never handed out, even after the wrap.
            assertTrue(id >= 1 && id <= 65535);
            wrapped |= id < last;
            last = id;
        }
        assertTrue(wrapped);
    }

    /** A 302 for file 9 with this state, as the receiver sends it. */
    private static byte[] statusReport(int state) {
        // 16 bytes with the command code 302 at offsets 3 and 4, low byte first (0x2E, 0x01), the
        // state at 13 and file id 9 at 14.
        byte[] d = new byte[16];
        d[0] = (byte) 0xFF;
        d[3] = (byte) 302;
        d[4] = (byte) (302 >> 8);
        d[7] = 3;
        d[13] = (byte) state;
        d[14] = 9;
        return d;
    }

    private static FileInfo info(int id, String name, long length) {
        FileInfo f = new FileInfo();
        f.fileId = id;
        f.fileName = name;
        f.fileDataLength = length;
        f.ownerIp = IP;
        return f;
    }
}
