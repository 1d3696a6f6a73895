/*
 * Outcomes a payment can report, carried by PaymentResultMessage.
 */
package ru.calbeto.maximaclient.messages;

public enum PaymentResult{
    Unknown,
    Success,
    Failed,
    Cancelled,
    Success_IsPaymentYet
}
