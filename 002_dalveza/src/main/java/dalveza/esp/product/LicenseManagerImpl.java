package dalveza.esp.product;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManager;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.util.ElasticSearch;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Component of ESP Manager: internal class for holding productId compliance,
 *  product integration, and response to timebomb events.
 *
 */
public class LicenseManagerImpl extends LicenseManager {
	//
	// C o n s t a n t s
	//
	private static final Logger log = LoggerFactory.getLogger(LicenseManagerImpl.class);

	//
	// S t a t i c   D a t a
	//
	private static LicenseManagerImpl inst_ = new LicenseManagerImpl();
	private static final String CURRENT_VERSION = "030";
	private static final int PORTFOLIO_STUDIO_USER_CONNECT_LIMIT = 3;

	private static Set<ProductId> knownProductIds = null;
	static {
		knownProductIds = new HashSet<ProductId>();
		knownProductIds.add (ProductId.PortfolioStudio);
		knownProductIds.add (ProductId.PortfolioServer);
		knownProductIds.add (ProductId.NetPublish);
		knownProductIds.add (ProductId.PortfolioMediaEngine);
		knownProductIds.add (ProductId.PortfolioUserConnection);
		knownProductIds.add (ProductId.PortfolioSingleSignOn);
		knownProductIds.add (ProductId.PortfolioNetPublishReporting);
		knownProductIds.add (ProductId.PortfolioAPI);
		knownProductIds.add (ProductId.PortfolioAssetCap);
		knownProductIds.add (ProductId.PortfolioDemo);
	}

	private static Map<ProductId, Set<ProductId>> compatibilityMap = null;
	static {
		compatibilityMap = new HashMap<ProductId, Set<ProductId>>();

		// The permitted addons available for Portfolio Studio
		Set<ProductId> psAddOns = new HashSet<ProductId>();
		psAddOns.add (ProductId.PortfolioUserConnection);
		compatibilityMap.put (ProductId.PortfolioStudio, psAddOns);

		// The permitted addons available for Portfolio Server
		Set<ProductId> ppAddOns = new HashSet<ProductId>();
		ppAddOns.clear();
		ppAddOns.add (ProductId.NetPublish);
		ppAddOns.add (ProductId.PortfolioMediaEngine);
		ppAddOns.add (ProductId.PortfolioUserConnection);
		ppAddOns.add (ProductId.PortfolioSingleSignOn);
		ppAddOns.add (ProductId.PortfolioNetPublishReporting);
		ppAddOns.add (ProductId.PortfolioAPI);
		ppAddOns.add (ProductId.PortfolioAssetCap);
		ppAddOns.add (ProductId.PortfolioDemo);
		compatibilityMap.put (ProductId.PortfolioServer, ppAddOns);

		// The (empty) addons available for Portfolio Demo
		Set<ProductId> pdAddOns = new HashSet<ProductId>();
		compatibilityMap.put (ProductId.PortfolioDemo, pdAddOns);
	}

	private static final int MAX_DEMO_DAYS_FOR_AAC_GENERATION = 90;


	/**
	 *  Constructor
	 *
	 */
	protected LicenseManagerImpl() {

	}


	public static LicenseManagerIF getInstance() {
		return (LicenseManagerIF)inst_;
	}

	public boolean isKnownProductId (ProductId pid) {
		return isKnownProductId_static (pid);
	}

	private static boolean isKnownProductId_static (ProductId pid) {
		return knownProductIds.contains (pid);
	}

	public boolean isValidVersion (License license) {
		return ("030".equals (license.getVersion()));
	}

	protected void addLicense (License newLicense) throws SerialNumberException {
		try {
			Set<License> licensesToRemove = new HashSet<License>();

			// throws SerialNumberExceptions if there is a problem
			checkAddLicense (newLicense, licenses, licensesToRemove);

			// Remove existing licenses that need to be removed
			for (License l : licensesToRemove) {
				licenses.remove (l);
			}

			super.addLicense (newLicense, true);
		}
		catch (SerialNumberException sne) {
			log.warn ("Error adding license", sne);
			throw sne;
		}
	}

