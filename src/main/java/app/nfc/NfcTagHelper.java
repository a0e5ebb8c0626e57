package app.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.util.Log;

/**
 * Reads and writes the Wi-Fi details on an NFC tag. The tag holds one NDEF URI record,
 * https://<url>?s=<ssid>&p=<password>: a phone without the app opens the page, the app takes the
 * network from the query.
 */
public class NfcTagHelper {
    private static final String TAG = NfcTagHelper.class.getSimpleName();

    private Activity activity;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private NfcCallback callback;

    /**
     * Tags found while the activity is in front are delivered to target (single top).
     */
    public void init(Activity activity, Class<?> target, int pendingIntentFlag) {
        this.activity = activity;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        Intent intent = new Intent(activity, target).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.pendingIntent = PendingIntent.getActivity(activity, 0, intent, pendingIntentFlag);
    }

    public void setCallback(NfcCallback callback) {
        this.callback = callback;
    }

    public boolean hasNfcAdapter() {
        return nfcAdapter != null;
    }

    public boolean isNfcEnabled() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public void startForegroundDispatch() {
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    public void stopForegroundDispatch() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    public static NdefMessage createWifiMessage(String ssid, String password, String url) {
        Uri uri = Uri.parse("https://" + url).buildUpon()
                .appendQueryParameter("s", ssid).appendQueryParameter("p", password).build();
        return new NdefMessage(new NdefRecord[]{NdefRecord.createUri(uri)});
    }

    /**
     * Writes the Wi-Fi link to the tag in the intent, formatting it first when it is blank.
     * Returns 0 on success, -1 when the tag can't be written.
     */
    public int writeTag(Intent intent, String ssid, String password, String url) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return -1;
        }
        NdefMessage message = createWifiMessage(ssid, password, url);
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    if (!ndef.isWritable() || ndef.getMaxSize() < message.toByteArray().length) {
                        return -1;
                    }
                    ndef.writeNdefMessage(message);
                } finally {
                    ndef.close();
                }
                return 0;
            }
            NdefFormatable formatable = NdefFormatable.get(tag);
            if (formatable != null) {
                formatable.connect();
                try {
                    formatable.format(message);
                } finally {
                    formatable.close();
                }
                return 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "writeTag() failed: " + e);
        }
        return -1;
    }

    /**
     * Reads a tag intent and reports the network, or the error type, to the callback.
     */
    public void onNewIntent(Intent intent) {
        if (callback == null) {
            return;
        }
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) {
            callback.onError(1);
            return;
        }
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        if (records.length == 0) {
            callback.onError(2);
            return;
        }
        Uri uri = records[0].toUri();
        if (uri == null || uri.isOpaque()) {
            callback.onError(4);
            return;
        }
        String ssid = uri.getQueryParameter("s");
        if (ssid == null || ssid.isEmpty()) {
            callback.onError(5);
            return;
        }
        String password = uri.getQueryParameter("p");
        callback.onWifiInfo(ssid, password == null ? "" : password);
    }
}
