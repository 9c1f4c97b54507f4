package dalveza.esp.license;

import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.SerialNumberException;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 *  Common interface for vendor-specific 
 *  implementations of LicenseManager 
 *
 */
public interface LicenseManagerIF {
	//
	// Constants
	//
	public static final String DIRECTORY_SERVICES_MODULE_IS_LICENSED = "module.directoryServices.isLicensed";
	public static final String EXTERNAL_DATABASE_MODULE_IS_LICENSED = "module.externalDatabase.isLicensed";

	//
	// Types
	//
	public enum SEAT_TYPE {
		MAIN_PRODUCT,
		CORE_CLIENT,
		ASSET_CAP,
		SMART_KEYWORDS,
		;
	}

	//
	// Operations
	//

	public void addSerialNumber (String serialNumber) throws SerialNumberException;

	public void deleteSerialNumber (String productName) throws SerialNumberException;

	public void setSerialNumbers (List<String> serials, List<String> contactSerials, Date tangoUpgradeExpirationDate) throws SerialNumberException;

	/**
	 *  Create and validate a license from the specified serial number
	 *
	 */
	public License createAndValidateLicense (String serialNumber) throws SerialNumberException;

	public Collection<License> getLicenses() throws SerialNumberException;

	public Collection<License> getExpiredLicenses() throws SerialNumberException ;

	/**
	 *  Determine the maintenance end date for the user's licenses
	 *
	 */
	public Date getMaintenanceEndDate() throws SerialNumberException;

	/**
	 *  Get the list of license info attributes describing this machine's license
	 *
	 */
	public Collection<Attribute> getLicenseInfoForServerInfo() throws SerialNumberException;

	public int getNumSeats (SEAT_TYPE seatType) throws SerialNumberException;
	public int getDaysRemaining (SEAT_TYPE seatType) throws SerialNumberException;

	public ProductId getProductIdForSeatType (SEAT_TYPE seatType);

	public boolean isMainProductLicensed() throws SerialNumberException;
	public boolean hasTimeBombed (SEAT_TYPE seatType) throws SerialNumberException;

	public boolean isDemoMode (SEAT_TYPE seatType) throws SerialNumberException;

	/**
	 *  Determines whether the specified product id corresponds to
	 *  a "main product" in the license manager's particular vertical.
	 *
	 */
	public boolean isMainProduct (ProductId pid);

	/**
	 *  Determines whether the specified product id corresponds to
	 *  a "lite product" in the license manager's particular vertical.
	 *
	 */
	public boolean isLiteProduct (ProductId pid);

	/**
	 *  Determines whether the specified product id corresponds to
	 *  a "Professional product" in the license manager's particular vertical.
	 *
	 */

	public boolean isProfessionalProduct (ProductId pid);

	/**
	 *  Determines whether the specified license's version is supported
	 *  by the current application version.
	 *
	 */
	public boolean isValidVersion (License license);


	/**
	 *  Determines whether the specified license may be added by the current user
	 *  at this time.
	 *
	 */
	public boolean isNewLicensePermitted (License license) throws SerialNumberException;

	/**
	 *  Indicates whether directory integration functionality is within the current user's license
	 *
	 */
	public boolean isDirectoryIntegrationModuleLicensed()
			throws SerialNumberException;

	/**
	 *  Indicates whether the specified product id is a known product id within the current portfolio license vertical
	 *
	 */
	public boolean isKnownProductId (ProductId pid) throws SerialNumberException;

	/**
	 *  Indicates whether the specified product id corresponds to a module that is currently licensed at the application level.
	 *  This method should only indicate "module" products, as opposed to the
	 *  main (i.e., standalone server) product.
	 *
	 */
	public boolean isLicensed (ProductId pid) throws SerialNumberException;

	public void setLicenseBallFile (File licenseBallFile);
	public void setDemoCookieDirectory (String path);
	public void deleteDemoCookieFiles ();

}
