/*
 * Static shortcut that hands a message to dispatchMessage on the MaximaServiceWrapper singleton.
 */
package ru.calbeto.maximaclient.messages;

import ru.calbeto.maximaclient.service.MaximaServiceWrapper;

public final class MessageSender {

    public final static void send(Message2 message) {
        MaximaServiceWrapper.getInstance().dispatchMessage(message);
    }
}
