/*
 * Code 19 message with two flags, a text and a details string; StateMessage has the same fields
 * except details and uses code 20.
 */
package ru.calbeto.maximaclient.messages;

public class DetailedStateMessage extends Message2 {

    public String  text;
    public String  details;
    public boolean active;
    public boolean verified;

    public DetailedStateMessage(boolean active, boolean verified, String text, String details) {
        super(19);
        this.active   = active;
        this.verified = verified;
        this.text     = text;
        this.details  = details;
    }
}
