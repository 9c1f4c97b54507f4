package dalveza.portfolio.server.implementation.report;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report of fileTypes statistics.
 * The columns found in this report are:
 *     1) Extension
 *     2) Count
 *     3) Size on disk
 */
public class ReportFileTypes extends Report {

    /**
     * Optional Catalog ID to provide file types for.
     * If null, return counts across all catalogs.
     */
    private String catalogId;

    /**
     * Passed to the file type query; when true no RTI event is sent.
     */
    private boolean bySizeOnDisk;

    /**
     * Construct a FileTypes report.
     *
     */
    public ReportFileTypes(String sessionId, String catalogId, boolean bySizeOnDisk, String locale, boolean includeHeader, String format) {
        super(ReportType.assetFileTypes,sessionId, null, null, locale, includeHeader, format);
        this.catalogId = nullIfEmpty(catalogId);
        this.bySizeOnDisk = bySizeOnDisk;
    }

    @Override
    protected void sendRTIForReport() {
        if(!bySizeOnDisk) {
            RTI_Utils.sendEventForReport(getReportType(), includeHeader);

        }
    }

    /**
     * Computes the report filename from the current timestamp.
     *
     * @return report filename.
     */
    @Override
    protected String getFilename() {
        return getReportFilenameDateFragment() + "_File_Types.tsv";
    }

    @Override
    protected void checkPermissions() throws DamEspException {
        // This is an admin and catalog admin operation
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
    }

    @Override
    protected void writeReportTitle() throws IOException {
        writeReportLine(DamConstants.Strings.REPORT_TITLE_FILE_TYPES.forLocale(locale));
    }

    @Override
    protected void writeHeaderInformation() throws IOException {
        writeReportTitle();
        writeCatalogDescription(catalogId);
        writeReportLine();
    }

    @Override
    protected void writeColumnHeaders() throws IOException {

        String tmpLocale = getColumnHeaderLocale();

        String columnHeaders = DamConstants.Strings.FILE_EXTENSION.forLocale(tmpLocale);
        columnHeaders += DELIMITER;
        columnHeaders += DamConstants.Strings.COUNT.forLocale(tmpLocale);
        columnHeaders += DELIMITER;
        columnHeaders += DamConstants.Strings.SIZE_ON_DISK.forLocale(tmpLocale);
        writeReportLine(columnHeaders);
    }

    /**
     * Perform a query to get the top extensions from ElasticSearch.
     *
     * @throws Exception
     */
    @Override
    protected void writeReportBody() throws Exception {

        JSONArray rows = ElasticSearchServer.getTopExtensionsWithFileSize(catalogId, bySizeOnDisk, 1000);
        for (int ix = 0; ix < rows.length(); ix ++) {
            JSONObject row = rows.getJSONObject(ix);
            String extension = row.getString("extension");
            long count = row.getLong("count");
            long sizeOnDisk = (long)row.optDouble("sizeOnDisk", -1);
            // Get rid of line breaks in the extension name
            extension = extension.replaceAll("\\s+", " ");
            writeReportLine(extension + DELIMITER + count + DELIMITER + sizeOnDisk);
        }

    }
}
