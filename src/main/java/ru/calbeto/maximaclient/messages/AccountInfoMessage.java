/*
 * Carries a CarInfo under message code 33 in its own field, leaving the inherited payload null.
 */
package ru.calbeto.maximaclient.messages;

import ru.calbeto.maximaclient.app.CarInfo;

public class AccountInfoMessage extends Message2 {

    public CarInfo account;

    public AccountInfoMessage(CarInfo account) {
        super(33);
        this.account = account;
    }
}