	protected void checkAddLicense (License newLicense, Collection<License> existingLicenses, Set<License> licensesToRemove)
	throws SerialNumberException {

		// 1) Check main product prerequisites
		ProductId prodId = newLicense.getProductId();
		if (isKnownProductId_static (prodId)) {

			if (isMainProductStatic (prodId)) {
				checkMainProductPrerequisites (prodId);

				// Remove existing licenses that are not compatible add-ons
				// of the new main product.
				Set<ProductId> addOns = compatibilityMap.get (newLicense.getProductId());
				if (addOns != null) {
					for (License l : existingLicenses)
						if (!addOns.contains (l.getProductId()))
							licensesToRemove.add (l);
				}
			}
			else {
				// this is an add-on product
				License mainLicense = getMainProductLicense (existingLicenses);
				if (mainLicense == null) {
					throw new SerialNumberException ("Main product license must be entered first");
				}

				Set<ProductId> addOns = compatibilityMap.get (mainLicense.getProductId());
				if (null == addOns)
					throw new SerialNumberException ("Invalid main product license");
				if (!addOns.contains (newLicense.getProductId())) {
					throw new SerialNumberException ("This license is not supported by the main product license");
				}

				if (newLicense.getProductId().equals (ProductId.PortfolioUserConnection) && mainLicense.getProductId().equals (ProductId.PortfolioStudio)) {
					if (newLicense.getNumSeats() != 3)
						throw new SerialNumberException ("Portfolio Studio only allows a 3-user User Connect license");
				}

			}
		}
		else {
			throw new SerialNumberException ("Invalid product");
		}

		// 2) Check Portfolio Studio addon compatibility
		if (isLiteProductStatic (newLicense.getProductId())) {
			for (License l : existingLicenses) {
				if (ProductId.PortfolioUserConnection.equals (l.getProductId()))
					licensesToRemove.add (l);
			}
		}

	}

	/**
	 *  Determines whether the specified product id corresponds to
	 *  a "main product" in the license manager's particular vertical.
	 *  -- Portfolio Server, Portfolio Studio and Portfolio Demo
	 *
	 */
	public boolean isMainProduct (ProductId pid) {
		return isMainProductStatic (pid);
	}

	private static boolean isMainProductStatic (ProductId pid) {
		return (ProductId.PortfolioStudio.equals (pid) || ProductId.PortfolioServer.equals (pid) || ProductId.PortfolioDemo.equals (pid));
	}

	private static License getMainProductLicense (Collection<License> licenses) throws SerialNumberException {
		for (License l : licenses) {
			if (isMainProductStatic (l.getProductId())) {
				return l;
			}
		}

		return null;
	}

	public boolean isProfessionalProduct (ProductId pid) {
		return false;
	}


	/**
	 *  Determines whether the specified product id corresponds to
	 *  a "lite product" in the license manager's particular vertical.
	 *  -- Studio only
	 *
	 */
	public boolean isLiteProduct (ProductId pid) {
		return isLiteProductStatic (pid);
	}

	public static boolean isLiteProductStatic (ProductId pid) {
		return (ProductId.PortfolioStudio.equals (pid));
	}


	/**
	 *  Filter out unrecognized / invalid licenses
	 *
	 *  @see LicenseManager
	 */
	synchronized protected void retrieveLicenses() throws Exception {
		super.retrieveLicenses();

		// Remove old / invalid licenses
		Set<License> licensesToRemove = new HashSet<License>();
		for (License l : licenses) {
			if (!isValidVersion (l) || !isKnownProductId_static (l.getProductId())) {
				licensesToRemove.add (l);
			}
		}
		for (License l : licensesToRemove) {
			licenses.remove (l);
		}
	}

