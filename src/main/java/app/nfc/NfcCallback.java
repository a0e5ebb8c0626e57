package app.nfc;

/**
 * Result of reading a tag with NfcTagHelper.onNewIntent.
 */
public interface NfcCallback {

    void onWifiInfo(String ssid, String password);

    /**
     * 1: no NDEF message on the tag, 2: the message holds no record, 4: the record is not a Wi-Fi
     * link, 5: the link carries no network name.
     */
    void onError(int type);
}
