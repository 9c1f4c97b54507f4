/*
 * Names the report kinds; the popular-assets and search-terms reports each pass one to the Report
 * constructor.
 */
package dalveza.portfolio.server.implementation.report;

public enum ReportType
{
    assetDeletions,
    assetDownloads,
    assetFileTypes,
    assetKeywords,
    assetMostDownloaded,
    assetMostPreviewed,

    assetUploads,
    netPublishMostDownloaded,
    netPublishUsage,

    searchTerms
}
