/*
 * Holds a licence's details as plain bean properties, each read and written through its own getter
 * and setter with no checks. The two flags use getIs and setIs names, so bean introspection sees
 * properties named isDemoMode and isExpiredLicense rather than demoMode and expiredLicense.
 */
package dalveza.esp.dto;

/**
 * A licence as the admin API reports it, built by
 * {@link dalveza.esp.license.License#toDto()}. Dates are ISO 8601 text
 * ({@link dalveza.esp.util.ISO8601}), the product id is the name of its
 * {@link dalveza.esp.license.ProductId} constant.
 */
public class License {

	private String serialNumber;
	private String dateAdded;
	private String dateExpires;
	private String feature;
	private String productId;
	/**
	 * Both flags are false on a new object until they are set.
	 */
	private boolean isDemoMode;
	private boolean isExpiredLicense;
	/**
	 * Count of seats; it stays 0 when never set.
	 */
	private int numSeats;
	private String platform;
	private String version;

	public License() {
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(String dateAdded) {
		this.dateAdded = dateAdded;
	}

	public String getDateExpires() {
		return dateExpires;
	}

	public void setDateExpires(String dateExpires) {
		this.dateExpires = dateExpires;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public boolean getIsDemoMode() {
		return isDemoMode;
	}

	public void setIsDemoMode(boolean isDemoMode) {
		this.isDemoMode = isDemoMode;
	}

	public boolean getIsExpiredLicense() {
		return isExpiredLicense;
	}

	public void setIsExpiredLicense(boolean isExpiredLicense) {
		this.isExpiredLicense = isExpiredLicense;
	}

	public int getNumSeats() {
		return numSeats;
	}

	public void setNumSeats(int numSeats) {
		this.numSeats = numSeats;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
