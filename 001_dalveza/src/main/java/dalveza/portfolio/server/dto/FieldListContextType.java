package dalveza.portfolio.server.dto;

/**
 * Where a client shows a field list: under the thumbnails, as the columns of the list view,
 * or in the asset inspector. Each user has one field list in use per context; stored and
 * sent by name.
 */
public enum FieldListContextType {
	thumbnail,
	list,
	inspector
}
