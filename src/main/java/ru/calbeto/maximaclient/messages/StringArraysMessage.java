/*
 * Code 48 message with a count, a title and two string arrays, names and extras.
 */
package ru.calbeto.maximaclient.messages;

public class StringArraysMessage extends Message2 {
    public int       count;
    public String [] names;
    public String [] extras;
    public String    title;

    /**
     * In the argument list title comes before extras, although the fields declare them the other
     * way.
     */
    public StringArraysMessage(int count, String[] names, String title, String [] extras) {
        super(48);
        this.names = names;
        this.extras = extras;
        this.count = count;
        this.title = title;
    }
}
