package dalveza.portfolio.server.implementation.report;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report of NetPublish activity.
 * 
 */
public abstract class NetpublishReport extends Report {

    static private final Logger log = LoggerFactory
	    .getLogger(NetpublishReport.class);

    /**
     * The Site to report on. If null or empty report on all Sites.
     */
    protected String siteId;

    /**
     * The Site name of a non-null Site ID.
     */
    protected String siteName;

    /**
     * If true run an all Site report. Otherwise run a by-Site report.
     */
    protected Boolean isAllSitesReport;

    public NetpublishReport(ReportType reportType, String sessionId,
	    String siteId, String startingDate, String endingDate,
	    String locale, boolean includeHeader, String format) {
	super(reportType, sessionId, startingDate, endingDate, locale,
		includeHeader, format);
	this.siteId = (null != siteId && !"".equals(siteId)) ? siteId : null;
	isAllSitesReport = (null == this.siteId);
    }

    protected void setSiteNameForSiteId(String siteId) throws DamEspException {
	NetPublishSite site = SiteManager.instance().getSiteById(siteId);
	if (site != null) {
	    siteName = site.getSiteName();
	}
	if (null == siteName) {
	    throw new DamEspException(FaultCode.ItemNotFound,
		    "site name for site id not found");
	}

    }

    @Override
    protected void checkPermissions() throws DamEspException {
	// This is an admin operation.
	ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

	ValidationUtils.checkNullOrEmptyParameter(locale, "locale");
	ValidationUtils.checkNullOrEmptyParameter(startingDate, "startingDate");
	ValidationUtils.checkNullOrEmptyParameter(endingDate, "endingDate");

	// Do not check for NetPublish server license in demo mode.
	try {
	    if (LicenseUtils.isInDemoMode()) {
		return;
	    }
	} catch (SerialNumberException e1) {
	    // Not in demo mode. Continue.
	}

	// Check for NetPublish server licenses.
	Set<String> productCodes = new HashSet<String>();
	LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
	try {
	    Collection<License> licenses = licenseManager.getLicenses();
	    for (License license : licenses) {
		productCodes.add(license.getProductId().productIdCode());
	    }
	} catch (Exception e) {
	    log.warn(e.getMessage(), e);
	}
	boolean isServerLicensed = productCodes
		.contains(ProductId.PortfolioServer.productIdCode());
	boolean isNPLicensed = productCodes
		.contains(ProductId.NetPublish.productIdCode());

	if (!isServerLicensed || !isNPLicensed) {
	    // Do not run report. Throw an exception.
	    StringBuilder errorMsg = new StringBuilder(
		    "Portfolio NetPublish reports require a ")
		    .append(ProductId.NetPublish.productIdCode())
		    .append(" serial number and a ")
		    .append(ProductId.PortfolioServer.productIdCode())
		    .append(" serial number.");
	    throw new DamEspException(FaultCode.NotSerialized,
		    errorMsg.toString());
	}

    }

    protected static LinkedHashMap<String, Integer> sortByDescendingValue(
	    Map<String, Integer> unsortedMap) {

	// list containing keys
	List<String> mapKeys = new ArrayList<String>(unsortedMap.keySet());

	// list containing values
	List<Integer> mapValues = new ArrayList<Integer>(unsortedMap.values());

	// sorting the values in the list
	// high to low
	Collections.sort(mapValues, Collections.reverseOrder());

	// creating LinkedHashMap to preserve the insertion order
	LinkedHashMap<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();

	for (Iterator<Integer> vi = mapValues.iterator(); vi.hasNext();) {
	    Integer value = vi.next();

	    for (Iterator<String> ki = mapKeys.iterator(); ki.hasNext();) {
		String key = ki.next();
		Integer value2 = unsortedMap.get(key);

		if (value.equals(value2)) {
		    // delete used key and value pair
		    unsortedMap.remove(key);

		    // key, value no longer needed
		    mapKeys.remove(key);

		    sortedMap.put(key, value);

		    break;
		}
	    }
	}

	return sortedMap;
    }
}
