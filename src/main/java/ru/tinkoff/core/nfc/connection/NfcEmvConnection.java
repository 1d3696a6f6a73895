/*
 * Sends APDU bytes to a card over Android IsoDep and logs each request and reply at debug level
 * through b_2.a.
 */
package ru.tinkoff.core.nfc.connection;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import b.a.a.b_2;

import java.io.IOException;

import ru.tinkoff.core.log.Logger;

public class NfcEmvConnection extends AbstractEmvConnection {

    private static final String TAG = "NfcEmvConnection";
    private final IsoDep isoDep;

    public NfcEmvConnection(Tag tag) throws IOException {
        this.isoDep = IsoDep.get(tag);
        // Connects in the constructor, so transceive can be called at once; a connection failure
        // surfaces here as IOException.
        isoDep.connect();
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException {
        Logger.d(TAG, "Request: " + b_2.a(data));
        byte[] response = isoDep.transceive(data);
        Logger.d(TAG, "Response: " + b_2.a(response));
        return response;
    }

}
