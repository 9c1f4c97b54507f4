/*
 * Builds a report of quickfind search terms for an optional catalog and date range, giving how
 * often each term was used and which application sent it. It overrides the same Report hooks as
 * the popular-assets report: an admin or catalog-admin check, a header block of title, catalog
 * description and date range, three column headers, and then one line per row. The rows come from
 * an Elasticsearch query capped at 1000 terms.
 */
package dalveza.portfolio.server.implementation.report;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSearchTerms extends Report
{
    private String catalogId;

    public ReportSearchTerms(String sessionId, String catalogId,
                             String startingDate, String endingDate,
                             String locale, boolean includeHeader, String format)
    {
        // The report type is always searchTerms; catalogId goes through nullIfEmpty before it
        // reaches the header and the query.
        super(ReportType.searchTerms, sessionId, startingDate, endingDate, locale, includeHeader, format);
        this.catalogId = nullIfEmpty(catalogId);
    }

    protected String getFilename()
    {
        return getReportFilenameDateFragment() + "_Search_Terms.tsv";
    }

    protected void checkPermissions()
        throws DamEspException
    {
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
    }

    protected void writeReportTitle()
        throws IOException
    {
        writeReportLine(DamConstants.Strings.REPORT_TITLE_SEARCH_TERMS.forLocale(locale));
    }

    protected void writeHeaderInformation()
        throws IOException
    {
        writeReportTitle();
        writeCatalogDescription(catalogId);
        writeOptionalDateRange();
        writeReportLine();
    }

    protected void writeColumnHeaders()
        throws IOException
    {
        String tmpLocale = getColumnHeaderLocale();
        // The three columns are term, count and source, with no delimiter after the last one.
        String columnHeaders = DamConstants.Strings.SEARCH_TERM.forLocale(tmpLocale);
        columnHeaders += DELIMITER;
        columnHeaders += DamConstants.Strings.COUNT.forLocale(tmpLocale);
        columnHeaders += DELIMITER;
        columnHeaders += DamConstants.Strings.SOURCE.forLocale(tmpLocale);

        writeReportLine(columnHeaders);
    }

    protected void writeReportBody()
        throws Exception
    {
        // At most this many term rows are asked of Elasticsearch.
        int qfLimit = 1000;
        JSONArray rows = ElasticSearchServer.getQuickfindSearchTermCounts(catalogId,
                                                                          startingDate,
                                                                          endingDate,
                                                                          qfLimit);

        for (int ix = 0; ix < rows.length(); ix++) {
            JSONObject row = rows.getJSONObject(ix);
            String value = row.getString("term");

            String tmp = value.replaceAll("\\s+", " "); // collapse whitespace runs, including embedded newlines
            // For example, a term "red\n\tcar" is written as "red car"; tab characters are also
            // matched by \s.
            value = tmp;

            // The count is read with getInt, and the application string is turned into a localized
            // label.
            writeReportLine(value + DELIMITER + row.getInt("count") + DELIMITER + localizedSourceType(row.getString("application")));
        }
    }

    /**
     * Only these three exact strings are recognized; "client,netpublish" covers terms sent from
     * both applications. Any other value, such as "mobile", gives an empty cell. A null source
     * makes the String switch throw a NullPointerException.
     */
    private String localizedSourceType(String source)
    {
        DamConstants.Strings localized = null;
        switch (source) {
            case "client" :       localized = DamConstants.Strings.APP_CLIENT; break;
            case "netpublish" :   localized = DamConstants.Strings.APP_NP; break;
            case "client,netpublish" : localized = DamConstants.Strings.APP_CLIENT_AND_NP; break;
        }
        return (localized == null ? "" : localized.forLocale(locale));
    }
}
