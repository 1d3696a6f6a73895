package ru.tinkoff.core.nfc.connection;

import java.io.IOException;

/**
 * Обмен APDU с картой: команда байтами или hex-строкой ("00 A4 04 00 ..."), в ответ байты карты.
 */
public interface EmvConnection {

    byte[] transceive(byte[] data) throws IOException;

    byte[] transceive(String data) throws IOException;

}
