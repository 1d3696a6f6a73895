package ru.calbeto.maximaclient.messages;

public class CountMessage extends Message2 {

    int  count;
    long total;

    public int getCount() {
        return count;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Code 0; count and total stay 0 unless they are set elsewhere.
     */
    protected CountMessage() {
        super(0);

    }

}
