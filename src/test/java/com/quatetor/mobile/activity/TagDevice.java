package com.quatetor.mobile.activity;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * A writable NDEF tag as the platform's NFC service hands it to the app; it keeps what is written.
 * The NFC radio is device-only, so the tag service behind the Tag object is this stand-in.
 */
class TagDevice {
    NdefMessage written;

    Tag tag() {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "ndefWrite":
                            written = (NdefMessage) args[1];
                            return 0;
                        case "isNdef":
                        case "isPresent":
                        case "ndefIsWritable":
                        case "isTagUpToDate":
                            return true;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == int.class ? 0 : type == boolean.class ? false : null;
                    }
                });
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, service);
        // Robolectric's shadow makes connect() a no-op, so the tag is handed over already connected.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }
}
