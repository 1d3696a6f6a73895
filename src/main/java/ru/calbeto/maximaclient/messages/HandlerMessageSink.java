/*
 * Passes each message on to an Android Handler.
 */
package ru.calbeto.maximaclient.messages;

import android.os.Handler;
import android.os.Message;

public class HandlerMessageSink extends MessageSink {


    Handler handler;

    public HandlerMessageSink(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void dispatch(Message2 msg) {
        // what is 0 for every message and the Message2 rides in obj, so the receiving handler must
        // read msg.obj to get it.
        Message message = handler.obtainMessage(0, msg);
        handler.sendMessage(message);
    }

    public Handler getHandler() {
        return handler;
    }
}
