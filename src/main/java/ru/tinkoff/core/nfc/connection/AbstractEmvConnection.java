/*
 * Adds a hex-string overload of transceive that turns text such as "00 A4 04 00" into bytes and
 * passes them to the byte-array transceive.
 */
package ru.tinkoff.core.nfc.connection;

import java.io.IOException;

public abstract class AbstractEmvConnection implements EmvConnection {

    @Override
    public byte[] transceive(String data) throws IOException {

        if (data.contains(" ")) {
            data = data.replaceAll(" ", "");
        }

        // Two hex digits make each byte, and a trailing odd digit is dropped.
        byte[] request = new byte[data.length() / 2];
        for (int i = 0; i < request.length; i++) {
            int index = i * 2;
            // Non-hex characters make parseInt throw NumberFormatException.
            int v = Integer.parseInt(data.substring(index, index + 2), 16);
            request[i] = (byte) v;
        }

        return transceive(request);
    }

}
