package b.a.a;

/**
 * Stand-in for the payment SDK's hex helper (obfuscated name as the card-reading code calls it):
 * bytes as upper-case hex pairs separated by spaces, e.g. {0x9F, 0x66} -> "9F 66".
 */
public class b_2 {

	public static String a(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() != 0)
				sb.append(' ');
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