	public License createAndValidateLicense (String serialNumber) throws SerialNumberException {

		License newLicense = super.createAndValidateLicense (serialNumber);

		// Screen for unknown product IDs
		if (!isKnownProductId_static (newLicense.getProductId())) {
			throw new SerialNumberException ("Unknown product id: " + serialNumber);
		}

		return newLicense;
	}

	private int getTotalElapsedDemoDays (License license) throws SerialNumberException {
		int result = 0;	// default to result of 0 elapsed days (e.g. if license is not a demo license, assume that it isn't time bombed)

		if (license.isDemoMode()) {
			// set result to super-super-large number -- i.e., assume that this license is
			// timebombed if we can't find the demo cookie in the file system
			result = 1000000000;

			// now check for demo cookie, and adjust result if cookie is present
			File demoCookieFile = buildDemoCookieFile (license);
			if (demoCookieFile.exists()) {
				try {
					long creationTime = getDemoCookieCreationTime (demoCookieFile);
					long now = new Date().getTime();
					if (creationTime <= now) {
						// OK: creation time is in the past
						result = (int)((now - creationTime)/86400000L);
					}

					// else:  ignore warning, and don't set elapsed demo days -- this is harmless
					// since it just increases the runway of the license a small bit.
				}
				catch (Exception e) {
					throw new SerialNumberException (e);
				}
			}

		}

		return result;
	}

	public ProductId getProductIdForSeatType (LicenseManagerIF.SEAT_TYPE seatType) {
		ProductId result = null;

		if (LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT.equals (seatType)) {
			result = ProductId.PortfolioUserConnection;
		}
		else if (LicenseManagerIF.SEAT_TYPE.ASSET_CAP.equals (seatType)) {
			result = ProductId.PortfolioAssetCap;
		}
		return result;
	}

	private License getLicenseForProductId (ProductId pid) throws SerialNumberException {
		License result = null;

		for(License l : getLicenses()) {
			if (pid.equals (l.getProductId())) {
				result = l;
				break;
			}
		}

		return result;
	}

	private int getTotalElapsedDemoDays (LicenseManagerIF.SEAT_TYPE seatType) throws SerialNumberException {
		int result = 0;	// default to result of 0 elapsed days (e.g. if license is not a demo license, assume that it isn't time bombed)
		ProductId pid = getProductIdForSeatType (seatType);

		// Only seat types mapped to a product have a license to check
		if (pid != null) {
			License license = getLicenseForProductId (pid);
			if (license != null) {
				result = getTotalElapsedDemoDays (license);
			}
		}

		return result;
	}

	public boolean isVideoPreviewGenerationTimeBombed() throws SerialNumberException {
		return (getTotalElapsedDemoDays (LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT) >= MAX_DEMO_DAYS_FOR_AAC_GENERATION);
	}

	public boolean isVideoTranscodingTimeBombed() throws SerialNumberException {
		boolean result = false;
		License license = getLicenseForProductId (ProductId.PortfolioMediaEngine);

		if (license != null) {
			result = (getTotalElapsedDemoDays(license) >= MAX_DEMO_DAYS_FOR_AAC_GENERATION);
		}

		return (result);
	}

	private static void checkMainProductPrerequisites (ProductId newProdId) throws SerialNumberException {

		if (newProdId.equals (ProductId.PortfolioStudio)) {
			// CASE: Studio Light	- check to verify admin is deleting the catalogs prior to changing the license

			int catalogCount;
			try {
				catalogCount = ElasticSearch.countCatalogs();
			}
			catch (Exception e) {
				throw new SerialNumberException ("Unable to verify catalog cap", e);
			}

			if (catalogCount > LicenseUtils.CATALOG_CAP_FOR_STUDIO_LICENSE) {
				throw new SerialNumberException ("Cannot downgrade main product license while catalog count exceeds catalog cap");
			}
		}
	}


}
