/*
 * Code 29 message carrying an index and an optional payload; the one-argument constructor leaves
 * the payload null.
 */
package ru.calbeto.maximaclient.messages;

public class IndexMessage extends Message2 {

    int index = 0;

    public IndexMessage(int index) {
        this(index, null);
    }

    public IndexMessage(int index, Object payload) {
        super(29, payload);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
