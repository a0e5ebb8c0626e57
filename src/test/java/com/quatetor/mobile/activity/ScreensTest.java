/*
 * Runs one test for each job of the start, home, connected, settings, Wi-Fi, QR, NFC, feedback and
 * update screens. Each test gets a phone prepared by phone(): a main-looper clock pushed forward,
 * permissions and overlays granted, and Wi-Fi on. phone() also starts an AppServer in a temporary
 * folder and points Java's HTTP and HTTPS proxy at it, then resets the static connection state.
 * home() starts a Receiver and opens the home screen until discovery lists a receiver.
 * waitForNext() follows the screens the app opens. stop() closes every screen and then the
 * servers.
 */
package com.quatetor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;
import com.quatetor.mobile.AppHost;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.util.AppUpdater;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.utils.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import appserver.AppServer;
import receiver.Receiver;

/** One test per job of the start, home, connected, settings, Wi-Fi, QR, NFC, log and update screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A fresh server and folder are made by each test's phone().
     */
    private AppServer server;
    private File serverDir;
    /**
     * Only tests that call home() create a Receiver, so stop() checks it for null.
     */
    private Receiver receiver;
    /**
     * Static, so it counts the tests run in this JVM: the first test advances the clock 1 h, the
     * second 2 h more, and so on.
     */
    private static int runs;

    /** The phone as the tests use it: permissions granted, overlays allowed, Wi-Fi on. */
    @Before
    public void phone() throws Exception {
        // The app keeps its tap and connect throttles in static fields, so each test's phone has
        // been up an hour longer than the last one's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++runs));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        ShadowSettings.setCanDrawOverlays(true);
        wifi().setWifiEnabled(true);
        serverDir = Files.createTempDirectory("appserver").toFile();
        // Port 0 lets the server take a free port, read back through server.port().
        server = new AppServer(0, serverDir);
        for (String scheme : new String[]{"http", "https"}) {
            // The system proxy properties send Java URL connections for both schemes to the local
            // server. They are set before any screen can make a request.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "" + server.port());
        }
        // These statics survive between tests, so each is reset here.
        AppConfig.pendingUdpTarget = null;
        AppConfig.clearDevices();
        AppConfig.setCurrentSelectedIp("");
        AppState.pendingWifiSwitch = false;
        AppState.pendingWifiSsid = "";
    }

    @After
    public void stop() {
        // With the first launch flag set, closing the home screen leaves the process running.
        PrefsHelper.putPrefFromApp("is_first_launch", Boolean.TRUE);
        // Screens are closed before the servers they may still be talking to are stopped.
        AppHost.closeAll();
        server.stop();
        if (receiver != null) {
            receiver.stop();
        }
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The SSID is wrapped in double quotes, the form WifiInfo reports for a named network. Setting
     * it as connection info makes the phone appear joined to that network.
     */
    private static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /**
     * Waits up to 100 × 50 ms, about 5 s, for the file under uploads. If it never appears, the
     * read throws and the test fails there.
     */
    private static String upload(File dir, String name) throws Exception {
        File f = new File(new File(dir, "uploads"), name);
        for (int i = 0; i < 100 && !f.exists(); i++) {
            Thread.sleep(50);
        }
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The home screen beside a receiver stand-in, once discovery has listed it. */
    private MainActivity home(String... receiverArgs) throws Exception {
        receiver = new Receiver(receiverArgs).start();
        AppConfig.pendingUdpTarget = "127.0.0.1";
        // Stored as after consent, before the home screen opens.
        PrefsHelper.putPrefFromApp("is_first_launch", Boolean.FALSE);
        MainActivity main = AppHost.open(MainActivity.class, null).get();
        // Runs the app in 100 ms steps, at most 60 of them, until a receiver row appears. It
        // returns anyway, so callers see an empty list as a failure of their own.
        for (int i = 0; i < 60 && devices(main).getCount() == 0; i++) {
            AppHost.run(100);
        }
        return main;
    }

    /** The home screen's receiver rows, without the pull-to-refresh header. */
    private static Adapter devices(MainActivity main) {
        // The list view wraps its adapter because of the header, so unwrapping it makes position 0
        // the first receiver.
        return ((HeaderViewListAdapter) ((ListView) main.findViewById(R.id.device_listview)).getAdapter()).getWrappedAdapter();
    }

    /** Waits for the app to open a screen of this type; other screens it opens meanwhile are passed over. */
    private static <T extends Activity> T waitForNext(Activity from, Class<T> type) throws Exception {
        // Only the rounds that find no intent run the app for 100 ms, so the wait is at most about
        // 6 s. Intents for other screens are removed with getNextStartedActivity and not opened.
        for (int i = 0; i < 60; i++) {
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next == null) {
                AppHost.run(100);
            } else if (next.getComponent().getClassName().equals(type.getName())) {
                return AppHost.next(from);
            } else {
                shadowOf(from).getNextStartedActivity();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not opened");
    }

    /** First launch shows the privacy consent; agreeing stores it and opens the home screen. */
    @Test
    public void firstLaunchConsentThenHome() throws Exception {
        PrefsHelper.putPrefFromApp("is_first_launch", Boolean.TRUE);
        WelcomeActivity welcome = AppHost.open(WelcomeActivity.class, null).get();
        // The consent panel stays hidden until the enter button is tapped.
        assertFalse(welcome.findViewById(R.id.layout_privacy_dlg).isShown());
        welcome.findViewById(R.id.btn_enter_main).performClick();
        assertTrue(welcome.findViewById(R.id.layout_privacy_dlg).isShown());
        welcome.findViewById(R.id.btn_agree).performClick();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is TRUE, so reading false shows the flag was actually stored as false.
        assertFalse(PrefsHelper.getPrefFromApp("is_first_launch", Boolean.TRUE));
        assertTrue(welcome.isFinishing());
    }

    /**
     * Tapping the listed receiver opens the connected screen with a tile for each function the
     * receiver announces, each tile opens its screen, and disconnect returns.
     */
    @Test
    public void connectedScreenShowsReceiverAndItsFunctionsAndDisconnects() throws Exception {
        // Granting these permissions and adding a gyroscope lets each tile's screen be requested
        // without a prompt getting in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        MainActivity main = home("--name", "Living room");
        // Builds the first receiver's row and clicks its root view, as a tap on the list would.
        devices(main).getView(0, null, main.findViewById(R.id.device_listview)).findViewById(R.id.rl_root_item).performClick();
        ConnectedActivity connected = waitForNext(main, ConnectedActivity.class);

        assertEquals("Living room", ((TextView) connected.findViewById(R.id.connected_dev_name_text)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) connected.findViewById(R.id.connected_dev_ip_text)).getText().toString());
        // LinkedHashMap keeps insertion order, which is the expected tile order across the basic
        // grid and then the extra grid.
        Map<Integer, Class<?>> tiles = new LinkedHashMap<>();
        tiles.put(R.string.function_image, PhotosListActivity.class);
        tiles.put(R.string.function_media, VideoAudioBrowserActivity.class);
        tiles.put(R.string.function_document, DocListForAndroidRActivity.class);
        tiles.put(R.string.play_auth_mirrorcontrol, MirrorControlActivity.class);
        tiles.put(R.string.function_remote, RemoteControlActivity.class);
        tiles.put(R.string.function_speech, SpeechToolActivity.class);
        tiles.put(R.string.zk_wireless_snapshot, SnapshotPagerActivity.class);
        tiles.put(R.string.zk_wireless_speak, CameraActivity.class);
        tiles.put(R.string.function_file_transfer, FileTransferAndroidRActivity.class);
        List<String> shown = new ArrayList<>();
        List<String> opened = new ArrayList<>();
        for (int grid : new int[]{R.id.basic_function_gridView, R.id.extra_function_gridView}) {
            GridView view = connected.findViewById(grid);
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                View tile = view.getAdapter().getView(i, null, view);
                shown.add(((TextView) tile.findViewById(R.id.function_name)).getText().toString());
                // taps on the grid are taken at most once in 1.5 s, on a tile of the same kind once a second
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
                Thread.sleep(1000);
                tile.performClick();
                Intent next = shadowOf(connected).getNextStartedActivity();
                // A tile that opens nothing is recorded as null, so the list comparison below
                // shows which tile failed.
                opened.add(next == null || next.getComponent() == null ? null : next.getComponent().getClassName());
            }
        }
        List<String> expected = new ArrayList<>();
        List<String> screens = new ArrayList<>();
        for (Map.Entry<Integer, Class<?>> tile : tiles.entrySet()) {
            expected.add(connected.getString(tile.getKey()));
            screens.add(tile.getValue().getName());
        }
        assertEquals(expected, shown);
        assertEquals(screens, opened);

        // Runs the app 1.1 s before disconnecting.
        AppHost.run(1100);
        connected.findViewById(R.id.iv_disconnect).performClick();
        assertTrue(connected.isFinishing());
        // Disconnecting leaves the selected address empty.
        assertEquals("", AppConfig.currentSelectedIp);
    }

    /** After the capture grant, an ordinary refusal of the audio permission still starts mirroring. */
    @Test
    public void connectedScreenMirrorsWithoutSoundWhenAudioIsRefused() throws Exception {
        MainActivity main = home("--name", "Living room");
        devices(main).getView(0, null, main.findViewById(R.id.device_listview)).findViewById(R.id.rl_root_item).performClick();
        ConnectedActivity connected = waitForNext(main, ConnectedActivity.class);

        // mirroring starts at most once in 1.5 s from boot time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        connected.findViewById(R.id.mirror_layout).performClick();
        Intent capture = shadowOf(connected).getNextStartedActivityForResult().intent;
        shadowOf(connected).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // After the capture grant, the audio permission is requested with request code 1005.
        assertEquals(1005, shadowOf(connected).getLastRequestedPermission().requestCode);
        // refused without "don't ask again": the app may still explain and ask again
        shadowOf(connected.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // The denial is delivered directly to the screen's permission callback.
        connected.onRequestPermissionsResult(1005, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(receiver.await(120, 3000));
    }

    /** A scanned receiver QR code joins its Wi-Fi and connects the first receiver found there. */
    @Test
    public void qrCodeJoinsWifiThenConnects() throws Exception {
        MainActivity main = home("--name", "Meeting room");
        main.findViewById(R.id.btn_scanqr_connect).performClick();
        // Takes the scan screen's request for a result.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // Removes the next started intent so it is not read later as a screen the app opened.
        shadowOf(main).getNextStartedActivity();
        assertEquals(QrScanNewActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("scanResult", new HmsScan("{\"qc\":\"1\",\"s\":\"PTB-Room\",\"p\":\"12345678\"}")));
        WifiConfiguration added = wifi().getConfiguredNetworks().get(0);
        assertEquals("\"PTB-Room\"", added.SSID);
        assertEquals("\"12345678\"", added.preSharedKey);

        joinWifi("PTB-Room");
        // Lets 15 s of main-looper time pass after the phone joins the network.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitForNext(main, ConnectedActivity.class);
        assertTrue(receiver.await(102, 3000));
    }

    /** The Wi-Fi list joins a picked network with the typed password. */
    @Test
    public void wifiListJoinsPickedNetwork() throws Exception {
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        office.BSSID = "00:11:22:33:44:55";
        // A WPA2-PSK capability string marks the network as needing a password.
        office.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(wifi()).setScanResults(Collections.singletonList(office));
        WifiConnectActivity screen = AppHost.open(WifiConnectActivity.class, null).get();
        AppHost.run(800);
        ListView list = screen.findViewById(R.id.lv_wifis);
        // The row text without its " | " and off-status suffix must be just the network name in
        // brackets.
        assertEquals("[Office]", AppHost.texts(list).get(0).replace(" | " + screen.getString(R.string.connect_status_off), ""));

        list.getAdapter().getView(0, null, list).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_edit)).setText("office-pass-2024");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

        WifiConfiguration added = wifi().getConfiguredNetworks().get(0);
        assertEquals("\"Office\"", added.SSID);
        assertEquals("\"office-pass-2024\"", added.preSharedKey);
        // The network enabled last must be the one the screen just added.
        assertEquals(added.networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
    }

    /** Settings rename the phone, pick the mirror resolution and switch local marks off. */
    @Test
    public void settingsChangeNameResolutionAndMarks() throws Exception {
        SettingsActivity screen = AppHost.open(SettingsActivity.class, null).get();
        screen.findViewById(R.id.layoutMobileDevName).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_edit)).setText("Pad 7");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("Pad 7", ((TextView) screen.findViewById(R.id.tv_devname)).getText().toString());
        assertEquals("Pad 7", AppConfig.getMobileDeviceName());

        screen.findViewById(R.id.layoutResolution).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_high).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(screen.getString(R.string.resolution_high), ((TextView) screen.findViewById(R.id.tv_resolution)).getText().toString());

        // Reads the current mark setting, default 1, so the toggle can be checked from either
        // state: 1 becomes 0 and 0 becomes 1.
        int marks = PrefsHelper.getPrefFromApp("spkey_local_mark", 1);
        View markSwitch = screen.findViewById(R.id.switch_local_mark);
        // A press and a release 50 ms apart on the switch make one tap.
        markSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        markSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(1 - marks, (int) PrefsHelper.getPrefFromApp("spkey_local_mark", 1));
    }

    /** The NFC writer writes the receiver's Wi-Fi into the tag the phone is held to. */
    @Test
    public void nfcWriterWritesWifiToTag() throws Exception {
        // NFC is made present, declared as a system feature and enabled, so the writer screen
        // finds a usable adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ActivityController<NfcWriterActivity> controller = AppHost.open(NfcWriterActivity.class, null);
        NfcWriterActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.edit_ssid)).setText("PTB-Room");
        ((EditText) screen.findViewById(R.id.edit_pwd)).setText("12345678");
        screen.findViewById(R.id.btn_start_write).performClick();

        TagDevice device = new TagDevice();
        // Delivers a tag-discovered intent carrying the tag to the open screen, as the system does
        // when a tag is held to the phone.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, device.tag()));
        AppHost.run(100);

        // The first record is read as a URI, and the SSID and password must appear as its "s" and
        // "p" query parameters.
        Uri link = device.written.getRecords()[0].toUri();
        assertEquals("www.nfc-share.example", link.getHost());
        assertEquals("PTB-Room", link.getQueryParameter("s"));
        assertEquals("12345678", link.getQueryParameter("p"));
        assertEquals(screen.getString(R.string.nfc_write_success), ((TextView) screen.findViewById(R.id.text_msg)).getText().toString());
    }

    /**
     * Feedback sent twice; each time the app's log (with the feedback written into it as the app
     * goes) and its settings go to the log server, so the second upload carries the first text.
     */
    @Test
    public void feedbackAndLogReachTheLogServer() throws Exception {
        // The stored SSID is what the settings upload is later checked to contain.
        RuntimeEnvironment.getApplication().getSharedPreferences("TouPingTransmit", Context.MODE_PRIVATE).edit()
                .putString("nfc_ssid", "PTB-Room").commit();
        // The log is written where the first app of this JVM put it; on a phone that is this app's files dir.
        Method logger = Logger.class.getDeclaredMethod("instance");
        logger.setAccessible(true);
        Field logFile = Logger.class.getDeclaredField("logFile");
        logFile.setAccessible(true);
        // Points Logger's singleton at a log file in this app's files folder, then reopens its
        // writers so later lines go there.
        logFile.set(logger.invoke(null), new File(RuntimeEnvironment.getApplication().getFilesDir(), "transcreenmobile.log"));
        Method open = Logger.class.getDeclaredMethod("openWriters");
        open.setAccessible(true);
        open.invoke(logger.invoke(null));
        for (String text : new String[]{"mirror stutters", "and freezes"}) {
            // Deletes the previous settings upload, so upload() waits for the one sent by this
            // round.
            new File(serverDir, "uploads/TouPingTransmit.xml").delete();
            SubmitAppLogActivity screen = AppHost.open(SubmitAppLogActivity.class, null).get();
            ((EditText) screen.findViewById(R.id.input_edit)).setText(text);
            screen.findViewById(R.id.btn_confirm).performClick();
            assertTrue(upload(serverDir, "TouPingTransmit.xml").contains("PTB-Room"));
            // Runs the app 300 ms so the success toast is shown before it is checked.
            AppHost.run(300);
            assertEquals(screen.getString(R.string.applog_submit_success), ShadowToast.getTextOfLatestToast());
        }
        // Checked after the second round: the log uploaded then must already hold the first
        // feedback text.
        assertTrue(upload(serverDir, "transcreenmobile.log").contains("input_str=mirror stutters"));
    }

    /** An offered update is downloaded with progress and handed to the installer. */
    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        // The server offers this file as the update package.
        Files.write(new File(serverDir, "update/app-3.0.2.4.apk").toPath(), "PK-a-newer-build".getBytes(StandardCharsets.UTF_8));
        SettingsActivity screen = AppHost.open(SettingsActivity.class, null).get();

        AppUpdater.getInstance().release();
        AppHost.run(200);
        // Confirms the dialog that appears, which is expected to start the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Waits up to 40 × 100 ms for the installer to be started.
        for (int i = 0; i < 40 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            AppHost.run(100);
        }

        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent must carry the APK MIME type, and the downloaded file must match the
        // served bytes.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("PK-a-newer-build", new String(Files.readAllBytes(AppUpdater.getInstance().getDownloadFile().toPath()),
                StandardCharsets.UTF_8));
    }
}
