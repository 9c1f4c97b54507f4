package dalveza.portfolio.server.service.rest.v1;

/**
 * Names and values of the REST API: the JSON keys of actions and triggers, and the values of
 * NetPublish site properties that travel by name.
 */
public class RestConstants {

	public static final String KEY_ACTION_NAME = "name";

	public static final String KEY_TRIGGER_NAME = "name";

	public static final String KEY_TRIGGER_GALLERY_ID = "galleryId";

	public static final String KEY_TRIGGER_CATALOG_ID = "catalogId";

	private RestConstants() {
	}

	/**
	 * Order of the assets on a NetPublish site (site property "sortOrder").
	 */
	public enum SortOrder {
		ascending
	}

	/**
	 * What visitors of a NetPublish site may download (site property "allowedDownloadType"):
	 * JPEG renditions only, or also the originals.
	 */
	public enum allowedDownloadType {
		jpegOnly,
		all
	}
}
