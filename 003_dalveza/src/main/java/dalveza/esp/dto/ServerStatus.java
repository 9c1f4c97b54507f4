package dalveza.esp.dto;

import java.util.Arrays;

/**
 * The state of the server as the admin API reports it: run and access state,
 * component versions, current problems and a few server properties.
 */
public class ServerStatus {

	private String runState;
	private String accessState;
	private Version[] versions = new Version[0];
	private LocalizableMessage[] errorMessages;
	private Attribute[] properties;

	public ServerStatus() {
	}

	public ServerStatus(String runState, String accessState) {
		this.runState = runState;
		this.accessState = accessState;
	}

	public String getRunState() {
		return runState;
	}

	public void setRunState(String runState) {
		this.runState = runState;
	}

	public String getAccessState() {
		return accessState;
	}

	public void setAccessState(String accessState) {
		this.accessState = accessState;
	}

	public Version[] getVersions() {
		return versions;
	}

	public void setVersions(Version[] versions) {
		this.versions = (versions == null) ? new Version[0] : versions;
	}

	/**
	 * Appends the version of one more component.
	 */
	public void addVersion(Version version) {
		versions = Arrays.copyOf(versions, versions.length + 1);
		versions[versions.length - 1] = version;
	}

	public LocalizableMessage[] getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(LocalizableMessage[] errorMessages) {
		this.errorMessages = errorMessages;
	}

	public Attribute[] getProperties() {
		return properties;
	}

	public void setProperties(Attribute[] properties) {
		this.properties = properties;
	}
}
