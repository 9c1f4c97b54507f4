/*
 * Counts asset downloads recorded as "netpublish,download" log events, for one site or for all
 * sites, and writes one line per asset with its total. In the all-sites case the title and column
 * headers gain a site part, matching the extra site column in each row. Counts are keyed by the
 * joined text of the row's leading columns, so each key is written out directly as the start of
 * its line.
 */
package dalveza.portfolio.server.implementation.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.service.rest.RestUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetpublishDownloadFrequencyReport extends NetpublishReport
{

    public NetpublishDownloadFrequencyReport(String sessionId, String siteId, String startingDate, String endingDate, String locale, boolean includeHeader, String format){
        super(ReportType.netPublishMostDownloaded, sessionId, siteId, startingDate, endingDate, locale, includeHeader, format);
    }

    @Override
    protected String getFilename()
    {
        return getReportFilenameDateFragment()+"_NetPublish_Download_Report.tsv";
    }

    @Override
    protected void writeReportTitle() throws IOException
    {
        if (isAllSitesReport){
            writeReportLine(DamConstants.Strings.REPORT_TYPE_DOWNLOAD_TITLE_ALL_SITES.forLocale(locale));
        }
        else {
            // Resolves siteName for the single site before it is used in the title.
            setSiteNameForSiteId(siteId);
            writeReportLine(DamConstants.Strings.REPORT_TYPE_DONWLOAD_TITLE_BY_SITE.forLocale(locale) + " " + siteName);
        }
    }

    @Override
    protected void writeColumnHeaders() throws IOException
    {
        String tmpLocale = getColumnHeaderLocale();

        String headers = "";

        // SITE NAME
        if (isAllSitesReport){
            // The site name column appears only in all-sites reports, matching the key built in
            // writeReportBody.
            headers += DamConstants.Strings.SITE_NAME.forLocale(tmpLocale) + DELIMITER;
        }

        // ASSET
        headers += DamConstants.Strings.ASSET.forLocale(tmpLocale);

        // ASSET ID
        headers += DELIMITER + DamConstants.Strings.ASSET_ID.forLocale(tmpLocale);

        // DOWNLOAD
        headers += DELIMITER + DamConstants.Strings.DOWNLOADS.forLocale(tmpLocale);

        writeReportLine(headers);
    }

    @Override
    protected void writeReportBody() throws Exception
    {
        Map<String, String> otherCriteria = null;
        Map<String, String> siteIdToName = null;

        // Add siteId if this is a single site report.
        if (!isAllSitesReport)
        {
            // Single-site reports filter events by site_id in the query. All-sites reports pass no
            // extra criteria and instead pass one map to RestUtils.getSiteName for every event.
            otherCriteria = new HashMap<>();
            otherCriteria.put("site_id", siteId);
        }
        else
        {
            siteIdToName = new HashMap<>();
        }

        // Get the download events.
        List<ObjectNode> events = ElasticSearchServer.getLogEvents(
                "netpublish,download", startingDate, endingDate, otherCriteria, null, false);
        Map<String, Integer> downloadedItems = new HashMap<>();

        // Iterate over download events and count downloads of each asset.
        for (ObjectNode node : events)
        {
            ArrayNode assets = (ArrayNode)node.get("assets");
            if (isAllSitesReport)
            {
                // Overwrites the siteName field for each event, so each event's assets use that
                // event's site.
                siteName = RestUtils.getSiteName(node, siteIdToName);
            }
            if(null != assets)
            {
                for (JsonNode jn : assets)
                {
                    String assetName = jn.get("filename").asText();
                    String assetId = jn.get("asset_id").asText();

                    if (isAllSitesReport)
                    {
                        // For example, site S, file a.jpg and id 7 give the key S, a.jpg and 7
                        // joined by DELIMITER. The same asset counted on two sites produces two
                        // rows, and the asset id keeps files that share a name apart.
                        assetName = siteName + Report.DELIMITER + assetName + Report.DELIMITER + assetId;
                    }
                    else
                    {
                        assetName = assetName + Report.DELIMITER + assetId;
                    }

                    Integer value = downloadedItems.get(assetName);
                    // A key starts at 1 on first sight and rises by one each time it appears in
                    // any event's asset list.
                    downloadedItems.put(assetName, value == null ? 1 : value.intValue() + 1);
                }
            }
        }


        // Write out the download totals.
        Map<String, Integer> sortedItems = sortByDescendingValue(downloadedItems);

        for (Map.Entry<String, Integer> item : sortedItems.entrySet())
        {
            // Each row is the key's columns followed by the download count.
            writeReportLine(item.getKey() + Report.DELIMITER + item.getValue().toString());
        }
    }
}
