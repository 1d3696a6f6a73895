/*
 * Code 10 message that pairs a request id and a payload with an error flag and an error text.
 */
package ru.calbeto.maximaclient.messages;

public class ErrorMessage extends Message2 {

    public long    requestId;
    public boolean hasError;

    public String  errorMessage;

    /**
     * Short form: no error and an empty error text.
     */
    public ErrorMessage(long requestId, Object payload) {
        this(requestId, payload, false, "");
    }

    public ErrorMessage(long requestId, Object payload, boolean hasError, String errorMessage) {
        super(10, payload);

        this.requestId     = requestId;
        this.hasError     = hasError;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Adds Message2's toString at the end, which prints the payload or NULL.
        return String.format("idCommand: %d, hasError: %s, errorMessage: %s, super: %s", requestId, hasError, errorMessage, super.toString());
    }
}
