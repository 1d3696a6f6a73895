/*
 * Code 40 message with a boolean flag and a text; the one-argument constructor uses an empty text.
 */
package ru.calbeto.maximaclient.messages;

public class FlagMessage extends Message2 {

    public boolean flag;
    public String text;

    public FlagMessage(boolean flag) {
        this(flag, "");
    }

    public FlagMessage(boolean flag, String text) {
        super(40);
        this.flag = flag;
        this.text = text;
    }
}
