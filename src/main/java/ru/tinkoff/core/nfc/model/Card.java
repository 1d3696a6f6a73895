/*
 * Serializable value object for a card number and expiration date. Both are plain strings with no
 * parsing or validation, and both are null until set.
 */
package ru.tinkoff.core.nfc.model;

import java.io.Serializable;

public class Card implements Serializable {

    private String number;
    private String expirationDate;

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getNumber() {
        return number;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setNumber(String number) {
        this.number = number;
    }

}
