package com.torsavel.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ClientApplication.class, qualifiers = "w1600dp-h720dp-land-mdpi")
public class ClientApplicationTest {

    @Test
    public void mirrorSizeFollowsTheReceiverAndKeepsTheScreenRatio() {
        // The app's start has read the phone: 1600x720, long side first for the encoder.
        assertEquals(1600, AppConfig.recordWidth);
        assertEquals(720, AppConfig.recordHeight);
        assertEquals("1", PreferenceStore.getPreference("spkey_hd_switch", "0"));

        // A 1280x720 receiver that sets the size: 1600x720 is fitted to 1280 wide.
        AppConfig.receiverAppointMode = 1;
        AppConfig.receiverWidth = 1280;
        AppConfig.receiverHeight = 720;
        ClientApplication.getInstance().applyResolutionSet();
        assertEquals(1280, AppConfig.recordWidth);
        assertEquals(576, AppConfig.recordHeight);
        AppConfig.receiverAppointMode = 0;
        AppConfig.receiverWidth = 1920;
        AppConfig.receiverHeight = 1080;
    }
}
