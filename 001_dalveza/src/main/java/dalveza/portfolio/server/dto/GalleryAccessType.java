package dalveza.portfolio.server.dto;

/**
 * Who may see and change a gallery. Stored and sent by name.
 */
public enum GalleryAccessType {
	publicAccess,
	privateAccess,
	lockedAccess
}
