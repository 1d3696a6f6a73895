/*
 * Code 53 message describing a named request with a priority, hint, size and tag, plus optional
 * success and failure callbacks.
 */
package ru.calbeto.maximaclient.messages;

public class RequestMessage extends Message2 {

    public String     name;
    public int        priority;
    public String     hint;
    public int        size;
    public Callback   onSuccess;
    public String     tag;
    public Callback   onFailure;

    /**
     * Single-method callback that takes no arguments and returns nothing.
     */
    public interface  Callback {
        public abstract void run();
    }

    public RequestMessage(String name, int priority, String hint, int size) {
        // The short form leaves both callbacks and the tag null, so any code that runs a callback
        // must check for null first.
        this (name, priority, hint, size, null, null, null);
    }

    public RequestMessage(String name, int priority, String hint, int size, Callback onSuccess, String tag, Callback onFailure) {
        super(53);
        this.name      = name;
        this.priority  = priority;
        this.hint      = hint;
        this.size      = size;
        this.onSuccess = onSuccess;
        this.tag       = tag;
        this.onFailure = onFailure;
    }


}
