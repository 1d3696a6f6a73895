/*
 * Base of every message type: an int code that marks the kind, set by each subclass constructor,
 * plus an optional payload object.
 */
package ru.calbeto.maximaclient.messages;

public class Message2 {

    public int code;
    public Object payload;

    public Message2(int code) {
        this(code, null);
    }

    public Message2(int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }

    @Override
    public String toString() {
        // Prints only the payload, or NULL when it is absent; the code itself is never printed.
        if(payload == null)
            return "NULL";
        else
            return payload.toString();
    }
}
