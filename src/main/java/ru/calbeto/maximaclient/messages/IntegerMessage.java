/*
 * Code 67 message whose payload is the int, autoboxed to Integer.
 */
package ru.calbeto.maximaclient.messages;

public class IntegerMessage extends Message2 {

    public IntegerMessage(int value) {
        super(67, value);
    }

}
