/*
 * Builds an audit report of asset downloads, deletions or uploads from Elasticsearch log events,
 * optionally limited to one catalog. The overridden methods supply the filename, permission check,
 * title, catalog header and column headers. writeReportBody queries events of the type that
 * matches the report type and excludes events by the user autosync. Each event's fields stream
 * into EventReader, which groups the event's assets and writes one line per asset: filename, asset
 * id, catalog name, user and formatted time.
 */
package dalveza.portfolio.server.implementation.report;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditReport extends Report
{
  private String catalogId;
  private static final Logger log = LoggerFactory.getLogger(AuditReport.class);

  public AuditReport(ReportType reportType, String sessionId, String catalogId, String startingDate, String endingDate, String locale, boolean includeHeader, String format)
  {
    super(reportType, sessionId, startingDate, endingDate, locale, includeHeader, format);
    // A null catalogId means all catalogs, because writeReportBody adds the catalog_id criterion
    // only when it is non-null.
    this.catalogId = nullIfEmpty(catalogId);
    this.reportType = reportType;
  }

  /**
   * Maps the report type to the comma-separated event tag queried in Elasticsearch. Any other
   * report type gets null.
   */
  private String getEventType()
  {
    switch (reportType)
    {
      case assetDownloads:
        return "audit,asset,downloaded";
      case assetDeletions:
        return "audit,asset,deleted";
      case assetUploads:
        return "audit,asset,cataloged";
      default:
        return null;
    }
  }

  private String getTitleForReportType()
  {
    switch (reportType)
    {
      case assetDownloads:
        return DamConstants.Strings.REPORT_TITLE_DOWNLOADED_BY.forLocale(locale);
      case assetDeletions:
        return DamConstants.Strings.REPORT_TITLE_DELETED_BY.forLocale(locale);
      case assetUploads:
        return DamConstants.Strings.REPORT_TITLE_UPLOADS.forLocale(locale);
      default:
        return null;
    }
  }

  /**
   * For example, assetDeletions yields the date fragment followed by "_Deleted_By_Report.tsv".
   * Unsupported types return null.
   */
  @Override
  protected String getFilename()
  {
    String postfix;

    switch (reportType)
    {
      case assetDownloads:
        postfix = "_Downloaded_By_Report.tsv";
        break;
      case assetDeletions:
        postfix = "_Deleted_By_Report.tsv";
        break;
      case assetUploads:
        postfix = "_Asset_Uploads_Report.tsv";
        break;
      default:
        return null;
    }

    return getReportFilenameDateFragment() + postfix;
  }

  @Override
  protected void checkPermissions() throws DamEspException
  {
    ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
  }

  @Override
  protected void writeReportTitle() throws IOException
  {
    String title = getTitleForReportType();

    writeReportLine(title);
  }

  @Override
  protected void writeHeaderInformation() throws IOException
  {
    writeReportTitle();
    writeCatalogDescription(catalogId);
    writeReportLine(); // Empty line
  }

  @Override
  protected void writeColumnHeaders() throws IOException
  {
    String tmpLocale = getColumnHeaderLocale();

    // This column order must match the value order of each line written in
    // EventReader.endFieldValues.
    String columnHeaders = DamConstants.Strings.FILENAME.forLocale(tmpLocale);
                columnHeaders += DELIMITER;
                columnHeaders += DamConstants.Strings.ASSET_ID.forLocale(tmpLocale);
                columnHeaders += DELIMITER;
                columnHeaders += DamConstants.Strings.CATALOG.forLocale(tmpLocale);
                columnHeaders += DELIMITER;
                columnHeaders += DamConstants.Strings.USER.forLocale(tmpLocale);
                columnHeaders += DELIMITER;
                columnHeaders += DamConstants.Strings.DATE_TIME.forLocale(tmpLocale);

    writeReportLine(columnHeaders);
  }

  /**
   * The same instance receives every event. getFieldValues collects one event's fields, and
   * endFieldValues writes that event's lines and then resets the per-event state.
   */
  private static class EventReader extends AssetFieldsReader
  {
    private String username;
    private String catalogId;
    private String timestamp;
    private List<Asset> assets = new ArrayList<Asset>();
    private Asset asset;
    private Report report;
    private SimpleDateFormat format;
    /**
     * Set after a failed write. From then on, getFieldValues returns false for every field.
     */
    private boolean isError = false;

    public EventReader(Report report)
    {
      super();
      this.report = report;
      // The date pattern follows the report locale, not the column header locale.
      this.format = new SimpleDateFormat(DamConstants.Strings.DATE_TIME_FORMAT.forLocale(report.locale));
    }

    @Override
    protected boolean getFieldValues(String key, Object value)
    {
      if (isError) return false;

      String valueAsString = value == null ? null : value.toString();

      if ("username".equals(key)) this.username = valueAsString;
      else if ("catalog_id".equals(key)) this.catalogId = valueAsString;
      else if ("timestamp".equals(key)) this.timestamp = valueAsString;
      else if ("filename".equals(key))
      {
        manageAssets();
        asset.filename = valueAsString;
      }
      else if ("asset_id".equals(key))
      {
        manageAssets();
        asset.id = valueAsString;
      }

      return true;
    }

    @Override
    protected void endFieldValues()
    {
      super.endFieldValues();

      // Queues the event's final asset if it has both an id and a filename.
      manageAssets();

      // This fallback is shown when the catalog is not cached or the lookup throws. Lookup errors
      // are ignored so that one event cannot stop the report.
      String catalogName = "(Catalog NA)";
      try
      {
        Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);
        if (info != null && info.catalogName != null)
        {
          catalogName = info.catalogName;
        }
      }
      catch (Exception e)
      {
      }

      String formattedTimestamp = format.format(DateUtils.stringToDate2(timestamp));
      // A missing user name is shown as the localized N/A text.
      username = username == null ? DamConstants.Strings.N_A.forLocale(report.locale) : username;

      for(Asset _asset : assets){
        String line = _asset.filename +
          DELIMITER + _asset.id +
          DELIMITER + catalogName +
          DELIMITER + username +
          DELIMITER + formattedTimestamp;

        try
        {
          report.writeReportLine(line);
        }
        catch (IOException e)
        {
          log.debug("error writing report output", e);
          // Writing stops at the first failed line, and later events add no further lines.
          isError = true;
          break;
        }
      }

      // Clears the per-event state so one event's fields never appear in the next event's lines.
      assets.clear();

      username = null;
      catalogId = null;
      timestamp = null;
    }

    private void manageAssets(){
      if(asset == null){
        asset = new Asset();
      }
      else if(asset != null && asset.isValid()){
        assets.add(asset);
        asset = new Asset();
      }
    }

    private static class Asset{
      public String id;
      public String filename;
      public boolean isValid(){
        return id != null && filename != null;
      }

    }
  }

  @Override
  protected void writeReportBody() throws Exception
  {
    Map<String, String> criteria = new HashMap<String, String>();

    SimpleDateFormat format = new SimpleDateFormat(DamConstants.Strings.DATE_TIME_FORMAT.forLocale(locale));

    if (this.catalogId != null)
      criteria.put("catalog_id", this.catalogId);

    Map<String, String> notTermCriteria = new HashMap<String, String>();
    // Events whose username is "autosync" are excluded; the literal is lower-cased before use.
    notTermCriteria.put("username", "AutoSync".toLowerCase());

    // Lines are written by EventReader as it handles each event, so this method itself writes
    // nothing.
    ElasticSearchServer.getLogEvents(new EventReader(this), getEventType(), startingDate, endingDate, criteria, notTermCriteria, true);
  }

}
