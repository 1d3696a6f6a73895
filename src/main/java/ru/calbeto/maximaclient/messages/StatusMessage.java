/*
 * Code 28 message with an int, an enabled flag and a text; the int goes in code2, leaving the
 * inherited code at 28.
 */
package ru.calbeto.maximaclient.messages;

public class StatusMessage extends Message2 {

    int    code2;
    String text;
    boolean enabled;

    public StatusMessage(int code, boolean enabled, String text) {
        super(28);
        this.code2    = code;
        this.enabled = enabled;
        this.text    = text;
    }
}
