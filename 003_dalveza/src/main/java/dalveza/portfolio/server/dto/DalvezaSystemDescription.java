package dalveza.portfolio.server.dto;

/**
 * A system registered with the customer's licensing account: its system id and the
 * licensing information the account holds for it.
 */
public class DalvezaSystemDescription {

	private String systemId;
	private LicensingInfo licensingInfo;

	public DalvezaSystemDescription() {
	}

	public DalvezaSystemDescription(String systemId, LicensingInfo licensingInfo) {
		this.systemId = systemId;
		this.licensingInfo = licensingInfo;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public LicensingInfo getLicensingInfo() {
		return licensingInfo;
	}

	public void setLicensingInfo(LicensingInfo licensingInfo) {
		this.licensingInfo = licensingInfo;
	}
}
