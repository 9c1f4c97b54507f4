/*
 * Checks that License and LicenseManager refuse every serial number this test can build itself:
 * null, blank, truncated, one with a signature-length tail of letters, and well-formed serials
 * signed with a key pair made on the spot. The manager test also requires that a refused serial
 * leaves no licence and writes no licence file.
 */
package dalveza.esp.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalveza.esp.exception.SerialNumberException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertRefused(String serial)
	{
		try
		{
			new License(serial);
			// fail throws AssertionError, which the SerialNumberException catch does not take, so
			// an accepted serial fails the test.
			fail("serial accepted: " + serial);
		}
		catch (SerialNumberException e)
		{
			// refused, as it must be
		}
	}

	/** A serial of the right form, signed with a key made here: one we could write, so it must fail. */
	private static String selfSignedSerial(String body) throws Exception
	{
		// A fresh Ed25519 pair on each call; the signature covers the US-ASCII bytes of the body
		// and follows a hyphen in unpadded URL-safe Base64.
		KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		Signature signer = Signature.getInstance("Ed25519");
		signer.initSign(keys.getPrivate());
		signer.update(body.getBytes(StandardCharsets.US_ASCII));
		return body + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
	}

	@Test
	public void serialsWeCanWriteAreRefused() throws Exception
	{
		assertRefused(null);
		assertRefused("   ");
		assertRefused("PS030");
		// A 64-byte Ed25519 signature is 86 characters in unpadded Base64, so this tail has the
		// right length but signs nothing.
		assertRefused("PS030-000001-10-000-" + "A".repeat(86));
		assertRefused(selfSignedSerial("PS030-000001-10-000"));
		assertRefused(selfSignedSerial("PD030-000002-1-030"));
		// not even a perfectly formed serial with a signature of the wrong length
		assertRefused("PS030-000001-10-000-" + "A".repeat(85));
	}

	@Test
	public void licenseManagerRefusesTheSerialAndStaysUnlicensed() throws Exception
	{
		// The licence file is not created beforehand, so exists() afterwards shows whether the
		// refused serial was written.
		File ball = new File(tmp.getRoot(), "licenses");
		LicenseManager manager = new LicenseManager() {};
		manager.setLicenseBallFile(ball);
		manager.setDemoCookieDirectory(tmp.getRoot().getPath());

		try
		{
			manager.addSerialNumber(selfSignedSerial("PS030-000001-10-000"));
			fail("licence manager took a serial we wrote");
		}
		catch (SerialNumberException e)
		{
			// refused
		}
		assertTrue(manager.getLicenses().isEmpty());
		assertFalse(manager.isLicensed(ProductId.PortfolioServer));
		assertFalse(ball.exists());
	}
}
