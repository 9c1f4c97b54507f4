package dalveza.portfolio.server.dto;

/**
 * A catalog's cataloging options: what the cataloger extracts and builds for each asset it
 * adds. A new instance holds the defaults used when the catalog's settings name no value.
 */
public class CatalogingOptions {

	private String locale;
	private boolean parseKeywords = false;
	private boolean extractMetadata = true;
	private boolean indexDocumentText = false;
	// flag bits: 1 file name, 2 parent folder, 4 path, 8 volume, 16 server
	private long keywordsFromPathStyle = 0L;
	private int thumbnailSize = 256;
	private boolean useConstrainedIngest = false;

	public CatalogingOptions() {
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public boolean getParseKeywords() {
		return parseKeywords;
	}

	public void setParseKeywords(boolean parseKeywords) {
		this.parseKeywords = parseKeywords;
	}

	public boolean getExtractMetadata() {
		return extractMetadata;
	}

	public void setExtractMetadata(boolean extractMetadata) {
		this.extractMetadata = extractMetadata;
	}

	public boolean getIndexDocumentText() {
		return indexDocumentText;
	}

	public void setIndexDocumentText(boolean indexDocumentText) {
		this.indexDocumentText = indexDocumentText;
	}

	public long getKeywordsFromPathStyle() {
		return keywordsFromPathStyle;
	}

	public void setKeywordsFromPathStyle(long keywordsFromPathStyle) {
		this.keywordsFromPathStyle = keywordsFromPathStyle;
	}

	public int getThumbnailSize() {
		return thumbnailSize;
	}

	public void setThumbnailSize(int thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}

	public boolean getUseConstrainedIngest() {
		return useConstrainedIngest;
	}

	public void setUseConstrainedIngest(boolean useConstrainedIngest) {
		this.useConstrainedIngest = useConstrainedIngest;
	}
}
