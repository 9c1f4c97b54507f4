package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.FaultCode;

import java.util.regex.Pattern;

/**
 * Checks of the parameters a caller was given. A check that fails throws a DamEspException with
 * FaultCode.InvalidParameters naming the parameter.
 */
public class ValidationUtils {

	private static final Pattern UUID_PATTERN =
			Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	private ValidationUtils() {
	}

	/**
	 * Rejects a null or empty string.
	 */
	public static void checkNullOrEmptyParameter(String value, String name) throws DamEspException {
		if (value == null || value.isEmpty()) {
			throw new DamEspException(FaultCode.InvalidParameters, "missing parameter: " + name);
		}
	}

	/**
	 * Rejects a null value of any type.
	 */
	public static void checkNullParameter(Object value, String name) throws DamEspException {
		if (value == null) {
			throw new DamEspException(FaultCode.InvalidParameters, "missing parameter: " + name);
		}
	}

	/**
	 * Rejects anything but a UUID in its canonical text form (8-4-4-4-12 hexadecimal digits), so the
	 * value is safe to use as a file or folder name.
	 */
	public static void checkUUIDParameter(String value) throws DamEspException {
		if (value == null || !UUID_PATTERN.matcher(value).matches()) {
			throw new DamEspException(FaultCode.InvalidParameters, "invalid UUID: " + value);
		}
	}

	/**
	 * @return the finite number the text stands for
	 */
	public static double checkDoubleParameter(String value, String name) throws DamEspException {
		if (value == null) {
			throw new DamEspException(FaultCode.InvalidParameters, "missing parameter: " + name);
		}
		double result;
		try {
			result = Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new DamEspException(FaultCode.InvalidParameters, "invalid number for " + name + ": " + value, e);
		}
		if (Double.isNaN(result) || Double.isInfinite(result)) {
			throw new DamEspException(FaultCode.InvalidParameters, "invalid number for " + name + ": " + value);
		}
		return result;
	}
}
