/*
 * Code 65 message carrying a PaymentResult, read through getResult.
 */
package ru.calbeto.maximaclient.messages;

public class PaymentResultMessage extends Message2 {

    PaymentResult result;

    public PaymentResultMessage(PaymentResult result) {
        super(65);

        this.result = result;
    }

    public PaymentResultMessage(PaymentResult result, Object payload) {
        // Chains to the one-argument form first, which sets a null payload, and then replaces it.
        this(result);

        this.payload = payload;
    }

    public PaymentResult getResult() {
        return result;
    }

}
