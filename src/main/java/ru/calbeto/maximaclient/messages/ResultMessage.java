/*
 * Code 17 message reporting success or failure with a text message and a timestamp, all stored as
 * given.
 */
package ru.calbeto.maximaclient.messages;

public class ResultMessage extends Message2 {

    public boolean success;
    public String  message;
    public long    timestamp = 0;

    public ResultMessage(long timestamp, boolean success, String message) {
        super(17);

        this.success   = success;
        this.message   = message;
        this.timestamp = timestamp;
    }

}
