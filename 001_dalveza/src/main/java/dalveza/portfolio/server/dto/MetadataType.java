package dalveza.portfolio.server.dto;

/**
 * The metadata family a metadata definition belongs to. Sent by name; the database stores
 * the integer code that DB and MetadataDefinitionMapper assign.
 */
public enum MetadataType {
	XMP,
	EXIF,
	IPTC,
	MSOffice,
	Movie,
	GEO,
	General
}
