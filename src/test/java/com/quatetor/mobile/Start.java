package com.quatetor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;

import appserver.AppServer;
import receiver.Receiver;

/**
 * The start command (README): the app under Robolectric beside the receiver stand-in. This is the
 * host's part only: it starts the stand-ins, points the app's UDP target and the JVM's HTTP proxy
 * at this machine, opens the launcher activity the manifest names, taps as a user would, and prints
 * what the launcher and home screens show, then taps the listed receiver and prints the connected
 * screen with its function tiles. The phone it emulates has a gyroscope, as the presenter tile needs.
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
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));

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
        ListView list = home.findViewById(R.id.device_listview);
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        if (rows.getCount() > 0) {
            rows.getView(0, null, list).findViewById(R.id.rl_root_item).performClick();
            for (int i = 0; i < 50 && shadowOf(home).peekNextStartedActivity() == null; i++) {
                AppHost.run(100);
            }
            Activity connected = AppHost.next(home);
            AppHost.run(500);
            show("connected", connected);
        }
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
