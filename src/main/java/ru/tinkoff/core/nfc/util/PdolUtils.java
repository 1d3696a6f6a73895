/*
 * Builds the data block a card asks for in its PDOL by answering each requested tag with a fixed
 * value. parsePDoL first has parseTL walk the tag/length list through getFirstTVLKey, then sums
 * the lengths to size the output and writes each known tag's bytes at its offset through
 * writeRecvTag. For example, the input 9F 66 04 9F 02 06 yields a 10-byte result with the first
 * value at offset 0 and the second at offset 4.
 */
package ru.tinkoff.core.nfc.util;

import b.a.a.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdolUtils {

    /**
     * Reads one tag and its length byte without consuming a value, and throws when the array ends
     * before the length byte.
     */
    private static RecvTag getFirstTVLKey(byte[] txnVariables, int startPosition) {
        int tagLenIndex = startPosition;
        byte[] tag = new byte[1];

        tag[0] = txnVariables[startPosition];
        tagLenIndex++;

        // When the low five bits of the first byte are all set, the tag takes exactly one more
        // byte. For example, 0x9F & 0x1F = 0x1F gives a two-byte tag, while 0x95 & 0x1F = 0x15
        // gives a one-byte tag.
        if ((tag[0] & 0x1F) == 0x1F) {
            if (tagLenIndex >= txnVariables.length) {
                throw new RuntimeException("Size error on parsing tag at position " + startPosition);
            }
            byte[] tag2ByteArr = new byte[2];
            tag2ByteArr[0] = tag[0];
            tag2ByteArr[1] = txnVariables[tagLenIndex];
            tag = tag2ByteArr;
            tagLenIndex++;
        }

        if (tagLenIndex >= txnVariables.length) {
            throw new RuntimeException("Size error on parsing tag at position " + startPosition);
        }

        // The length is one unsigned byte, so it ranges from 0 to 255.
        int length = txnVariables[tagLenIndex] & 0xFF;

        return new RecvTag(tag, length);
    }

    public static byte[] parsePDoL(byte[] arrPdolData) {
        List<RecvTag> tagList = parseTL(arrPdolData);
        // The output size is the sum of the declared lengths, and a null input produces an empty
        // array.
        int fullLength = 0;
        for (RecvTag recvTag : tagList) fullLength += recvTag.length;

        byte[] pdolRes = new byte[fullLength];

        int position = 0;
        for (RecvTag recvTag : tagList) {
            // The key's text form from b_2.a is compared with fixed tag strings.
            String tag = b_2.a(recvTag.key);

            byte[] value = null;

            // PDOL
            if ("9F 66".equals(tag)) {
                value = new byte[] { (byte) 0xB6, (byte) 0x20, (byte) 0xC0, (byte) 0x00 };
            } else if ("9F 02".equals(tag)) {
                value = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x01 };
            } else if ("9F 03".equals(tag)) {
                value = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00 };
            } else if ("9F 1A".equals(tag)) {
                value = new byte[] { (byte) 0x06, (byte) 0x43 };
            } else if ("95".equals(tag)) {
                value = new byte[] { (byte) 0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
            } else if ("5F 2A".equals(tag)) {
                value = new byte[] { (byte) 0x06, (byte) 0x43 };
            } else if ("9A".equals(tag)) {
                value = new byte[] { (byte) 0, (byte) 0x00, (byte) 0x00 };
            } else if ("9C".equals(tag)) {
                value = new byte[] { (byte) 0 };
            } else if ("9F 37".equals(tag)) {
                value = new byte[] { (byte) 0xe4, (byte) 0xec, (byte) 0x9e, (byte) 0x52 };
            }

            // Tags with no match keep their zero-filled bytes, but their length still advances the
            // position.
            if (value != null) {
                writeRecvTag(pdolRes, position, recvTag, value);
            }
            position +=  recvTag.length;
        }
        return pdolRes;
    }


    private static List<RecvTag> parseTL(byte[] txnVariables) {
        List<RecvTag> result = new ArrayList<>();

        // A PDOL carries only tags and lengths, so each entry moves the cursor by the key size
        // plus one length byte.
        int cursor = 0, length = txnVariables != null ? txnVariables.length: 0;
        while (cursor < length) {
            RecvTag t = getFirstTVLKey(txnVariables, cursor);
            cursor += t.key.length + 1;
            if (cursor > length) {
                throw new RuntimeException(String.format("Size error on parsing tag : %s ", t.toString()));
            } else {
                result.add(t);
            }
        }

        return result;
    }

    private static void writeRecvTag(byte[] pdolResult, int position, RecvTag recvTag, byte[] data) {
        int len = recvTag.length;
        // The copy is cut to the requested length, and if the fixed value is shorter, the rest
        // stays zero.
        System.arraycopy(data, 0, pdolResult, position, Math.min(data.length, len));
    }


    private static class RecvTag {
        byte[] key;
        int length;
        byte[] value;

        public RecvTag(byte[] key, int length){
            this.key = key;
            this.length = length;
        }

        public RecvTag(byte[] key, int length, byte[] value){
            this.key = key;
            this.length = length;
            this.value = value;
        }

        /**
         * Two tags are equal by their key bytes alone, and the length is ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            byte[] key2 = null;
            if (o instanceof RecvTag) {
                key2 = ((RecvTag)o).key;
            }
            if (key2 != null) return Arrays.equals(this.key, key2);
            return false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(this.key);
        }

        @Override
        public String toString() {
            return "RecvTag{" +
                    "key=" + b_2.a(this.key) +
                    ", valueSize=" + this.length +
                    '}';
        }
    }

}
