package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The settings of the directory (LDAP) service the server takes users and groups from:
 * an Active Directory or Open Directory server, how to reach and bind to it, and how
 * often to synchronize with it.
 */
public class DirectoryServiceDescription {

	/** Minutes between two automatic synchronizations when none is set. */
	public static final Integer DEFAULT_UPDATE_INTERVAL = Integer.valueOf(60);

	private static final String SERVICE_TYPE_ACTIVE_DIRECTORY = "ActiveDirectory";
	private static final String SERVICE_TYPE_OPEN_DIRECTORY = "OpenDirectory";

	private String uuid;
	private String hostname;
	private String port;
	private String serviceType;
	private String loginDN;
	private String credential;
	private String defaultSearchBase;
	private String lastQuery;
	private boolean autoUpdate;
	private Integer updateInterval = DEFAULT_UPDATE_INTERVAL;
	private boolean deleteMissingUsersOnUpdate = true;
	private boolean cacheCredentials = true;
	private boolean useLdaps;

	public DirectoryServiceDescription() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * "ActiveDirectory" or "OpenDirectory".
	 */
	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getLoginDN() {
		return loginDN;
	}

	public void setLoginDN(String loginDN) {
		this.loginDN = loginDN;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getDefaultSearchBase() {
		return defaultSearchBase;
	}

	public void setDefaultSearchBase(String defaultSearchBase) {
		this.defaultSearchBase = defaultSearchBase;
	}

	public String getLastQuery() {
		return lastQuery;
	}

	public void setLastQuery(String lastQuery) {
		this.lastQuery = lastQuery;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	/**
	 * Minutes between two automatic synchronizations.
	 */
	public Integer getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(Integer updateInterval) {
		this.updateInterval = (null == updateInterval) ? DEFAULT_UPDATE_INTERVAL : updateInterval;
	}

	public boolean isDeleteMissingUsersOnUpdate() {
		return deleteMissingUsersOnUpdate;
	}

	public void setDeleteMissingUsersOnUpdate(boolean deleteMissingUsersOnUpdate) {
		this.deleteMissingUsersOnUpdate = deleteMissingUsersOnUpdate;
	}

	/**
	 * Whether the bind DN and password are stored with the service.
	 */
	public boolean isCacheCredentials() {
		return cacheCredentials;
	}

	public void setCacheCredentials(boolean cacheCredentials) {
		this.cacheCredentials = cacheCredentials;
	}

	public boolean getUseLdaps() {
		return useLdaps;
	}

	public void setUseLdaps(boolean useLdaps) {
		this.useLdaps = useLdaps;
	}

	/**
	 * True when the service is an Active Directory server.
	 */
	@JsonIgnore
	public boolean isServiceTypeActiveDirectory() {
		return SERVICE_TYPE_ACTIVE_DIRECTORY.equalsIgnoreCase(serviceType);
	}

	/**
	 * True when the service is an Open Directory (or other plain LDAP) server.
	 */
	@JsonIgnore
	public boolean isServiceTypeOpenDirectory() {
		return SERVICE_TYPE_OPEN_DIRECTORY.equalsIgnoreCase(serviceType);
	}

	/**
	 * The URL the server is reached at: ldap://host:port, or ldaps://host:port when
	 * the service uses LDAP over SSL. Without a port, the scheme's default port applies.
	 */
	@JsonIgnore
	public String getLdapURL() {
		StringBuilder url = new StringBuilder(useLdaps ? "ldaps://" : "ldap://");
		String host = (null == hostname) ? "" : hostname.trim();
		if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
			// an IPv6 address
			url.append('[').append(host).append(']');
		}
		else {
			url.append(host);
		}
		if (null != port && !port.trim().isEmpty()) {
			url.append(':').append(port.trim());
		}
		return url.toString();
	}

	/**
	 * Takes every setting of the given service except its bind DN and password.
	 */
	public void copyAllFieldsExceptCredentials(DirectoryServiceDescription other) {
		this.uuid = other.getUuid();
		this.hostname = other.getHostname();
		this.port = other.getPort();
		this.serviceType = other.getServiceType();
		this.defaultSearchBase = other.getDefaultSearchBase();
		this.lastQuery = other.getLastQuery();
		this.autoUpdate = other.isAutoUpdate();
		setUpdateInterval(other.getUpdateInterval());
		this.deleteMissingUsersOnUpdate = other.isDeleteMissingUsersOnUpdate();
		this.cacheCredentials = other.isCacheCredentials();
		this.useLdaps = other.getUseLdaps();
	}

	/**
	 * Checks a service description before it is stored: a host name, a port number
	 * (1-65535), a known service type and, with automatic updates, a positive interval.
	 */
	public static void validateForCreateOrUpdate(DirectoryServiceDescription service) throws DamEspException {
		ValidationUtils.checkNullParameter(service, "service");
		ValidationUtils.checkNullOrEmptyParameter(service.getHostname(), "hostname");
		ValidationUtils.checkNullOrEmptyParameter(service.getPort(), "port");

		int portNumber;
		try {
			portNumber = Integer.parseInt(service.getPort().trim());
		}
		catch (NumberFormatException e) {
			throw new DamEspException(FaultCode.InvalidParameters,
					"invalid directory service port: " + service.getPort());
		}
		if (portNumber < 1 || portNumber > 65535) {
			throw new DamEspException(FaultCode.InvalidParameters,
					"invalid directory service port: " + service.getPort());
		}
		service.setPort(Integer.toString(portNumber));

		if (!service.isServiceTypeActiveDirectory() && !service.isServiceTypeOpenDirectory()) {
			throw new DamEspException(FaultCode.InvalidParameters,
					"directory service type must be " + SERVICE_TYPE_ACTIVE_DIRECTORY
					+ " or " + SERVICE_TYPE_OPEN_DIRECTORY + ".");
		}

		if (service.isAutoUpdate() && service.getUpdateInterval().intValue() < 1) {
			throw new DamEspException(FaultCode.InvalidParameters,
					"directory service update interval must be at least one minute.");
		}
	}
}
