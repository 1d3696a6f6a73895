/*
 * Code 22 message with a name and start and end longs; nothing checks that start precedes end.
 */
package ru.calbeto.maximaclient.messages;

public class RangeMessage extends Message2 {

    public String name;
    public long   start;
    public long   end;

    public RangeMessage(String name, long start, long end) {
        super(22);
        this.name  = name;
        this.start = start;
        this.end   = end;
    }

}
