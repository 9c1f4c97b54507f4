-- Server database schema (PostgreSQL), read with queries.xml beside it.
-- Load it once into an empty database, e.g.
--   psql -h localhost -U portfolio -d portfolio -f schema.sql
-- or with the admin command line (-runsql). No statement holds a semicolon
-- inside it, so the admin command line's script runner can split this file.
--
-- Conventions: ids are serial integers, guids upper-case UUID strings, enums
-- are stored by name (gallery type/access, task type, field list context,
-- trigger and action names, permissions) and the integer codes of DB.java and
-- the mappers are kept where they already exist (field data types, metadata
-- types, multi-value types, metadata mapping types).

-- catalogs

CREATE TABLE catalog (
	id						serial PRIMARY KEY,
	guid					varchar(64) NOT NULL UNIQUE,
	name					varchar(255) NOT NULL
);

CREATE TABLE catalog_setting (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	key						varchar(255) NOT NULL,
	value					text,
	UNIQUE (catalog_id, key)
);

CREATE TABLE server_property (
	id						varchar(255) PRIMARY KEY,
	value					text
);

-- users, roles and memberships

CREATE TABLE "user" (
	id						serial PRIMARY KEY,
	guid					varchar(64) NOT NULL UNIQUE,
	shortname				varchar(255) NOT NULL,
	fullname				varchar(255),
	email					varchar(255),
	notes					text,
	creation_date			timestamp with time zone NOT NULL DEFAULT now(),
	created_by				varchar(255),
	modification_date		timestamp with time zone,
	modified_by				varchar(255),
	api_token				varchar(255),
	from_directory_services	boolean NOT NULL DEFAULT false,
	source_dn				text,
	directory_service_guid	varchar(64)
);

CREATE UNIQUE INDEX ix_user_shortname ON "user" (lower(shortname));

CREATE INDEX ix_user_api_token ON "user" (api_token);

CREATE TABLE authentication_identity (
	id						serial PRIMARY KEY,
	identity				varchar(255) NOT NULL,
	credential				varchar(255)
);

CREATE UNIQUE INDEX ix_authentication_identity_identity ON authentication_identity (lower(identity));

CREATE TABLE role (
	id						serial PRIMARY KEY,
	guid					varchar(64) NOT NULL UNIQUE,
	name					varchar(255) NOT NULL
);

CREATE UNIQUE INDEX ix_role_name ON role (lower(name));

CREATE TABLE role_permission (
	id						serial PRIMARY KEY,
	role_id					integer NOT NULL REFERENCES role (id) ON DELETE CASCADE,
	perm					varchar(64) NOT NULL,
	UNIQUE (role_id, perm)
);

CREATE TABLE catalog_membership (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	user_id					integer NOT NULL REFERENCES "user" (id) ON DELETE CASCADE,
	role_id					integer NOT NULL REFERENCES role (id),
	UNIQUE (catalog_id, user_id)
);

CREATE INDEX ix_catalog_membership_user ON catalog_membership (user_id);

CREATE TABLE user_preferences (
	id						serial PRIMARY KEY,
	user_id					integer NOT NULL UNIQUE REFERENCES "user" (id) ON DELETE CASCADE,
	settings				text
);

-- view settings of a catalog: user_id is null for the catalog's default settings
CREATE TABLE view_settings (
	id						serial PRIMARY KEY,
	dam_catalog_id			integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	user_id					integer REFERENCES "user" (id) ON DELETE CASCADE,
	settings				text
);

CREATE INDEX ix_view_settings_catalog_user ON view_settings (dam_catalog_id, user_id);

-- directory services (LDAP) and their identity mappings (login_dn and credential are kobbled)

CREATE TABLE directory_service (
	id						serial PRIMARY KEY,
	guid					varchar(64) NOT NULL UNIQUE,
	host_name				varchar(255),
	port					integer,
	service_type			varchar(64),
	auto_update				boolean NOT NULL DEFAULT false,
	update_interval			integer,
	delete_missing_on_update boolean NOT NULL DEFAULT false,
	cache_credentials		boolean NOT NULL DEFAULT false,
	login_dn				text,
	credential				text,
	default_search_base		text,
	last_query				text,
	use_ldaps				boolean NOT NULL DEFAULT false
);

-- the target is a catalog guid or one of the pseudo workgroup guids of IdentityMapping
CREATE TABLE identity_mapping (
	id						serial PRIMARY KEY,
	guid					varchar(64) NOT NULL UNIQUE,
	target_catalog_guid		varchar(64) NOT NULL,
	directory_service_guid	varchar(64) NOT NULL REFERENCES directory_service (guid) ON DELETE CASCADE
);

