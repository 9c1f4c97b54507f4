package dalveza.portfolio.server.dto;

/**
 * A selection of a catalog's settings fetched together; only the requested properties are
 * set, the others stay null.
 */
public class CatalogProperties {

	/**
	 * The properties that can be requested; the names are the request tokens and JSON keys.
	 * ingestConfig_predef is the ingest config with the fields' predefined values.
	 */
	public enum Property {
		catalogDetails,
		smartKeywordsSettings,
		exclusionInfo,
		catalogingOptions,
		diskPreviewInfo,
		ingestConfig,
		ingestConfig_predef
	}

	public Catalog catalogDetails;
	public SmartKeywordsSettings smartKeywordsSettings;
	public ExclusionInfo exclusionInfo;
	public CatalogingOptions catalogingOptions;
	public DiskPreviewInfo diskPreviewInfo;
	public IngestConfig ingestConfig;

	public CatalogProperties() {
	}
}
