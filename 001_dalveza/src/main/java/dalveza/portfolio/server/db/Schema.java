/*
 * Keeps database table and column names as string constants, one nested class per table, together
 * with the integer codes stored in some metadata columns. Only some nested classes define a
 * Tablename; the rest list their columns alone. DirectoryServiceDescriptionMapper reads its
 * columns through these constants. ActionMapper, CatalogMapper, FieldDefinitionMapper and the row
 * folders pass literal strings instead, so changing a value here does not change what they read.
 */
package dalveza.portfolio.server.db;

public class Schema
{
	/**
	 * Column names of the field_definition table. FieldDefinitionMapper reads the same names as
	 * literals, so it does not pick up a change made here.
	 */
	public static class FIELD_DEFINITION
	{
		public static final String
		Tablename 					= "field_definition",
		id							= "id",
		catalog_id					= "catalog_id",
		name						= "name",
		internal_name				= "internal_name",
		data_type					= "data_type",
		multiple_values				= "multiple_values",
		max_text_length				= "max_text_length",
		is_system					= "is_system",
		decimal_digits				= "decimal_digits",
		display_time				= "display_time",
		has_predefined_values		= "has_predefined_values",
		predefined_values_only		= "predefined_values_only",
		is_hierarchical				= "is_hierarchical";
	}

	/**
	 * Only the table name is defined; there are no column constants for default_field_value.
	 */
	public static class DEFAULT_FIELD_VALUE
	{
		public static final String
			Tablename = "default_field_value";
	}

	/**
	 * Like DEFAULT_FIELD_VALUE, this carries the table name alone.
	 */
	public static class FIELD_DEFINITION_VALUE
	{
		public static final String
			Tablename = "field_definition_value";

	}


	/**
	 * Columns of metadata_definition, plus the integer codes kept in its metadata_type, data_type
	 * and multivalue_type columns.
	 */
	public static class METADATA_DEFINITION
	{
		public static final String
			Tablename = "metadata_definition"
			, id = "id"
			, catalog_id = "catalog_id"
			, label = "label"
			, display_name = "display_name"
			, parent_id = "parent_id"
			, metadata_type = "metadata_type"
			, data_type = "data_type"
			, multivalue_type = "multivalue_type"
			, is_editable = "is_editable"
		;

		// metadata_type
		public static final int metadata_type_xmp 	= 2;
		/**
		 * The metadata_type codes defined here run from 2 to 8 without gaps; no constant is given
		 * for 0 or 1.
		 */
		public static final int metadata_type_exif 	= 3;
		public static final int metadata_type_iptc 	= 4;
		public static final int metadata_type_office= 5;
		public static final int metadata_type_movie	= 6;
		public static final int metadata_type_geo 	= 7;
		public static final int metadata_type_general=8;

		// data_type
		public static final int data_type_structure = 100;
		public static final int data_type_langalt 	= 101;

		// multivalue_type
		public static final int multivalue_type_not_multivalued	= 0;
		/**
		 * Code 0 is the single-valued case; 1 and 2 split multiple values into ordered and
		 * unordered.
		 */
		public static final int multivalue_type_ordered			= 1;
		public static final int multivalue_type_unordered		= 2;

	}

	/**
	 * Holds one value per language for a metadata definition, linked through
	 * metadata_definition_id.
	 */
	public static class METADATA_DEFINITION_TRANSLATION
	{
		public static final String
			Tablename 				 =	"metadata_definition_translation"
			, metadata_definition_id = "metadata_definition_id"
			, language				 = "language"
			, value					 = "value"
		;
	}

	/**
	 * Links a field definition to a metadata definition within a catalog; type takes
	 * mapping_type_extract (0) or mapping_type_export (1), and priority is a separate column.
	 */
	public static class METADATA_MAPPING
	{
		public static final String
			Tablename 				 =	"metadata_mapping"
			, catalog_id			= "catalog_id"
			, field_definition_id	= "field_definition_id"
			, metadata_definition_id= "metadata_definition_id"
			, type					 = "type"
			, priority				= "priority"
		;

		// mapping type
		public static final int
			mapping_type_extract	=0
			, mapping_type_export	=1
		;
	}

	/**
	 * No Tablename is defined, and id maps to nested_value_id rather than to id. The order value
	 * is the SQL keyword ORDER, so a query that uses it as a column name has to quote it.
	 */
	public static class NESTED_VALUE
	{
		public static final String
			id = "nested_value_id",
			fd_id = "fd_id",
			value = "value",
			value_with_case = "value_with_case",
			parent_id = "parent_id",
			depth = "depth",
			order = "order";
	}

