/*
 * String keys for catalog option settings and for field-definition properties used in field
 * templates; the class holds only public constants and has no behavior.
 */
package dalveza.portfolio.server.util;

public class CatalogTemplateUtils {

	/*
	 * CatalogOptionsTemplate Objects
	 */
	public static final String KEY_CATALOG_ALL_FILE_TYPES 	= "Catalog All File Types";
	/**
	 * Each value is a literal key string with spaces included, so renaming a Java constant leaves
	 * the key unchanged, while editing a string value changes the key that any lookup using it
	 * will match.
	 */
	public static final String KEY_FILE_TYPES				= "File Types";
	public static final String KEY_EXTRACT_METADATA 		= "Extract Metadata";
	public static final String KEY_INDEX_DOCUMENT_TEXT 		= "Index Document Text";
	public static final String KEY_PATH_KEYWORDS_CRITERIA 	= "Path Keywords Criteria";
	public static final String KEY_THUMBNAIL_SIZE 			= "Thumbnail Size";
	public static final String KEY_MASTER_KEYWORDS 			= "Master Keywords";
	public static final String KEY_PARSE_PHRASES 			= "Parse Phrases";
	public static final String KEY_EXCLUDED_FILENAMES 		= "Excluded File Names";

	/*
	 * FieldDefinition Object Properties used in Field Templates
	 */
	public static final String KEY_FIELD_NAME 				= "Field Name";
	public static final String KEY_FIELD_TYPE 				= "Field Type";
	public static final String KEY_MULTIPLE_VALUES 			= "Multiple Values Flag";
	public static final String KEY_SYSTEM_FIELDS 			= "System Fields";

	@Deprecated
	public static final String KEY_CATALOG_OPTIONS 			= "Catalog Options";

	
}
