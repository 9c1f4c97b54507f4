package dalveza.portfolio.server.dto;

/**
 * The data type of a metadata definition. Sent by name; the database stores the integer
 * code that DB and MetadataDefinitionMapper assign.
 */
public enum DataType {
	String,
	Number,
	Decimal,
	DateTime,
	URL,
	TextBlock,
	Blob,
	Boolean,
	Structure,
	LangAlt
}
