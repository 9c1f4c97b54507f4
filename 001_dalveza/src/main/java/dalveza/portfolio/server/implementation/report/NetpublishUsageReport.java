/*
 * Turns NetPublish and download log events from ElasticSearch into a delimited usage report with
 * one row per asset. The base report is expected to call the overridden hooks for the file name,
 * the title, the column headers and the body. The shared isAllSitesReport flag decides whether a
 * leading site-name column exists, so the headers and every body row must agree on it. For a
 * single-site report, the body narrows the search by adding the site ID to the caller's criteria
 * map.
 */
package dalveza.portfolio.server.implementation.report;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.util.DateUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report of NetPublish activity.
 * 
 */
public class NetpublishUsageReport extends NetpublishReport {

    static private final Logger log = LoggerFactory
	    .getLogger(NetpublishUsageReport.class);

    /**
     * Extra search filters passed to getLogEvents; for a single site, writeReportBody adds site_id
     * to this map, so it must be non-null and mutable.
     */
    private Map<String, String> otherCriteria;

    public NetpublishUsageReport(String sessionId, String siteId,
	    String startingDate, String endingDate, String locale,
	    Map<String, String> otherCriteria, boolean includeHeader,
	    String format) {
	super(ReportType.netPublishUsage, sessionId, siteId, startingDate,
		endingDate, locale, includeHeader, format);
	this.otherCriteria = otherCriteria;
    }

    @Override
    protected String getFilename() {
	return getReportFilenameDateFragment()
		+ "_NetPublish_Usage_Report.tsv";
    }

    @Override
    protected void writeReportTitle() throws IOException {
	if (isAllSitesReport) {
	    writeReportLine(DamConstants.Strings.REPORT_TYPE_USAGE_TITLE_ALL_SITES
		    .forLocale(locale));
	} else {
	    // Fills the inherited siteName field from siteId before the title uses it.
	    setSiteNameForSiteId(siteId);
	    writeReportLine(DamConstants.Strings.REPORT_TYPE_USAGE_TITLE_BY_SITE
		    .forLocale(locale) + " " + siteName);
	}
    }

    @Override
    protected void writeColumnHeaders() throws IOException {

	String tmpLocale = getColumnHeaderLocale();

	String headers = "";
	// The site column appears only when all sites are listed, matching the body rows.
	if (isAllSitesReport) {
	    headers += DamConstants.Strings.SITE_NAME.forLocale(tmpLocale)
		    + DELIMITER;
	}
	headers += DamConstants.Strings.USER.forLocale(tmpLocale);
	headers += DELIMITER + DamConstants.Strings.DATE_TIME.forLocale(tmpLocale);
	headers += DELIMITER + DamConstants.Strings.ASSET.forLocale(tmpLocale);
	headers += DELIMITER + DamConstants.Strings.ASSET_ID.forLocale(tmpLocale);

	writeReportLine(headers);
    }

    @Override
    protected void writeReportBody() throws Exception {

	if (!isAllSitesReport) {
	    // The key is written into the caller's map itself, not a copy, and replaces any site_id
	    // already there.
	    otherCriteria.put("site_id", siteId);
	}

	// Get the log events.
	List<ObjectNode> events = ElasticSearchServer.getLogEvents(
		"netpublish,download", startingDate, endingDate, otherCriteria, null, true);

	// Site name map for by-site Download Log
	Map<String, String> siteIdToName = new HashMap<String, String>();
	// One formatter, built from the display locale's pattern, is reused for every event's
	// timestamp.
	SimpleDateFormat format = new SimpleDateFormat(
		DamConstants.Strings.DATE_TIME_FORMAT.forLocale(locale));
	// Process each log event into a report line.
	for (ObjectNode n : events) {
	    // Site Name for each listed Site ID.
	    String siteName = RestUtils.getSiteName(n, siteIdToName);

	    // Ignore if not a valid site
	    if (siteName == null)
		continue;

	    // Get the formatted timestamp
	    String timestamp = RestUtils.getTextValueForNodeKey(n, "timestamp");
	    // The stored timestamp text is parsed and then re-rendered in the locale's date-time
	    // pattern.
	    timestamp = format.format(DateUtils.stringToDate2(timestamp));

	    // Get the username
	    String username = RestUtils.getTextValueForNodeKey(n, "username");
	    // Events with no username are listed under the localized anonymous label.
	    if (username == null) {
		username = DamConstants.Strings.ANONYMOUS.forLocale(locale);
	    }

	    // Get the asset name and ID
	    ArrayNode assets = (ArrayNode) n.get("assets");
	    // With no assets, both values are empty strings, so the event still produces one row.
	    String firstFilename = assets != null && assets.size() > 0 ? assets
		    .get(0).get("filename").asText() : "";
	    String firstAssetId = assets != null && assets.size() > 0 ? assets
		    .get(0).get("asset_id").asText() : "";

	    // Write the first line, which is the site, user and first asset
	    String line = "";
	    if (isAllSitesReport) {
		line += siteName + DELIMITER;
	    }
	    line += username + DELIMITER + timestamp + DELIMITER + firstFilename
		    + DELIMITER + firstAssetId;
	    writeReportLine(line);

	    // Add subsequent lines if multiple assets
	    if (assets != null && assets.size() > 1) {
		// Each asset after the first gets its own row: with three assets, one full row is followed
		// by two asset-only rows.
		for (int ix = 1; ix < assets.size(); ix++) {
		    String filename = assets.get(ix).get("filename").asText();
		    String assetId = assets.get(ix).get("asset_id").asText();
		    // The empty cells cover the site, user and date columns (two without site), so the
		    // filename and ID line up under the Asset and Asset ID headers.
		    String skippedCols = isAllSitesReport ? DELIMITER + DELIMITER
			    + DELIMITER : DELIMITER + DELIMITER;
		    writeReportLine(skippedCols + filename + DELIMITER + assetId);
		}

	    }
	}

    }
}
