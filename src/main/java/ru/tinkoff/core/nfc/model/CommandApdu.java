/*
 * Builds command APDUs. A Command supplies the class and instruction bytes, and the constructors
 * add either P1/P2 or body data, plus the response length. toBytes lays these out as CLA INS P1 P2
 * [Lc data] Le.
 */
package ru.tinkoff.core.nfc.model;

public class CommandApdu {

    private final int commandClass;
    private final int instruction;
    private final int param1;
    private final int param2;
    private final int responseLength;
    /**
     * Stays 0, and data stays null, under the P1/P2 constructor, so toBytes then writes no Lc or
     * body.
     */
    private int dataLength;
    private byte[] data;

    /**
     * Caller-supplied P1/P2 replace the command's defaults, and no body is sent.
     */
    public CommandApdu(Command command, int p1, int p2, int responseLength) {
        this.commandClass = command.getCommandClass();
        this.instruction = command.getInstruction();
        this.param1 = p1;
        this.param2 = p2;
        this.responseLength = responseLength;
    }

    /**
     * Uses the command's default P1/P2 and sends data as the body, with its length as Lc.
     */
    public CommandApdu(Command command, byte[] data, int responseLength) {
        this.commandClass = command.getCommandClass();
        this.instruction = command.getInstruction();
        this.param1 = command.getParam1();
        this.param2 = command.getParam2();
        this.dataLength = (byte) data.length;
        this.data = data;
        this.responseLength = responseLength;
    }

    public byte[] toBytes() {
        int capacity;
        if (data == null || data.length == 0) {
            capacity = 4; // Header bytes only
        } else {
            capacity = 5 + data.length; // Header bytes + Lc + Data
        }
        // Le is always the last byte: 5 bytes in all with no data, or 5 + data.length + 1 with
        // data, so 3 data bytes give 9 bytes with Le at index 8.
        capacity += 1;  //+ Le bytes
        byte[] result = new byte[capacity];
        result[0] = (byte) commandClass;
        result[1] = (byte) instruction;
        result[2] = (byte) param1;
        result[3] = (byte) param2;

        if (data != null && data.length != 0) {
            result[4] = (byte) dataLength;
            System.arraycopy(data, 0, result, 5, data.length);
        }

        capacity--;
        // The slot starts at 0, so += stores responseLength cut to a byte.
        result[capacity] += responseLength;

        return result;
    }

    /**
     * Команды EMV: класс, инструкция и P1/P2 по умолчанию.
     */
    public enum Command {
        SELECT(0x00, 0xA4, 0x04, 0x00),
        READ_RECORD(0x00, 0xB2, 0x00, 0x00),
        GPO(0x80, 0xA8, 0x00, 0x00),
        GET_DATA(0x80, 0xCA, 0x00, 0x00);

        private final int commandClass;
        private final int instruction;
        private final int param1;
        private final int param2;

        Command(int commandClass, int instruction, int param1, int param2) {
            this.commandClass = commandClass;
            this.instruction = instruction;
            this.param1 = param1;
            this.param2 = param2;
        }

        public int getCommandClass() {
            return commandClass;
        }

        public int getInstruction() {
            return instruction;
        }

        public int getParam1() {
            return param1;
        }

        public int getParam2() {
            return param2;
        }
    }

}
