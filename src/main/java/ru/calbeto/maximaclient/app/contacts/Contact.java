package ru.calbeto.maximaclient.app.contacts;

/**
 * Контакт из телефонной книги: имя и номер телефона.
 */
public class Contact {
    String name;
    String phone;

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
