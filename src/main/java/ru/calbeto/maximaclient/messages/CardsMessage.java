/*
 * Wraps a Card array as the payload of a code 66 message.
 */
package ru.calbeto.maximaclient.messages;

import ru.tinkoff.acquiring.sdk.Card;

public class CardsMessage extends Message2 {

    public CardsMessage(Card[] cards) {
        super(66, cards);
    }

}
