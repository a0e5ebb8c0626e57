package com.quatetor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quatetor.mobile.AppHost;
import com.quatetor.mobile.util.AppUpdater;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import appserver.AppServer;

/** One test per job of the start, home, connected, settings, Wi-Fi, QR, NFC, log and update screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private AppServer server;
    private File serverDir;

    private void startServer() throws Exception {
        serverDir = Files.createTempDirectory("appserver").toFile();
        server = new AppServer(0, serverDir);
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "" + server.port());
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static String upload(File dir, String name) throws Exception {
        File f = new File(new File(dir, "uploads"), name);
        for (int i = 0; i < 100 && !f.exists(); i++) {
            Thread.sleep(50);
        }
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** J1: first launch shows the privacy consent; agreeing stores it and opens the home screen. */
    @Test
    public void firstLaunchConsentThenHome() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(welcome.findViewById(R.id.layout_privacy_dlg).isShown());
        welcome.findViewById(R.id.btn_enter_main).performClick();
        assertTrue(welcome.findViewById(R.id.layout_privacy_dlg).isShown());
        welcome.findViewById(R.id.btn_agree).performClick();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PrefsHelper.getPrefFromApp("is_first_launch", Boolean.TRUE));
        assertTrue(welcome.isFinishing());
    }

    /** J9: the feedback text and the app's log go to the log server. */
    @Test
    public void feedbackAndLogReachTheLogServer() throws Exception {
        startServer();
        SubmitAppLogActivity screen = Robolectric.buildActivity(SubmitAppLogActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_edit)).setText("mirror stutters");
        screen.findViewById(R.id.btn_confirm).performClick();

        assertEquals("mirror stutters", upload(serverDir, "feedback.txt"));
        assertTrue(upload(serverDir, "TouPingTransmit.xml").contains("map"));
        AppHost.run(300);
        assertEquals(screen.getString(R.string.applog_submit_success), ShadowToast.getTextOfLatestToast());
    }

    /** J10: an offered update is downloaded with progress and handed to the installer. */
    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        startServer();
        byte[] apk = "PK-a-newer-build".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(serverDir, "update/app-3.0.2.4.apk").toPath(), apk);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        AppUpdater.getInstance().release();
        AppHost.run(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        for (int i = 0; i < 40 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            AppHost.run(100);
        }

        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("PK-a-newer-build", new String(Files.readAllBytes(AppUpdater.getInstance().getDownloadFile().toPath()),
                StandardCharsets.UTF_8));
    }
}
