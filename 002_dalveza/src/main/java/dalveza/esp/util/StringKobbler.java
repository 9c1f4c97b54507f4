package dalveza.esp.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible obfuscation of strings the server stores (serial numbers,
 * directory-service and account credentials). It keeps them from being read
 * at a glance; the keys are built into the code, so it is no protection
 * against someone who has the code.
 * <p>
 * Scheme (deterministic, so equal input gives equal output, which the demo
 * licence cookie relies on): a synthetic IV = first 16 bytes of
 * HMAC-SHA256(macKey, UTF-8 text); ciphertext = AES-128-CTR(encKey, IV, text);
 * result = Base64(IV + ciphertext). {@link #unkobble(String)} decrypts and
 * checks the IV against the text, so altered or foreign input is refused.
 */
public class StringKobbler {

	private static final int IV_LENGTH = 16;
	private static final String SEED = "dalveza.esp.util.StringKobbler/1";

	private static final SecretKeySpec ENC_KEY = new SecretKeySpec(deriveKey("enc"), "AES");
	private static final SecretKeySpec MAC_KEY = new SecretKeySpec(deriveKey("mac"), "HmacSHA256");

	public StringKobbler() {
	}

	/**
	 * @return the obfuscated form of the text, or null for null
	 */
	public String kobble(String text) throws GeneralSecurityException {
		if (text == null) {
			return null;
		}
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		byte[] iv = syntheticIv(plain);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain);

		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(result);
	}

	/**
	 * @return the text that {@link #kobble(String)} turned into the given form, or null for null
	 * @throws GeneralSecurityException if the form was not made by {@link #kobble(String)} or was altered
	 */
	public String unkobble(String kobbled) throws GeneralSecurityException {
		if (kobbled == null) {
			return null;
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(kobbled.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not a kobbled string", e);
		}
		if (data.length < IV_LENGTH) {
			throw new GeneralSecurityException("Not a kobbled string");
		}
		byte[] iv = Arrays.copyOfRange(data, 0, IV_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		if (!MessageDigest.isEqual(iv, syntheticIv(plain))) {
			throw new GeneralSecurityException("Kobbled string is damaged or was not made by this kobbler");
		}
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static byte[] syntheticIv(byte[] plain) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(MAC_KEY);
		return Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
	}

	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, ENC_KEY, new IvParameterSpec(iv));
		return cipher;
	}

	private static byte[] deriveKey(String purpose) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((SEED + "/" + purpose).getBytes(StandardCharsets.UTF_8));
			return Arrays.copyOf(digest, 16);
		} catch (GeneralSecurityException e) {
			// SHA-256 is required of every Java platform
			throw new IllegalStateException(e);
		}
	}
}
