package com.quatetor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import appserver.AppServer;
import receiver.Receiver;

/**
 * The start command (README): the app under Robolectric beside the receiver stand-in. This is the
 * host's part only: it starts the stand-ins, points the app's UDP target and the JVM's HTTP proxy
 * at this machine, opens the launcher activity the manifest names, taps as a user would, and prints
 * what the launcher and home screens show.
 *
 * Run: mvn -q test -Dtest=Start [-Dreceiver="Living room"]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Receiver receiver = new Receiver("--name", System.getProperty("receiver", "Living room")).start();
        AppServer server = new AppServer(0, Files.createTempDirectory("appserver").toFile());
        proxyTo(server);
        AppConfig.pendingUdpTarget = "127.0.0.1";

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
        show("launcher", welcome);
        welcome.findViewById(R.id.btn_enter_main).performClick();
        show("launcher, after 'enter'", welcome);
        welcome.findViewById(R.id.btn_agree).performClick();

        Activity home = AppHost.next(welcome);
        AppHost.run(4000);
        show("home", home);
        receiver.stop();
        server.stop();
    }

    /** Sends the app's HTTP and HTTPS traffic to the stand-in server on this machine. */
    static void proxyTo(AppServer server) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "" + server.port());
        }
    }

    private static void show(String what, Activity screen) {
        System.out.println("== " + what + ": " + screen.getClass().getSimpleName());
        for (String text : AppHost.texts(screen.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
            System.out.println("   dialog: " + AppHost.texts(dialog.getWindow().getDecorView()));
        }
        shadowOf(screen.getMainLooper()).idle();
    }
}
