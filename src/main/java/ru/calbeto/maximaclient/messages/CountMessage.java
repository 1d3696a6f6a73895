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
     * Code 30: reply to a geocode request; total carries the request id, payload the address.
     */
    public CountMessage(int count, long total, Object payload) {
        super(30, payload);
        this.count = count;
        this.total = total;
    }

}
