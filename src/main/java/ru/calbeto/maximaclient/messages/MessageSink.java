/*
 * Abstract receiver for Message2 objects with an enabled flag that starts false; subclasses
 * implement dispatch.
 */
package ru.calbeto.maximaclient.messages;

public abstract class MessageSink {

    boolean enabled = false;

    public abstract void dispatch(Message2 message);

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
