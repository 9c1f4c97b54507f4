package dalveza.portfolio.server.dto;

/**
 * The kind of a gallery: a saved set of assets, or a smart gallery defined by a saved find.
 * Stored and sent by name.
 */
public enum GalleryType {
	saved,
	smart
}
