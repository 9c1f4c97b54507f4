package dalveza.esp.exception;

/**
 * More licensed seats or items are in use than the licences allow.
 */
public class LicenseCountExceededException extends EspException {

	private static final long serialVersionUID = 1L;
}
