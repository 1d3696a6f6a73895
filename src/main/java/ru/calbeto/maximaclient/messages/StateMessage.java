/*
 * Code 20 message with active and verified flags and a text; DetailedStateMessage adds details
 * under code 19.
 */
package ru.calbeto.maximaclient.messages;

public class StateMessage extends Message2 {

    public String  text;
    public boolean active;
    public boolean verified;

    public StateMessage(boolean active, boolean verified, String text) {
        super(20);
        this.active   = active;
        this.verified = verified;
        this.text     = text;
    }
}
