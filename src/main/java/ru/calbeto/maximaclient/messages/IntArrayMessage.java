/*
 * Code 49 message with a count, a name array and an int array.
 */
package ru.calbeto.maximaclient.messages;

public class IntArrayMessage extends Message2 {

    public int     count;
    public String  [] names;
    public int     []codes;


    public IntArrayMessage(int count, String [] names, int [] codes) {
        super(49);
        // count is stored as given and is not checked against either array's length.
        this.count = count;
        this.names = names;
        this.codes = codes;
    }
}
