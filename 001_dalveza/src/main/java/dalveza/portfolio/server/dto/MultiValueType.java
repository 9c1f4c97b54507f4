package dalveza.portfolio.server.dto;

/**
 * Whether a metadata definition holds one value or a list of values, ordered or not. Sent by
 * name; the database stores the integer code that DB and MetadataDefinitionMapper assign.
 */
public enum MultiValueType {
	NotMultiValued,
	Ordered,
	Unordered
}
