/*
 * Decodes a Base64 string, decrypts the resulting bytes with PKEUtils and returns the plaintext
 * read as UTF-8.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

public class DecryptString implements Invocable<String> {

	private String encryptedString;

  public DecryptString(String encryptedString) {
    this.encryptedString = encryptedString;
  }

  @Override
  public String invoke() throws DamEspException {
		// Decoding, decryption and UTF-8 conversion happen in that order on every invoke.
		return new String(PKEUtils.decrypt(Base64.decodeBase64(encryptedString)), Charset.forName("UTF-8"));
  }

}
