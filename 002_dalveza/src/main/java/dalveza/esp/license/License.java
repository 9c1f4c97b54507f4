package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.util.ISO8601;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A licence, made from a serial number that this class verifies; a serial number
 * it cannot verify is refused with a {@link SerialNumberException}.
 * <p>
 * A serial number reads {@code CCVVV-NNNNNN-SEATS-DDD-SIGNATURE}:
 * <ul>
 * <li>{@code CC} the product's two-letter code ({@link ProductId#productIdCode()}),
 * {@code VVV} the licensed version (three digits, "030" for this release);</li>
 * <li>{@code NNNNNN} the licence number the issuer gave it;</li>
 * <li>{@code SEATS} the number of seats (1 to 5 digits, at least 1);</li>
 * <li>{@code DDD} the days a demo licence runs from the day it is added, 000 for a licence that does not expire;</li>
 * <li>{@code SIGNATURE} the issuer's Ed25519 signature of the text before it
 * (upper case, US-ASCII), in unpadded base64url (86 characters).</li>
 * </ul>
 * The signature is checked against {@link #VERIFICATION_KEY}. That key is a curve point
 * derived from a published hash (see {@link #deriveVerificationKey()}), so its private key is known to
 * no one and no serial number passes: the product runs unlicensed until the issuer's own public key
 * is built in here in its place. There is deliberately no setting that changes the key.
 */
public class License
{
	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	private static final Pattern SERIAL_BODY = Pattern.compile("([A-Z?]{2})(\\d{3})-(\\d{6})-(\\d{1,5})-(\\d{3})");
	private static final Pattern SIGNATURE_TEXT = Pattern.compile("[A-Za-z0-9_-]{86}");

	private static final String KEY_SEED = "dalveza.esp.license.License/verification-key/";
	private static final PublicKey VERIFICATION_KEY = deriveVerificationKey();

	private final String serialNumber;
	private final String normalizedSerialNumber;
	private final ProductId productId;
	private final String version;
	private final String licenseNumber;
	private final int numSeats;
	private final int demoDays;
	private final Date dateAdded;
	private Date dateExpires;
	private boolean isLiteProduct;
	private boolean isProfessionalProduct;

	/**
	 * A licence added now.
	 */
	public License(String serialNumber) throws SerialNumberException
	{
		this(serialNumber, new Date());
	}

	/**
	 * A licence added on the given date (when it is read back from the licence store).
	 */
	public License(String serialNumber, Date dateAdded) throws SerialNumberException
	{
		if (serialNumber == null || serialNumber.trim().isEmpty())
			throw new SerialNumberException("Serial number cannot be empty");

		this.serialNumber = serialNumber.trim();
		int sigStart = this.serialNumber.lastIndexOf('-');
		if (sigStart < 0)
			throw new SerialNumberException("Serial number is malformed");

		String body = this.serialNumber.substring(0, sigStart).toUpperCase();
		String signature = this.serialNumber.substring(sigStart + 1);
		Matcher m = SERIAL_BODY.matcher(body);
		if (!m.matches() || !SIGNATURE_TEXT.matcher(signature).matches())
			throw new SerialNumberException("Serial number is malformed");

		verifySignature(body, signature);

		this.normalizedSerialNumber = body + "-" + signature;
		this.productId = ProductId.validateIdCode(m.group(1));
		this.version = m.group(2);
		this.licenseNumber = m.group(3);
		this.numSeats = Integer.parseInt(m.group(4));
		this.demoDays = Integer.parseInt(m.group(5));
		if (numSeats < 1)
			throw new SerialNumberException("Serial number grants no seats");

		this.dateAdded = (dateAdded == null) ? new Date() : new Date(dateAdded.getTime());
		computeDateExpires();
	}

	private static void verifySignature(String body, String signature) throws SerialNumberException
	{
		boolean verified;
		try
		{
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(VERIFICATION_KEY);
			verifier.update(body.getBytes(StandardCharsets.US_ASCII));
			verified = verifier.verify(Base64.getUrlDecoder().decode(signature));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new SerialNumberException("Serial number cannot be verified", e);
		}
		if (!verified)
			throw new SerialNumberException("Serial number is not valid");
	}

	/**
	 * Sets the expiry date from the date added: a demo licence expires its demo days after it
	 * was added, any other licence never (null).
	 */
	public void computeDateExpires()
	{
		dateExpires = isDemoMode() ? new Date(dateAdded.getTime() + demoDays * MILLIS_PER_DAY) : null;
	}

	public void setLiteAndProFlags(boolean isLiteProduct, boolean isProfessionalProduct)
	{
		this.isLiteProduct = isLiteProduct;
		this.isProfessionalProduct = isProfessionalProduct;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public ProductId getProductId()
	{
		return productId;
	}

	/**
	 * @return the licensed version, three digits ("030")
	 */
	public String getVersion()
	{
		return version;
	}

	public String getLicenseNumber()
	{
		return licenseNumber;
	}

	public int getNumSeats()
	{
		return numSeats;
	}

	public boolean isDemoMode()
	{
		return demoDays > 0;
	}

	public Date getDateAdded()
	{
		return new Date(dateAdded.getTime());
	}

	/**
	 * @return when a demo licence expires, or null for a licence that does not
	 */
	public Date getDateExpires()
	{
		return (dateExpires == null) ? null : new Date(dateExpires.getTime());
	}

	/**
	 * @return the whole days a demo licence has left (0 once it has expired),
	 *         or Integer.MAX_VALUE for a licence that does not expire
	 */
	public int getDaysRemaining()
	{
		if (dateExpires == null)
			return Integer.MAX_VALUE;

		long left = dateExpires.getTime() - System.currentTimeMillis();
		if (left <= 0)
			return 0;
		return (int) Math.min(Integer.MAX_VALUE, (left + MILLIS_PER_DAY - 1) / MILLIS_PER_DAY);
	}

	public boolean isExpired()
	{
		return isDemoMode() && getDaysRemaining() < 1;
	}

	/**
	 * @return the product's name, with its edition when the licence manager marked it lite or professional
	 */
	public String getFeature()
	{
		String feature = productId.getDescription();
		if (isLiteProduct)
			feature += " (Lite)";
		else if (isProfessionalProduct)
			feature += " (Professional)";
		return feature;
	}

	/**
	 * @return true if the other licence is for the same product
	 */
	public boolean isSameProduct(License other)
	{
		return other != null && productId == other.productId;
	}

	public dalveza.esp.dto.License toDto()
	{
		dalveza.esp.dto.License dto = new dalveza.esp.dto.License();
		dto.setSerialNumber(serialNumber);
		dto.setDateAdded(ISO8601.dateToString(dateAdded));
		dto.setDateExpires((dateExpires == null) ? null : ISO8601.dateToString(dateExpires));
		dto.setFeature(getFeature());
		dto.setProductId(productId.name());
		dto.setIsDemoMode(isDemoMode());
		dto.setIsExpiredLicense(isExpired());
		dto.setNumSeats(numSeats);
		dto.setVersion(version);
		return dto;
	}

	/**
	 * Two licences are equal when they come from the same serial number (letter case aside).
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof License))
			return false;
		return normalizedSerialNumber.equals(((License) obj).normalizedSerialNumber);
	}

	@Override
	public int hashCode()
	{
		return normalizedSerialNumber.hashCode();
	}

	/**
	 * @return serial number, date added and feature, tab-separated as the command line lists them
	 */
	@Override
	public String toString()
	{
		return serialNumber + "\t\t" + ISO8601.dateToString(dateAdded) + "\t\t" + getFeature();
	}

	/**
	 * The Ed25519 point whose y coordinate is the first SHA-256 hash of
	 * {@value #KEY_SEED} + 0, 1, 2, ... (little-endian, top bit cleared) that lies on the curve,
	 * with even x. Nobody chose the point, so nobody holds its private key.
	 */
	static PublicKey deriveVerificationKey()
	{
		BigInteger p = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
		BigInteger d = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(p)).mod(p);
		try
		{
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			for (int i = 0; ; i++)
			{
				byte[] hash = sha256.digest((KEY_SEED + i).getBytes(StandardCharsets.US_ASCII));
				hash[31] &= 0x7f;
				byte[] bigEndian = new byte[hash.length];
				for (int k = 0; k < hash.length; k++)
					bigEndian[k] = hash[hash.length - 1 - k];
				BigInteger y = new BigInteger(1, bigEndian);
				if (y.compareTo(p) >= 0)
					continue;

				// x^2 = (y^2 - 1) / (d y^2 + 1); the point exists when that is a non-zero square mod p
				BigInteger y2 = y.multiply(y).mod(p);
				BigInteger x2 = y2.subtract(BigInteger.ONE)
						.multiply(d.multiply(y2).add(BigInteger.ONE).modInverse(p)).mod(p);
				if (x2.signum() != 0 && x2.modPow(p.shiftRight(1), p).equals(BigInteger.ONE))
				{
					return KeyFactory.getInstance("Ed25519").generatePublic(
							new EdECPublicKeySpec(NamedParameterSpec.ED25519, new EdECPoint(false, y)));
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			// SHA-256 and Ed25519 are part of every Java 15+ platform
			throw new IllegalStateException(e);
		}
	}
}
