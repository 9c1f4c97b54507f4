package dalveza.portfolio.util;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Character encoding helpers: one Unicode form for names the server stores and compares, and a
 * UTF-8 decoder that refuses text that is not UTF-8.
 */
public class CharacterEncodingUtils {

	private CharacterEncodingUtils() {
	}

	/**
	 * @return the text in Unicode normalization form C (composed characters), so that names typed on
	 *         different systems compare equal; null for null
	 */
	public static String normalizeForPersistence(String s) {
		if (s == null) {
			return null;
		}
		return Normalizer.normalize(s, Normalizer.Form.NFC);
	}

	/**
	 * @return a new UTF-8 decoder that reports malformed or unmappable input (readers using it throw
	 *         MalformedInputException) instead of replacing it
	 */
	public static CharsetDecoder utf8Decoder() {
		return StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
	}
}
