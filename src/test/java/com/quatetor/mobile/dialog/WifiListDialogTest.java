/*
 * Drives the NFC writer screen end to end under Robolectric. The test sets up a device that has
 * NFC, granted location permissions, an enabled GPS provider, Wi-Fi on and two scan results. It
 * then opens the network list, picks the second entry and types a password in the dialog that
 * follows. Finally it checks that both values land in the screen's name and password fields.
 */
package com.quatetor.mobile.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quatetor.mobile.activity.NfcWriterActivity;
import com.torsavel.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * On the NFC writer screen the network list fills the name and password to write.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiListDialogTest {

    /**
     * Builds a bare scan result with only its SSID set; every other field keeps its default.
     */
    private static ScanResult network(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    @Test
    public void pickedNetworkAndTypedPasswordFillTheWriter() {
        Application app = RuntimeEnvironment.getApplication();
        // NFC, location permissions, GPS and Wi-Fi are all set before the activity is built, so
        // whatever it checks while being created already sees them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // Scan order is Hall then Box-5G, so list position 1 below picks Box-5G.
        shadowOf(wifiManager).setScanResults(Arrays.asList(network("Hall"), network("Box-5G")));
        ActivityController<NfcWriterActivity> controller = Robolectric.buildActivity(NfcWriterActivity.class).setup();
        NfcWriterActivity activity = controller.get();

        activity.findViewById(R.id.btn_show_wifi_list).performClick();
        // The ListView is found by type rather than by id, by searching the whole view tree of the
        // newest dialog.
        ListView list = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Position 1 and id 1 select the second entry; the clicked view is passed as null.
        list.performItemClick(null, 1, 1);
        // Picking a network opens a second dialog, which is now the latest one and is where the
        // password is typed.
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.input_edit)).setText("s3cret");
        passwordDialog.findViewById(R.id.btn_confirm).performClick();

        assertEquals("Box-5G", ((EditText) activity.findViewById(R.id.edit_ssid)).getText().toString());
        assertEquals("s3cret", ((EditText) activity.findViewById(R.id.edit_pwd)).getText().toString());
        // Walks the activity through pause, stop and destroy once the checks have passed.
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first search that returns the first ListView it meets, or null if the tree holds none.
     * The loop re-checks instanceof ViewGroup on each round, so a leaf view ends it before any
     * cast.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
