/*
 * Carries one int under code 25, read back through getCode; the payload stays null.
 */
package ru.calbeto.maximaclient.messages;

public class CodeMessage extends Message2 {

    /**
     * The value lives in code3, so the inherited code field keeps 25.
     */
    int code3;

    public CodeMessage(int code) {
        super(25);
        this.code3 = code;
    }

    public int getCode() {
        return code3;
    }

}
