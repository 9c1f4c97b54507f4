package dalveza.portfolio.server.dto;

/**
 * The parts of an RSA key as text: the modulus in base 16 and the exponent in base 10.
 */
public class KeySpecification {

	private String modulusBase16;
	private String exponent;

	public KeySpecification() {
	}

	public KeySpecification(String modulusBase16, String exponent) {
		this.modulusBase16 = modulusBase16;
		this.exponent = exponent;
	}

	public String getModulusBase16() {
		return modulusBase16;
	}

	public void setModulusBase16(String modulusBase16) {
		this.modulusBase16 = modulusBase16;
	}

	public String getExponent() {
		return exponent;
	}

	public void setExponent(String exponent) {
		this.exponent = exponent;
	}
}
