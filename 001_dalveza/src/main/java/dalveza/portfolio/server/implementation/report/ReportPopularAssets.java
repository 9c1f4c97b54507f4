/*
 * Builds a report, saved under a filename ending in .tsv, of the assets most often downloaded or
 * most often previewed in a catalog over a date range. The usage type passed to the constructor
 * picks every variant: the report type given to the parent constructor, the filename suffix, the
 * title, the count column header and the audit event type queried. The class overrides the Report
 * hooks for the permission check, the header block, the column headers and the body rows. Body
 * rows come from an Elasticsearch query that returns a JSON array of filename, asset id and count
 * objects, and each object is written as one delimited line.
 */
package dalveza.portfolio.server.implementation.report;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPopularAssets extends Report
{
    /**
     * Holds the constructor's catalog id after it passes through nullIfEmpty. The same value goes
     * to the catalog description and to the Elasticsearch query.
     */
    String catalogId;
    String catalogName;
    AssetUsageType usageType;

    public enum AssetUsageType
    {
        download,
        preview
    }

    public ReportPopularAssets(String sessionId, String catalogId, String catalogName,
                               String startingDate, String endingDate,
                               String locale, boolean includeHeader, String format,
                               AssetUsageType usageType)
    {
        // reportTypeForUsageType is static because it runs inside the super() argument list,
        // before the instance exists. A null usage type gives a null report type.
        super(reportTypeForUsageType(usageType), sessionId, startingDate, endingDate, locale, includeHeader, format);
        this.sessionId = sessionId;
        this.catalogId = nullIfEmpty(catalogId);
        this.catalogName = catalogName;
        this.includeHeader = includeHeader;
        this.usageType = usageType;
    }

    protected String getFilename()
    {
        // Any value other than download, null included, picks the preview suffix. For download,
        // the name is the inherited date fragment followed by
        // "_Most_Downloaded_Assets_Report.tsv".
        String postfix = (usageType == AssetUsageType.download) ? "_Most_Downloaded_Assets_Report.tsv" : "_Most_Previewed_Assets_Report.tsv";
        return getReportFilenameDateFragment() + postfix;
    }

    protected void checkPermissions()
        throws DamEspException
    {
        // Only admins or catalog admins may run the report; the check can throw a DamEspException.
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
    }

    protected void writeReportTitle()
        throws IOException
    {
        String title = titleForUsageType(usageType);
        writeReportLine(title);
    }

    protected void writeHeaderInformation()
        throws IOException
    {
        // The header block is written in this order: title, catalog description, optional date
        // range, then an empty line before the column headers.
        writeReportTitle();
        writeCatalogDescription(catalogId);
        writeOptionalDateRange();
        writeReportLine();
    }

    protected void writeColumnHeaders()
        throws IOException
    {
        // Column headers use getColumnHeaderLocale, while the title uses the report's locale
        // field.
        String tmpLocale = getColumnHeaderLocale();

        String columnHeaders = DamConstants.Strings.FILENAME.forLocale(tmpLocale);
        // Each of the three header cells is followed by DELIMITER, so the header line ends with a
        // delimiter and body rows do not.
        columnHeaders += DELIMITER;
        columnHeaders += DamConstants.Strings.ASSET_ID.forLocale(tmpLocale);
        columnHeaders += DELIMITER;
        columnHeaders += columnHeaderForUsageType(usageType, tmpLocale);
        columnHeaders += DELIMITER;

        writeReportLine(columnHeaders);

    }

    protected void writeReportBody()
        throws Exception
    {
        // The array holds a single string per usage type, with commas inside that string.
        String[] eventTypes = eventTypesForUsageType(usageType);
        JSONArray rows = ElasticSearchServer.getMostCommonAssetsForEventTypes(eventTypes,
                                                                              catalogId,
                                                                              startingDate,
                                                                              endingDate);

        // getString and getInt throw a JSONException when a key is missing, which stops the
        // report. For example, a row with filename a.jpg, asset_id 42 and count 7 is written as
        // a.jpg, 42 and 7 joined by DELIMITER.
        for (int ix = 0; ix < rows.length(); ix++) {
            JSONObject row = rows.getJSONObject(ix);
            String filename = row.getString("filename");
            String assetId = row.getString("asset_id");
            Integer count = row.getInt("count");
            writeReportLine(filename + DELIMITER + assetId + DELIMITER + count);
        }
    }

    /**
     * The title is localized with the report locale. Null is returned only for a null usage type,
     * because the enum has just two values.
     */
    private String titleForUsageType(AssetUsageType usageType)
    {
        if (usageType == AssetUsageType.download) {
            return DamConstants.Strings.REPORT_TYPE_POPULAR_ASSETS_DOWNLOADS.forLocale(locale);
        } else if (usageType == AssetUsageType.preview) {
            return DamConstants.Strings.REPORT_TYPE_POPULAR_ASSETS_PREVIEWS.forLocale(locale);
        }
        return null;
    }

    private String columnHeaderForUsageType(AssetUsageType usageType, String tmpLocale)
    {
        if (usageType == AssetUsageType.download) {
            return DamConstants.Strings.DOWNLOADS.forLocale(tmpLocale);
        } else if (usageType == AssetUsageType.preview) {
            return DamConstants.Strings.PREVIEWS.forLocale(tmpLocale);
        }
        return null;
    }

    private String[] eventTypesForUsageType(AssetUsageType usageType)
    {
        if (usageType == AssetUsageType.download) {
            return new String[]{"audit,asset,downloaded"};
        } else if (usageType == AssetUsageType.preview) {
            return new String[]{"audit,asset,previewed"};
        }
        return null;
    }

    /**
     * Public and static so the constructor can call it before super() completes. It maps download
     * to assetMostDownloaded and preview to assetMostPreviewed.
     */
    public static ReportType reportTypeForUsageType(AssetUsageType usageType)
    {
        if (usageType == AssetUsageType.download) {
            return ReportType.assetMostDownloaded;
        } else if (usageType == AssetUsageType.preview) {
            return ReportType.assetMostPreviewed;
        }
        return null;
    }
}