	public static class SITE
	{
		public static final String
			id				= "id",
			catalog_id		= "catalog_id",
			site_name		= "site_name",
			site_url		= "site_url",
			site_session	= "site_session",
			asset_query		= "asset_query",
			properties		= "properties",
			enabled			= "enabled";
	}

	public static class WATCH_FOLDER
	{
		public static final String
			Tablename 	= "watchfolder",
			id			= "id",
			catalog_id	= "catalog_id",
			path		= "path",

			sync_frequency	= "sync_frequency",
			scan_frequency	= "scan_frequency",
			start_time		= "start_time",

			remove_missing		= "remove_missing",

			cataloging_options			= "cataloging_options",
			cataloging_options_enabled	= "cataloging_options_enabled",
			access_protocol				= "access_protocol";
	}

	public static class MEDIA_ENGINE
	{
		public static final String
			address		= "address",
			enabled		= "enabled",
			filter		= "filter",
			guid		= "guid",
			port		= "port",
			type		= "type";
	}

	public static class TRIGGER
	{
		public static final String
			id				= "id",
			name			= "name",
			collection_id	= "collection_id",
			data			= "data";
	}

	public static class TRIGGER_ACTION
	{
		public static final String
			id				= "id",
			trigger_id		= "trigger_id",
			action_id		= "action_id";
	}

	/**
	 * ActionMapper reads id, name and data with literal strings; user_id is not read there.
	 */
	public static class ACTION
	{
		public static final String
			id			= "id",
			name		= "name",
			user_id		= "user_id",
			data		= "data";
	}

	public static class TASK_PRESET
	{
		public static final String
			catalog_id			= "catalog_id",
			guid				= "guid",
			name				= "name",
			type				= "type",
			value				= "value";
	}

	/**
	 * FieldListFolder reads id, name and is_public under these same names, plus
	 * field_definition_id from FIELD_LIST_FIELD.
	 */
	public static class FIELD_LIST
	{
		public static final String
			id			= "id",
			catalog_id	= "catalog_id",
			name		= "name",
			is_public	= "is_public";
	}

	public static class FIELD_LIST_FIELD
	{
		public static final String
			field_list_id		= "field_list_id",
			field_definition_id	= "field_definition_id",
			value_order			= "value_order";
	}

	public static class FIELD_LIST_USAGE
	{
		public static final String
			id				= "id",
			catalog_guid	= "catalog_guid",
			context			= "context",
			field_list_id	= "field_list_id";
	}

	/**
	 * CatalogPermissionsFolder reads the perm column to enable one permission per row.
	 */
	public static class ROLE
	{
		public static final String
			guid			= "guid",
			name        	= "name",
			role        	= "role",
			perm		=	"perm";
	}

	/**
	 * CatalogMapper reads name and guid; the guid, not id, becomes the catalog id.
	 */
	public static class CATALOG
	{
		public static final String
			id			= "id",
			guid		= "guid",
			name        = "name";
	}

	/**
	 * Two constants differ from their values: from_ldap holds from_directory_services and
	 * ldap_sourcedn holds source_dn, so queries use the value, not the constant name.
	 */
	public static class USER
	{
		public static final String
			id				= "id",
			guid			= "guid",
			shortname		= "shortname",
			fullname		= "fullname",
			email			= "email",
			notes			= "notes",
			creation_date	= "creation_date",
			created_by		= "created_by",
			modification_date	="modification_date",
			modified_by		= "modified_by",
			api_token		= "api_token",
			from_ldap	    = "from_directory_services",
			ldap_sourcedn   = "source_dn";
	}

	/**
	 * The constant catlog_id holds the column name catalog_id.
	 */
	public static class CATALOG_MEMBERSHIP
	{
		public static final String
			id			= "id",
			catlog_id 	= "catalog_id",
			user_id     = "user_id",
			role_id     = "role_id";
	}

	public static class AUTHENTICATION_IDENTITY
	{
		public static final String
			id			= "id",
			credential	= "credential",
			identity	= "identity";
	}


	/**
	 * Read by DirectoryServiceDescriptionMapper, which passes login_dn and credential through
	 * StringKobbler.unkobble and takes the other columns as they are.
	 */
	public static class DIRECTORY_SERVICE
	{
		public static final String
			guid				    = "guid",
			host_name			    = "host_name",
			port				    = "port",
			service_type		    = "service_type",
			auto_update		        = "auto_update",
			update_interval     	= "update_interval",
			delete_missing_on_update= "delete_missing_on_update",
			cache_credentials	    = "cache_credentials",
			login_dn		        = "login_dn",
		    credential		        = "credential",
		    default_search_base     = "default_search_base",
		    last_query		        = "last_query",
            use_ldaps               = "use_ldaps";
	}

}