CREATE TABLE identity_mapping_entry (
	id						serial PRIMARY KEY,
	identity_mapping_id		integer NOT NULL REFERENCES identity_mapping (id) ON DELETE CASCADE,
	source_dn				text,
	source_type				integer,
	mapping_order			integer,
	role_guid				varchar(64)
);

-- field definitions and their predefined, default and nested values
-- data_type: 0 string, 1 integer, 2 decimal, 3 date, 4 URL, 5 text block, 6 binary, 7 boolean, 8 and 9 string

CREATE TABLE field_definition (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	name					varchar(255) NOT NULL,
	internal_name			varchar(255),
	data_type				integer NOT NULL,
	multiple_values			integer NOT NULL DEFAULT 0,
	max_text_length			integer NOT NULL DEFAULT 0,
	is_system				integer NOT NULL DEFAULT 0,
	decimal_digits			integer NOT NULL DEFAULT 0,
	display_time			integer NOT NULL DEFAULT 0,
	has_predefined_values	boolean NOT NULL DEFAULT false,
	predefined_values_only	integer NOT NULL DEFAULT 0,
	is_hierarchical			boolean NOT NULL DEFAULT false,
	UNIQUE (catalog_id, name)
);

-- string_value is the lower-case form of string_value_with_case
CREATE TABLE field_definition_value (
	id						serial PRIMARY KEY,
	field_definition_id		integer NOT NULL REFERENCES field_definition (id) ON DELETE CASCADE,
	value_order				integer NOT NULL DEFAULT 0,
	string_value			text,
	string_value_with_case	text,
	integer_value			bigint,
	decimal_value			double precision,
	date_value				timestamp,
	long_string_value		text,
	boolean_value			boolean
);

CREATE INDEX ix_field_definition_value_fd ON field_definition_value (field_definition_id);

CREATE TABLE default_field_value (
	id						serial PRIMARY KEY,
	field_definition_id		integer NOT NULL REFERENCES field_definition (id) ON DELETE CASCADE,
	string_value			text,
	string_value_with_case	text,
	integer_value			bigint,
	decimal_value			double precision,
	date_value				timestamp,
	long_string_value		text,
	boolean_value			boolean
);

CREATE INDEX ix_default_field_value_fd ON default_field_value (field_definition_id);

-- value is the lower-case form of value_with_case
CREATE TABLE nested_value (
	nested_value_id			serial PRIMARY KEY,
	fd_id					integer NOT NULL REFERENCES field_definition (id) ON DELETE CASCADE,
	value					text NOT NULL,
	value_with_case			text NOT NULL,
	parent_id				integer REFERENCES nested_value (nested_value_id) ON DELETE CASCADE,
	"order"					integer NOT NULL DEFAULT 0
);

CREATE INDEX ix_nested_value_fd ON nested_value (fd_id);

CREATE INDEX ix_nested_value_parent ON nested_value (parent_id);

-- assets and their field values

CREATE TABLE asset (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	is_checked_out			boolean NOT NULL DEFAULT false,
	is_locked				boolean NOT NULL DEFAULT false,
	has_unembedded_metadata_changes boolean NOT NULL DEFAULT false
);

CREATE INDEX ix_asset_catalog ON asset (catalog_id);

CREATE TABLE field_value (
	id						bigserial PRIMARY KEY,
	asset_id				integer NOT NULL REFERENCES asset (id) ON DELETE CASCADE,
	field_definition_id		integer NOT NULL REFERENCES field_definition (id) ON DELETE CASCADE,
	string_value			text,
	string_value_with_case	text,
	integer_value			bigint,
	decimal_value			double precision,
	date_value				timestamp,
	long_string_value		text,
	boolean_value			boolean,
	blob_value				bytea
);

CREATE INDEX ix_field_value_asset ON field_value (asset_id, field_definition_id);

CREATE INDEX ix_field_value_fd ON field_value (field_definition_id);

-- metadata definitions (global) and their mappings to a catalog's fields
-- metadata_type: 2 XMP, 3 EXIF, 4 IPTC, 5 MS Office, 6 movie, 7 GEO, 8 general
-- data_type: the field codes above, 100 structure, 101 lang-alt
-- multivalue_type: 0 not multivalued, 1 ordered, 2 unordered
-- metadata_mapping.type: 0 extract, 1 embed

CREATE TABLE metadata_definition (
	id						serial PRIMARY KEY,
	catalog_id				integer REFERENCES catalog (id) ON DELETE CASCADE,
	label					varchar(255) NOT NULL,
	display_name			varchar(255),
	parent_id				integer REFERENCES metadata_definition (id) ON DELETE CASCADE,
	metadata_type			integer NOT NULL DEFAULT 2,
	data_type				integer NOT NULL DEFAULT 0,
	multivalue_type			integer NOT NULL DEFAULT 0,
	is_editable				boolean NOT NULL DEFAULT false
);

