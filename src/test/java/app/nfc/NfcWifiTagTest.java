/*
 * Round-trips Wi-Fi details through NDEF: NfcTagHelper.createWifiMessage builds a message, tapTag
 * delivers it to EmptyActivity in an NDEF_DISCOVERED intent, and the tests read the AppState
 * fields it fills and the activity it starts. Each test expects EmptyActivity to hand over to
 * MainActivity and finish.
 */
package app.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.quatetor.mobile.activity.EmptyActivity;
import com.quatetor.mobile.activity.MainActivity;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Wi-Fi link NfcWriterActivity's helper puts on a tag, read back as EmptyActivity reads a
 * tapped tag.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcWifiTagTest {

    /**
     * AppState fields are static and keep their values across tests, so they are reset; the
     * first-launch flag is cleared before each tap.
     */
    @Before
    public void notFirstLaunch() {
        PrefsHelper.putPrefFromApp("is_first_launch", false);
        AppState.deviceIp = null;
        AppState.pendingWifiSsid = "";
        AppState.pendingWifiPassword = "";
    }

    private EmptyActivity tapTag(NdefMessage message) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        // Only create is run; the assertions show the tag is handled by then.
        return Robolectric.buildActivity(EmptyActivity.class, intent).create().get();
    }

    @Test
    public void writtenNetworkIsJoinedFromTheHomeScreen() {
        // The SSID and password hold &, =, ?, @ and spaces; they must come back unchanged.
        EmptyActivity activity = tapTag(NfcTagHelper.createWifiMessage("Box & Co=5G", "p@ss word&x?", "www.nfc-share.example/app/index.html"));

        assertEquals("Box & Co=5G", AppState.pendingWifiSsid);
        assertEquals("p@ss word&x?", AppState.pendingWifiPassword);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tagWithoutNetworkOnlyOpensTheHomeScreen() {
        // The writer blanks the network when "Wi-Fi info" is unchecked; a foreign tag holds text.
        for (NdefMessage message : new NdefMessage[]{
                NfcTagHelper.createWifiMessage("", "", "www.nfc-share.example/app/index.html"),
                new NdefMessage(NdefRecord.createTextRecord("en", "hello"))}) {
            // Both the blank network and the text-only tag leave the pending SSID empty, and still
            // open MainActivity.
            EmptyActivity activity = tapTag(message);

            assertEquals("", AppState.pendingWifiSsid);
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
