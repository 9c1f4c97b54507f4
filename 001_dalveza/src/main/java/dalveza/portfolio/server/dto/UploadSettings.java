package dalveza.portfolio.server.dto;

/**
 * The server's default settings for uploads from mobile clients: whether they are allowed,
 * the folder they go to, and whether (and with which name and locale) a catalog for them is
 * created.
 */
public class UploadSettings {

	private boolean uploadsEnabled;
	private String uploadFolder;
	private boolean createCatalog;
	private String catalogName;
	private String locale;

	public UploadSettings() {
	}

	public boolean getUploadsEnabled() {
		return uploadsEnabled;
	}

	public void setUploadsEnabled(boolean uploadsEnabled) {
		this.uploadsEnabled = uploadsEnabled;
	}

	public String getUploadFolder() {
		return uploadFolder;
	}

	public void setUploadFolder(String uploadFolder) {
		this.uploadFolder = uploadFolder;
	}

	public boolean getCreateCatalog() {
		return createCatalog;
	}

	public void setCreateCatalog(boolean createCatalog) {
		this.createCatalog = createCatalog;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
