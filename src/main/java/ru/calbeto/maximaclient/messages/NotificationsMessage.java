/*
 * Code 55 message carrying a vector of Contact notifications together with a text string, both
 * stored as given; the payload stays null.
 */
package ru.calbeto.maximaclient.messages;

import java.util.Vector;

import ru.calbeto.maximaclient.app.contacts.Contact;

public class NotificationsMessage extends Message2 {

    public Vector<Contact> notifications;
    public String          text;

    public NotificationsMessage(Vector<Contact> notifications, String text) {
        super(55);
        this.notifications = notifications;
        this.text          = text;
    }
}
