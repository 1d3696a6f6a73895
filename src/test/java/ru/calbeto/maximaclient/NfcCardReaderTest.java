package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.tinkoff.core.nfc.connection.NfcEmvConnection;
import ru.tinkoff.core.nfc.model.CommandApdu;
import ru.tinkoff.core.nfc.model.CommandApdu.Command;
import ru.tinkoff.core.nfc.util.PdolUtils;

/**
 * Card reading by NFC through ru.tinkoff.core.nfc's public API: nothing in the app calls
 * it, and the tree has no class that turns card answers into a number and expiry, so the reading sequence (select,
 * get processing options with the PDOL data, read record) is driven here and the number and expiry are taken from
 * the record the card answers.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcCardReaderTest {

    static final String AID = "A0 00 00 00 03 10 10";
    static final String PDOL = "9F 66 04 9F 02 06 9F 37 04";

    /** A card on the IsoDep stand-in: recorded EMV answers to the exact commands, "6D 00" (no such command) else. */
    @Implements(IsoDep.class)
    public static class FakeCard extends ShadowIsoDep {
        static final Map<String, String> answers = new HashMap<>();
        static final List<String> commands = new ArrayList<>();

        @Implementation
        protected byte[] transceive(byte[] data) {
            commands.add(hex(data));
            String answer = answers.get(hex(data));
            return bytes(answer == null ? "6D 00" : answer);
        }
    }

    @Test
    @Config(shadows = FakeCard.class)
    public void readsCardNumberAndExpiryOverIsoDep() throws Exception {
        FakeCard.answers.put("00 A4 04 00 0E 32 50 41 59 2E 53 59 53 2E 44 44 46 30 31 00",
                "6F 1E 84 0E 32 50 41 59 2E 53 59 53 2E 44 44 46 30 31 A5 0C BF 0C 09 61 07 4F 05 A0 00 00 00 03 90 00");
        FakeCard.answers.put("00 A4 04 00 07 " + AID + " 00",
                "6F 19 84 07 " + AID + " A5 0E 50 00 9F 38 09 " + PDOL + " 90 00");
        FakeCard.answers.put("80 A8 00 00 10 83 0E B6 20 C0 00 00 00 00 00 00 01 E4 EC 9E 52 00",
                "80 06 00 80 08 01 01 00 90 00");
        FakeCard.answers.put("00 B2 01 0C 00",
                "70 10 5A 08 42 76 00 12 34 56 78 90 5F 24 03 27 12 31 90 00");

        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 0);
        NfcEmvConnection card = new NfcEmvConnection(tag);
        // a command as hex text, spaced or not, any case
        card.transceive("00a40400 0e 325041592e5359532e4444463031 00");
        byte[] fci = card.transceive(new CommandApdu(Command.SELECT, bytes(AID), 0).toBytes());
        byte[] pdolData = PdolUtils.parsePDoL(find(fci, "9F 38"));
        byte[] gpo = card.transceive(new CommandApdu(Command.GPO, concat(new byte[]{(byte) 0x83, (byte) pdolData.length}, pdolData), 0).toBytes());
        // AFL (format 1: after the 2-byte AIP): short file id, first record
        int sfi = (gpo[4] & 0xFF) >> 3;
        byte[] record = card.transceive(new CommandApdu(Command.READ_RECORD, gpo[5], (sfi << 3) | 4, 0).toBytes());

        assertEquals("42 76 00 12 34 56 78 90", hex(find(record, "5A")));
        assertEquals("27 12 31", hex(find(record, "5F 24")));
        assertEquals(4, FakeCard.commands.size());
    }

    @Test
    public void pdolDataFollowsTheDeclaredTagsAndLengths() {
        // the terminal's fixed values, each at its declared offset
        assertEquals("B6 20 C0 00 00 00 00 00 00 01 00 00 00 00 00 00 06 43 06 43 00 00 00 00 00 00 00 00 00 E4 EC 9E 52",
                hex(PdolUtils.parsePDoL(bytes("9F 66 04 9F 02 06 9F 03 06 9F 1A 02 5F 2A 02 95 05 9A 03 9C 01 9F 37 04"))));
        // an unknown tag keeps zeros; a shorter length cuts the value, a longer one pads it with zeros
        assertEquals("00 00 B6 20 06 43 00 00", hex(PdolUtils.parsePDoL(bytes("9F 35 02 9F 66 02 9F 1A 04"))));
        assertEquals("", hex(PdolUtils.parsePDoL(null)));
        assertEquals("", hex(PdolUtils.parsePDoL(new byte[0])));
        // a tag without its length byte is refused
        for (String broken : new String[]{"9F", "9F 66", "9F 66 04 95"}) {
            try {
                PdolUtils.parsePDoL(bytes(broken));
                fail(broken);
            } catch (RuntimeException expected) {
            }
        }
    }

    /** The value of the first TLV with the tag, looked for in constructed templates too; null if none. */
    static byte[] find(byte[] tlv, String tag) {
        byte[] key = bytes(tag);
        for (int i = 0; i < tlv.length - 2; ) {
            int t = (tlv[i] & 0x1F) == 0x1F ? 2 : 1;
            int length = tlv[i + t] & 0xFF;
            byte[] value = Arrays.copyOfRange(tlv, i + t + 1, Math.min(tlv.length, i + t + 1 + length));
            if (Arrays.equals(key, Arrays.copyOfRange(tlv, i, i + t))) return value;
            byte[] inner = (tlv[i] & 0x20) != 0 ? find(value, tag) : null;
            if (inner != null) return inner;
            i += t + 1 + length;
        }
        return null;
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    static byte[] bytes(String hex) {
        String h = hex.replace(" ", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }
}
