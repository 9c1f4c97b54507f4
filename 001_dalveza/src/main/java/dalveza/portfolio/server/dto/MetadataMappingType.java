package dalveza.portfolio.server.dto;

/**
 * The direction of a metadata mapping: extract metadata into a field when cataloging, or
 * embed a field's values into the file. Sent by name; the database stores the integer code
 * that DB and MetadataMappingMapper assign.
 */
public enum MetadataMappingType {
	extract,
	embed
}
