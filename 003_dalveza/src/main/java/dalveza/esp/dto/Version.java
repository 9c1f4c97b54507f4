package dalveza.esp.dto;

/**
 * The version of one component of the server, e.g. "Portfolio Server" or "Server API".
 */
public class Version {

	private String componentName;
	private String versionNumber;

	public Version() {
	}

	public Version(String componentName, String versionNumber) {
		this.componentName = componentName;
		this.versionNumber = versionNumber;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}
}
