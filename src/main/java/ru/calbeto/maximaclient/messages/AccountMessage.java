/*
 * Carries a CarInfo in its own field under code 41; the payload stays null.
 */
package ru.calbeto.maximaclient.messages;

import ru.calbeto.maximaclient.app.CarInfo;

public class AccountMessage extends Message2 {

    public CarInfo account;

    public AccountMessage(CarInfo account) {
        super(41);
        this.account = account;
    }
}