CREATE TABLE metadata_definition_translation (
	id						serial PRIMARY KEY,
	metadata_definition_id	integer NOT NULL REFERENCES metadata_definition (id) ON DELETE CASCADE,
	language				varchar(32) NOT NULL,
	value					text
);

CREATE TABLE metadata_mapping (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	field_definition_id		integer NOT NULL REFERENCES field_definition (id) ON DELETE CASCADE,
	metadata_definition_id	integer NOT NULL REFERENCES metadata_definition (id) ON DELETE CASCADE,
	type					integer NOT NULL DEFAULT 0,
	priority				integer NOT NULL DEFAULT 0
);

CREATE INDEX ix_metadata_mapping_catalog ON metadata_mapping (catalog_id);

CREATE TABLE custom_xmp_namespace (
	id						serial PRIMARY KEY,
	namespace				text NOT NULL,
	preferred_abbreviation	varchar(64)
);

-- watch folders

CREATE TABLE watchfolder (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	path					text NOT NULL,
	sync_frequency			integer NOT NULL DEFAULT 0,
	scan_frequency			integer NOT NULL DEFAULT 0,
	start_time				integer NOT NULL DEFAULT 0,
	remove_missing			integer NOT NULL DEFAULT 0,
	cataloging_options		bigint NOT NULL DEFAULT 0,
	cataloging_options_enabled boolean NOT NULL DEFAULT false,
	access_protocol			integer NOT NULL DEFAULT -1,
	created_on				timestamp with time zone NOT NULL DEFAULT now(),
	modified_on				timestamp with time zone NOT NULL DEFAULT now()
);

-- galleries, and the triggers/actions that mail their changes

CREATE TABLE gallery (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	name					varchar(255) NOT NULL,
	type					varchar(32) NOT NULL,
	user_id					integer REFERENCES "user" (id) ON DELETE SET NULL,
	access_type				varchar(32) NOT NULL,
	saved_find				text
);

CREATE INDEX ix_gallery_catalog ON gallery (catalog_id);

CREATE TABLE "trigger" (
	id						serial PRIMARY KEY,
	name					varchar(64) NOT NULL,
	collection_id			integer REFERENCES gallery (id) ON DELETE CASCADE,
	data					text
);

CREATE TABLE action (
	id						serial PRIMARY KEY,
	name					varchar(64) NOT NULL,
	user_id					integer REFERENCES "user" (id) ON DELETE CASCADE,
	data					text
);

CREATE TABLE trigger_action (
	id						serial PRIMARY KEY,
	trigger_id				integer NOT NULL REFERENCES "trigger" (id) ON DELETE CASCADE,
	action_id				integer NOT NULL REFERENCES action (id) ON DELETE CASCADE,
	UNIQUE (trigger_id, action_id)
);

-- NetPublish sites and the users allowed on them

CREATE TABLE site (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	site_name				varchar(255) NOT NULL,
	site_url				varchar(255),
	site_session			varchar(255),
	asset_query				text,
	properties				text,
	enabled					boolean NOT NULL DEFAULT false
);

CREATE TABLE user_site (
	id						serial PRIMARY KEY,
	user_id					integer NOT NULL REFERENCES "user" (id) ON DELETE CASCADE,
	site_id					integer NOT NULL REFERENCES site (id) ON DELETE CASCADE
);

CREATE INDEX ix_user_site_site ON user_site (site_id, user_id);

CREATE TABLE color_theme (
	id						serial PRIMARY KEY,
	name					varchar(255) NOT NULL UNIQUE,
	colors					text
);

-- media engines, task presets

CREATE TABLE media_engine (
	id						serial PRIMARY KEY,
	guid					varchar(64) NOT NULL UNIQUE,
	address					varchar(255),
	port					integer,
	enabled					boolean NOT NULL DEFAULT true,
	filter					text,
	type					varchar(64)
);

CREATE TABLE task_preset (
	id						serial PRIMARY KEY,
	catalog_id				integer REFERENCES catalog (id) ON DELETE CASCADE,
	guid					varchar(64) NOT NULL,
	name					varchar(255),
	type					varchar(64) NOT NULL,
	value					text
);

CREATE INDEX ix_task_preset_guid ON task_preset (guid);

-- field lists and the list each user shows in each context (thumbnail, list, inspector)

CREATE TABLE field_list (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	name					varchar(255) NOT NULL,
	is_public				boolean NOT NULL DEFAULT false,
	user_id					integer REFERENCES "user" (id) ON DELETE SET NULL
);

CREATE TABLE field_list_field (
	id						serial PRIMARY KEY,
	field_list_id			integer NOT NULL REFERENCES field_list (id) ON DELETE CASCADE,
	field_definition_id		integer NOT NULL REFERENCES field_definition (id) ON DELETE CASCADE,
	value_order				integer NOT NULL DEFAULT 0
);

