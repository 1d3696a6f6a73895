/*
 * Code 64 message holding a payment's amount, description, customer email and currency, each read
 * through its own getter.
 */
package ru.calbeto.maximaclient.messages;

public class PaymentDetailsMessage extends Message2 {

    double amount;
    String description;
    String customerEmail;
    String currency;

    /**
     * The arguments run amount, email, description, currency, which is not the field order;
     * swapping the two strings still compiles.
     */
    public PaymentDetailsMessage(double amount, String customerEmail, String description, String currency) {
        super(64);

        this.amount        = amount;
        this.customerEmail = customerEmail;
        this.description   = description;
        this.currency      = currency;
    }


    public double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getCurrency() {
        return currency;
    }

}
