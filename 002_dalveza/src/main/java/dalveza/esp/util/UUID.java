package dalveza.esp.util;

import java.util.regex.Pattern;

/**
 * A new random (version 4) UUID, written in the upper-case GUID form the
 * server stores ({@code 0F8FAD5B-D9CB-469F-A165-70867728950E}).
 */
public class UUID {

	private static final Pattern UUID_PATTERN =
			Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	private final java.util.UUID uuid;

	public UUID() {
		uuid = java.util.UUID.randomUUID();
	}

	/**
	 * @return true if the text is a UUID in the 8-4-4-4-12 hex form, in either case
	 */
	public static boolean isValidUUID(String text) {
		return text != null && UUID_PATTERN.matcher(text).matches();
	}

	@Override
	public String toString() {
		return uuid.toString().toUpperCase();
	}
}
