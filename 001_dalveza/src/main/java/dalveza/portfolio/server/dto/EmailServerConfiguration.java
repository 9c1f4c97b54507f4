package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import java.util.regex.Pattern;

/**
 * The SMTP server the server sends its notification e-mails (gallery changes, backups)
 * through, and whether e-mail notifications are enabled at all.
 */
public class EmailServerConfiguration {

	// one '@' with something on both sides and no white space
	private static final Pattern EMAIL_ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+");

	private boolean enabled;
	private String serverAddress;
	private int serverPort;
	private boolean useSMPTAuthentication;
	private String authUsername;
	private String authPassword;
	private boolean useSSLTLS;
	private String fromEmailAddress;

	public EmailServerConfiguration() {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * Whether the server signs in to the SMTP server with the user name and password.
	 */
	public boolean isUseSMPTAuthentication() {
		return useSMPTAuthentication;
	}

	public void setUseSMPTAuthentication(boolean useSMPTAuthentication) {
		this.useSMPTAuthentication = useSMPTAuthentication;
	}

	public String getAuthUsername() {
		return authUsername;
	}

	public void setAuthUsername(String authUsername) {
		this.authUsername = authUsername;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public boolean isUseSSLTLS() {
		return useSSLTLS;
	}

	public void setUseSSLTLS(boolean useSSLTLS) {
		this.useSSLTLS = useSSLTLS;
	}

	public String getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(String fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	/**
	 * Checks a configuration before it is stored or tried. An enabled configuration needs
	 * a server address, a port from 1 to 65535, a sender address and, with SMTP
	 * authentication, a user name. A disabled one is kept as it is, but a port or sender
	 * address it gives must still be valid. Surrounding blanks are trimmed from the
	 * server address, user name and sender address.
	 */
	public static void validate(EmailServerConfiguration config) throws DamEspException {
		ValidationUtils.checkNullParameter(config, "config");

		config.setServerAddress(trim(config.getServerAddress()));
		config.setAuthUsername(trim(config.getAuthUsername()));
		config.setFromEmailAddress(trim(config.getFromEmailAddress()));

		if (config.isEnabled()) {
			ValidationUtils.checkNullOrEmptyParameter(config.getServerAddress(), "serverAddress");
			ValidationUtils.checkNullOrEmptyParameter(config.getFromEmailAddress(), "fromEmailAddress");
			if (config.isUseSMPTAuthentication()) {
				ValidationUtils.checkNullOrEmptyParameter(config.getAuthUsername(), "authUsername");
			}
			if (0 == config.getServerPort()) {
				throw new DamEspException(FaultCode.InvalidParameters, "e-mail server port required.");
			}
		}

		if (config.getServerPort() < 0 || config.getServerPort() > 65535) {
			throw new DamEspException(FaultCode.InvalidParameters,
					"invalid e-mail server port: " + config.getServerPort());
		}

		String from = config.getFromEmailAddress();
		if (null != from && !from.isEmpty() && !EMAIL_ADDRESS.matcher(from).matches()) {
			throw new DamEspException(FaultCode.InvalidParameters, "invalid sender e-mail address: " + from);
		}
	}

	private static String trim(String s) {
		return (null == s) ? null : s.trim();
	}
}