CREATE TABLE field_list_usage (
	id						serial PRIMARY KEY,
	catalog_id				integer NOT NULL REFERENCES catalog (id) ON DELETE CASCADE,
	user_id					integer NOT NULL REFERENCES "user" (id) ON DELETE CASCADE,
	context					varchar(32) NOT NULL,
	field_list_id			integer NOT NULL REFERENCES field_list (id) ON DELETE CASCADE
);

-- built-in roles (Role.isRoleCustom names them) and the permissions (UserPermission) each grants

INSERT INTO role (guid, name) VALUES
	('66AD066C-82D6-49B8-8D38-1796FBB70CC9', 'Catalog Administrator'),
	('1CAB4EE8-7EEA-4CA6-BB5C-DAE352436538', 'Publisher'),
	('2688EB71-EB6E-488A-A4B7-89C3D5C300A4', 'Producer'),
	('76ABF0C5-950F-4028-BFFB-FF5ED7D5B612', 'Editor'),
	('71F89EB8-BE51-4B2F-9C81-A87B7D4ADEDD', 'Reader');

INSERT INTO role_permission (role_id, perm)
SELECT r.id, p.perm FROM role r, (VALUES
	('Reader', 'accessOriginals'),
	('Reader', 'createContactSheet'),

	('Editor', 'accessOriginals'),
	('Editor', 'createContactSheet'),
	('Editor', 'modifyAssetProperties'),
	('Editor', 'canImportMetadata'),
	('Editor', 'canSmartKeyword'),

	('Producer', 'accessOriginals'),
	('Producer', 'createContactSheet'),
	('Producer', 'modifyAssetProperties'),
	('Producer', 'canImportMetadata'),
	('Producer', 'canSmartKeyword'),
	('Producer', 'addAsset'),
	('Producer', 'deleteAssetFromCatalog'),
	('Producer', 'modifyAssetContents'),
	('Producer', 'canMoveAssets'),
	('Producer', 'canModifyFolderStructure'),
	('Producer', 'canEmbedMetadata'),
	('Producer', 'synchronizeAutoSyncFolder'),
	('Producer', 'useCustomPresets'),

	('Publisher', 'accessOriginals'),
	('Publisher', 'createContactSheet'),
	('Publisher', 'modifyAssetProperties'),
	('Publisher', 'canImportMetadata'),
	('Publisher', 'canSmartKeyword'),
	('Publisher', 'addAsset'),
	('Publisher', 'deleteAssetFromCatalog'),
	('Publisher', 'modifyAssetContents'),
	('Publisher', 'canMoveAssets'),
	('Publisher', 'canModifyFolderStructure'),
	('Publisher', 'canEmbedMetadata'),
	('Publisher', 'synchronizeAutoSyncFolder'),
	('Publisher', 'useCustomPresets'),
	('Publisher', 'saveOutputSetting'),
	('Publisher', 'canManagePublicGallery'),
	('Publisher', 'canPublishNetPublishSites'),
	('Publisher', 'canManageFieldLists'),

	('Catalog Administrator', 'accessOriginals'),
	('Catalog Administrator', 'createContactSheet'),
	('Catalog Administrator', 'modifyAssetProperties'),
	('Catalog Administrator', 'canImportMetadata'),
	('Catalog Administrator', 'canSmartKeyword'),
	('Catalog Administrator', 'addAsset'),
	('Catalog Administrator', 'deleteAssetFromCatalog'),
	('Catalog Administrator', 'modifyAssetContents'),
	('Catalog Administrator', 'canMoveAssets'),
	('Catalog Administrator', 'canModifyFolderStructure'),
	('Catalog Administrator', 'canEmbedMetadata'),
	('Catalog Administrator', 'synchronizeAutoSyncFolder'),
	('Catalog Administrator', 'useCustomPresets'),
	('Catalog Administrator', 'saveOutputSetting'),
	('Catalog Administrator', 'canManagePublicGallery'),
	('Catalog Administrator', 'canPublishNetPublishSites'),
	('Catalog Administrator', 'canManageFieldLists'),
	('Catalog Administrator', 'canAdministerCatalog')
) AS p (role_name, perm)
WHERE r.name = p.role_name;

-- the server administrator: its initial password is "password" (credential = PasswordUtils.hash,
-- unsalted SHA-256 hex), to be changed after the first login

INSERT INTO "user" (guid, shortname, fullname, created_by, from_directory_services) VALUES
	('DA422F90-3D64-4FCF-8794-A526A7DF8D60', 'administrator', 'Administrator', 'administrator', false);

INSERT INTO authentication_identity (identity, credential) VALUES
	('administrator', '5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8');
