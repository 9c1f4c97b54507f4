package dalveza.portfolio.server.implementation.report;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generate a report of keywords and asset counts.
 *
 */
public class ReportAssetCountsForKeywords extends Report {

    /**
     * Optional Catalog ID to provide keywords.  If null, return counts across all catalogs.
     */
    String catalogId;
    String catalogName; // Optional catalog name used for reporting
    /**
     * Maximum number of rows in the report.
     */
    int maxRows;

    /**
     * Construct report of keywords and asset counts in descending count order with
     * the most frequently used keywords at the top:
     * -sort by asset count<br>
     * -report keyword, asset count <br>
     * -rows of output sorted by asset count descending <br>
     * 
     * @param sessionId The session ID to validate user
     * @param catalogId Optional catalog ID to report on
     * @param maxRows The number of rows to return
     * @param locale The localization string
     */
    public ReportAssetCountsForKeywords(final String sessionId, String catalogId, String catalogName, 
    		final int maxRows, final String locale, final boolean includeHeader, String format) {
        super(ReportType.assetKeywords,sessionId,null, null, locale, includeHeader, format);

        this.sessionId = sessionId;
        this.catalogId = nullIfEmpty(catalogId);
        this.catalogName = catalogName;
        this.maxRows = maxRows;
        this.includeHeader = includeHeader;
    }

    @Override
    protected String getFilename() {
        String filename = getReportFilenameDateFragment();

        return filename + "_" + "Keywords" + "_Statistics_Report.tsv";
    }     

    @Override
    protected void checkPermissions() throws DamEspException {
        // This is an admin and catalog admin operation
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        if (maxRows < 0) {
            throw new DamEspException(FaultCode.InvalidParameters, "maxRows must be a non-negative integer.");
        }

    }

    /**
     * Writes report type title as a single line.
     * 
     * @throws IOException If an error occurs writing values out
     */
    @Override
    protected void writeReportTitle() throws IOException {
        String title = DamConstants.Strings.REPORT_TITLE_KEYWORD_STATS.forLocale(locale);
        writeReportLine(title);
    }
    
    @Override
    protected void writeHeaderInformation() throws IOException {
        writeReportTitle();
        writeReportLine(DamConstants.Strings.CATALOG.forLocale(locale) + ": " + catalogName);
        writeReportLine();
    }

    /**
     * Writes column headers.
     * 
     * @throws IOException If an error occurs writing values out
     */
    @Override
    protected void writeColumnHeaders() throws IOException {

        String tmpLocale = getColumnHeaderLocale();

        String columnHeaders = DamConstants.Strings.KEYWORDS.forLocale(tmpLocale);
        columnHeaders += DELIMITER;
        columnHeaders += DamConstants.Strings.COUNT.forLocale(tmpLocale);
        columnHeaders += DELIMITER;
        columnHeaders += DamConstants.Strings.SMART.forLocale(tmpLocale);
        writeReportLine(columnHeaders);
    }

    /**
     * Perform a query to get the keyword asset counts from ElasticSearch.
     *
     * @throws Exception
     */
    @Override
    protected void writeReportBody() throws Exception {

        JSONArray rows = ElasticSearchServer.getAssetCountsForField(catalogId, "Keywords", maxRows);
        for (int ix = 0; ix < rows.length(); ix ++) {
            JSONObject row = rows.getJSONObject(ix);
            String value = row.getString("value");
            // Some keywords have newlines or extra tabs so get rid of them
            value = value.replaceAll("\\s+", " ");
            Integer count = row.getInt("count");
            boolean smartKeyword = row.optBoolean("smart", false);
            String enabled = smartKeyword ? "*" : "";
            writeReportLine(value + DELIMITER + count + DELIMITER + enabled);
        }

    }
}
