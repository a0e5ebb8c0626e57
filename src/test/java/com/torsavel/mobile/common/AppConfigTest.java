/*
 * Exercises AppConfig's static device table and its memory of recent receivers, under the real
 * ClientApplication. Devices enter through addDevice, expire through removeOldDevices by age
 * measured against each device's timeout, and are refreshed through updateResponseTime. Selecting
 * one with setCurrentSelectedIp stores the address in preferences and sets the mirror state from
 * the device's protocol value. The @Before hook clears the table, the selection and the stored
 * list so tests don't see each other's devices.
 */
package com.torsavel.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.torsavel.mobile.ui.ClientApplication.class)
public class AppConfigTest {

    /**
     * Fixes the four byte arguments and passes a fresh 8-byte array, so tests vary only the name,
     * address, reply time, timeout, protocol value and auth.
     */
    private static void add(String name, String ip, long responseTime, byte timeout, int protocolConfig, int auth) {
        AppConfig.addDevice(name, ip, responseTime, (byte) 0, (byte) 0, (byte) 1, (byte) 7, timeout,
                protocolConfig, new byte[8], auth);
    }

    @Before
    public void clear() {
        AppConfig.clearDevices();
        AppConfig.currentSelectedIp = null;
        // Earlier tests in the same run may have remembered receivers.
        PreferenceStore.setPreference("spkey_connected_ip_list", "");
    }

    @Test
    public void discoveredDevicesAreListedAndStaleOnesExpire() {
        long now = System.currentTimeMillis();
        add("Hall", "127.0.0.2", now, (byte) 30, 0, 0);
        // Two devices last replied 20 s ago: one with timeout 2, taken as 16, and one with timeout
        // 30.
        add("", "127.0.0.3", now - 20000, (byte) 2, 0, 0);
        add("Room", "127.0.0.4", now - 20000, (byte) 30, 0, 0);

        assertEquals(3, AppConfig.getAllDevices().size());
        // An empty name is stored as a null devname.
        assertNull(AppConfig.getDeviceInfo("127.0.0.3").devname);
        // A timeout of 4 s or less counts as 16 s.
        assertEquals(16, AppConfig.getDeviceInfo("127.0.0.3").androidDeviceConnectTimeOut);

        AppConfig.currentSelectedIp = "127.0.0.3";
        assertEquals(1, AppConfig.removeOldDevices());
        assertNull(AppConfig.getDeviceInfo("127.0.0.3"));
        assertNotNull(AppConfig.getDeviceInfo("127.0.0.4"));
        assertEquals(2, AppConfig.getAllDevices().size());

        // A reply refreshes a device; an unknown address is not added by it.
        AppConfig.updateResponseTime("127.0.0.4", now + 5000);
        AppConfig.updateResponseTime("127.0.0.9", now);
        assertEquals(now + 5000, AppConfig.getDeviceInfo("127.0.0.4").responseTime);
        assertNull(AppConfig.getDeviceInfo("127.0.0.9"));
    }

    @Test
    public void selectingADeviceRemembersItAndItsMirrorTransport() {
        add("Hall", "127.0.0.2", System.currentTimeMillis(), (byte) 30, 0, 0);
        // Room has protocol value 1 and auth 1, while Hall has 0 and 0.
        add("Room", "127.0.0.4", System.currentTimeMillis(), (byte) 30, 1, 1);

        AppConfig.setCurrentSelectedIp("127.0.0.2");
        assertEquals(0, AppConfig.getMirrorState());
        AppConfig.setCurrentSelectedIp("127.0.0.4");
        assertEquals(1, AppConfig.getMirrorState());
        assertEquals("127.0.0.4", PreferenceStore.getPreference("spkey_last_selected_ip", ""));
        // Each selected address is stored followed by an 'a', in the order it was chosen.
        assertEquals("127.0.0.2a127.0.0.4a", PreferenceStore.getPreference("spkey_connected_ip_list", ""));

        // Rediscovered devices carry their place in the recent list.
        add("Hall", "127.0.0.2", System.currentTimeMillis(), (byte) 30, 0, 0);
        // Hall is first in the stored list, so its sortFlag is 0.
        assertEquals(0, AppConfig.getDeviceInfo("127.0.0.2").sortFlag);

        // No auth needed on the first; an unknown device gives -1.
        AppConfig.currentSelectedIp = "127.0.0.2";
        assertEquals(0, AppConfig.checkMirrorAuth(1));
        AppConfig.currentSelectedIp = "127.0.0.8";
        assertEquals(-1, AppConfig.checkMirrorAuth(1));

        // The second asks the receiver first and keeps the action (4, video) for when it answers.
        ClientApplication.getInstance().udpService = new UdpService();
        AppConfig.currentSelectedIp = "127.0.0.4";
        // With auth 1 the check returns 1 and holds the requested action in pendingAction.
        assertEquals(1, AppConfig.checkMirrorAuth(4));
        assertEquals(4, AppConfig.pendingAction);
        ClientApplication.getInstance().udpService = null;
    }
}
