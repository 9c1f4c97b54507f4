/*
 * Creates a new catalog for an administrator session and returns the same Catalog object it was
 * given. invoke checks admin rights and validates the catalog, then runs CreateCatalogTransaction.
 * After that it refreshes the cached field-definition name maps and sends catalog-creation events.
 * The transaction's constructor loads all plist templates from the data directory before any
 * database work. runDatabaseCommands then does the writes in a fixed order: catalog record and
 * search index, catalog settings, system and custom field definitions, search mapping types,
 * metadata mappings, and optionally the administrator membership. The inserted field definitions
 * are collected in addedFieldDefs so the asset mapping can be built from them.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogStorageType;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.Collation;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.CatalogSettingsUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.Invocable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Command object: the constructors only store their arguments, and all work happens in invoke,
 * which the Invocable interface requires to return the created Catalog.
 */
public class CreateCatalog implements Invocable<Catalog>
{
	private static final Logger log = LoggerFactory.getLogger(CreateCatalog.class);

	private String sessionId;
	private Catalog catalog;
	/**
	 * When true, the transaction adds the "administrator" user to the new catalog as "Catalog
	 * Administrator" as its last step.
	 */
	private boolean addAdminUser;
    private boolean createWatchFolder;

	/**
	 * Convenience form that passes false for both the admin membership flag and the watch folder
	 * flag.
	 */
	public CreateCatalog(String sessionId, Catalog catalog)
	{
		this(sessionId, catalog, false, false);
	}

    public CreateCatalog(String sessionId, Catalog catalog, boolean addAdminUser, boolean createWatchFolder)
    {
        this.sessionId = sessionId;
        this.catalog = catalog;
        this.addAdminUser = addAdminUser;
        this.createWatchFolder = createWatchFolder;
    }

    @Override
    public Catalog invoke() throws DamEspException
    {
        // The admin check runs before validation, so a non-admin session fails before the catalog
        // is examined or any template file is read.
        ImplementationUtils.checkIfAdmin(sessionId, false);

        Catalog.validateForCreate(catalog);

		try
		{
            // Constructing the transaction already loads the plist templates, so template read or
            // parse errors are thrown here, before execute runs any database command.
            new CreateCatalogTransaction(catalog, this.addAdminUser, this.createWatchFolder).execute();
		}
		catch (Exception e)
		{
			// Every failure from construction or execution is rethrown as a DamEspException,
			// including the AlreadyExists fault raised for a duplicate name.
			throw DamEspException.damEspExceptionForException(e);
		}

        // Reached only when execute returns normally, so a failed creation leaves the cached name
        // maps and the event stream untouched.
        Cache.updateFieldDefinitionNameMaps(catalog.getCatalogId());

        RTI_Utils.sendEventsForCatalogCreation(catalog);

        return catalog;
    }

	/**
	 * Holds the catalog, the flags and every template map loaded by init, which the save methods
	 * read during runDatabaseCommands. Construction must fully succeed before execute is called.
	 */
	private static class CreateCatalogTransaction extends DB.Transaction<Catalog>
	{
		private Catalog catalog;
		private boolean addAdminUser;
        private boolean createWatchFolder;

		/**
		 * Template of system fields for this catalog type. When the type has no own
		 * SystemFields.plist, this is the very same object as defaultSystemFields, and
		 * saveSystemFields uses that reference identity to skip merging.
		 */
		private Map<String, Object> systemFields;
        private Map<String, Object> defaultSystemFields;

		/**
		 * Catalog-type properties, or the same object as defaultCatalogProperties when the type
		 * supplies none.
		 */
		private Map<String, Object> catalogProperties;
        private Map<String,Object> defaultCatalogProperties;

        /**
         * Points either to the nested "Catalog Options" map or to catalogProperties itself.
         * saveFileTypes may add a "File Types" entry to it, which changes the loaded properties
         * map as well.
         */
        private Map<String, Object> catalogOptionsMap;

		private Map<String, Object> customFields;
		private Map<String, Object> mappings;
        /**
         * Filled by init with the catalog's details or their defaults, keyed by each
         * CatalogDetail's token, and read by the save methods and by the asset mapping build.
         */
        private Map<String, String> catalogAttributeMap = new HashMap<String, String>();
        /**
         * Receives each definition returned by db.insertFieldDefinition, system fields first and
         * then custom fields. runDatabaseCommands turns this list into the asset type mapping.
         */
        List<FieldDefinition> addedFieldDefs = new ArrayList<FieldDefinition>();


        public CreateCatalogTransaction(Catalog catalog, boolean addAdminUser, boolean createWatchFolder)
                throws DamEspException
        {
            super(new DB());
            this.catalog = catalog;
            this.addAdminUser = addAdminUser;
            this.createWatchFolder = createWatchFolder;

            // Loading templates in the constructor means a missing default file makes creation
            // fail before any record is written.
            init();
        }

        @Override
		public Catalog runDatabaseCommands() throws Exception
		{
			// The name lookup comes first, so a duplicate name throws AlreadyExists before a
			// catalog record or search index is created.
			if (null != db.getCatalogGuidFromName(catalog.getName()))
			{
				throw new DamEspException(FaultCode.AlreadyExists, "A catalog with the specified name already exists.");
			}

			// create the catalog record
			long internalCatId = db.createCatalog(catalog);

			String catIdString = Long.toString(internalCatId);

			// The index is named from the internal id and must exist before any createType call
			// below adds mapping types to it.
			ElasticSearchServer.createIndexWithPortfolioSettings(ElasticSearchServer.indexNameFromCatalogId(internalCatId));

            saveCollation(internalCatId);

            // The stored storage type is returned because it later decides whether checkout and
            // version mapping types are created.
            String storageType = saveStorageType(internalCatId);

            saveIsVersioningIsEnabled(internalCatId);

            // Catalog info
            createCatalogInfo(internalCatId);

            // Set catalog options
            saveCatalogingOptions(internalCatId);

            // set excluded names
            savePathExclusions(internalCatId);

            // set exclusion type info
            saveFileTypes(internalCatId);

            // set system fields
            saveSystemFields(internalCatId);

			// set all default custom fields
            saveCustomFields(internalCatId);

            // Default Collection Metadata
            createCollectionType(internalCatId);

            // With the default from init, a catalog that names no storage type counts as
            // Filesystem and gets neither type. Any other storage string gets both.
            if (!CatalogStorageType.Filesystem.toString().equals(storageType))
            {
                // Default Files checked out for editing/Version Metadata
                createCheckoutType(internalCatId);
                createVersionTypes(internalCatId);
            }

            // Built only after system and custom fields are saved, because the mapping is derived
            // from addedFieldDefs together with the resolved collation.
            JSONObject esMapping = ElasticSearchServer.elasticSearchMappingsForFieldDefinitions(catIdString, addedFieldDefs, catalogAttributeMap.get(CatalogDetail.collation.name()), true);
            ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatId), "asset", esMapping.toString());

            // Runs after all field inserts, because mappings resolve field names through the
            // name-to-id map read from the database.
            saveMetadataMappings(internalCatId);

            // Done last inside the transaction, so a membership failure aborts the whole creation
            // through invoke's catch.
            if (addAdminUser)
            {
                addAdminToCatalog();
            }

            return catalog;
        }

        /**
         * Resolves the catalog's details with their defaults, derives the settings directories
         * from locale and catalog type, and loads the four plist templates, each with its
         * fallback.
         */
        private void init() throws DamEspException
        {
            catalogAttributeMap.put("name", catalog.getName());
            CatalogDetail cd;
            cd = CatalogDetail.storageType;
            // Each call stores the catalog's own value when present, otherwise the given default.
            // Catalog type has a null default, so it gets no entry unless the catalog supplies
            // one.
            catalogTokenToAttributes(catalog, catalogAttributeMap, cd, CatalogStorageType.Filesystem.toString());

            cd = CatalogDetail.collation;
            catalogTokenToAttributes(catalog, catalogAttributeMap, cd, Collation.DEFAULT_COLLATION.toString());

            cd = CatalogDetail.catalogType;
            catalogTokenToAttributes(catalog, catalogAttributeMap, cd, null);

            cd = CatalogDetail.catalogTypeLocale;
            catalogTokenToAttributes(catalog, catalogAttributeMap, cd, CatalogDetail.Locale.getDefaultLocale().locale());

            cd = CatalogDetail.isVersioningEnabled;
            catalogTokenToAttributes(catalog, catalogAttributeMap, cd, Boolean.TRUE.toString());

            String shortLocale = catalogAttributeMap.get(CatalogDetail.catalogTypeLocale.token());
            // An unrecognised short locale falls back to the default locale. fullName is used as
            // the name of the settings directory.
            CatalogDetail.Locale l = CatalogDetail.Locale.valueFromLocale(shortLocale);
            if ( null == l ) {
                l = CatalogDetail.Locale.getDefaultLocale();
            }
            String locale = l.fullName();
            String catalogType = catalogAttributeMap.get( CatalogDetail.catalogType.token() );

            // The settings directory is <data directory>/catalog-settings/<full locale name>.
            String settingsDir = Manifest.getDataDirectory() + File.separator +"catalog-settings" + File.separator + locale;

            // For the custom locale, the following default property files are loaded from the default locale dir:
            //   CatalogProperties.plist, CustomFields.plist, and Mappings.plist.
            final String defaultLocaleSettingsDir =
                    Manifest.getDataDirectory() +
                            File.separator + "catalog-settings" +
                            File.separator + CatalogDetail.Locale.getDefaultLocale().fullName();

            // Type-specific files live under <settingsDir>/catalog-types/<catalogType>. The
            // catalog type is taken as given, and when it is absent, string concatenation inserts
            // the text null.
            String catalogTypeDir = settingsDir + File.separator + "catalog-types" + File.separator + catalogType;
            // for the custom locale, load the default locale settings instead
            String defaultDir = (l == CatalogDetail.Locale.custom? defaultLocaleSettingsDir: settingsDir) + File.separator + "default";
            try
            {
                // The default system fields always come from the English default folder, whatever
                // the locale. They are loaded first so the fallback below can reuse the same
                // object.
                defaultSystemFields = Plist.load(Manifest.getDataDirectory() +
                                                 File.separator + "catalog-settings" +
                                                 File.separator + "English" +
                                                 File.separator + "default" +
                                                 File.separator + "SystemFields.plist");
                try
                {
                    String systemFieldsPath = catalogTypeDir + File.separator + "SystemFields.plist";
                    systemFields = Plist.load(systemFieldsPath);
                }
                catch (FileNotFoundException fe)
                {
                    // The fallback assigns the same reference, not a copy, which is what
                    // saveSystemFields detects to skip merging.
                    systemFields = defaultSystemFields;
                }
                String defaultCatalogPropertiesPath = defaultDir + File.separator + "CatalogProperties.plist";
                // Always loaded, even when the type has its own properties, because saveFileTypes
                // takes "File Types" from it when the type-specific options lack them.
                defaultCatalogProperties = Plist.load(defaultCatalogPropertiesPath);

                try
                {
                    String catalogPropertiesPath = catalogTypeDir + File.separator + "CatalogProperties.plist";
                    catalogProperties = Plist.load(catalogPropertiesPath);
                }
                catch (FileNotFoundException fe)
                {
                    catalogProperties = defaultCatalogProperties;
                }

                try
                {
                    String customFieldsPath = catalogTypeDir + File.separator + "CustomFields.plist";
                    customFields = Plist.load(customFieldsPath);
                }
                catch (FileNotFoundException fe)
                {
                    String defaultCustomFieldsPath = defaultDir + File.separator + "CustomFields.plist";
                    // Unlike the system fields and properties, this fallback is a fresh load from
                    // the default folder rather than a shared reference.
                    customFields = Plist.load(defaultCustomFieldsPath);
                }
                try
                {
                    String mappingsPath = catalogTypeDir + File.separator + "Mappings.plist";
                    mappings = Plist.load(mappingsPath);
                }
                catch (FileNotFoundException fe)
                {
                    String defaultMappingsPath = defaultDir + File.separator + "Mappings.plist";
                    mappings = Plist.load(defaultMappingsPath);
                }
            }
            catch (IOException | XmlParseException e)
            {
                // Any read or parse failure of a template, including a missing default file,
                // becomes an UnexpectedError fault carrying the original message.
                throw new DamEspException(FaultCode.UnexpectedError, "Error creating catalog: " + e.getMessage());
            }
            // Templates may keep their options under a nested "Catalog Options" map or directly at
            // the top level, and both layouts are accepted.
            if (null == catalogProperties.get("Catalog Options"))
            {
                catalogOptionsMap = catalogProperties;
            }
            else
            {
                catalogOptionsMap = (Map<String, Object>) catalogProperties.get("Catalog Options");
            }

        }

        /**
         * Copies option values from the template into a CatalogingOptions object. Absent optional
         * keys leave the object's own defaults, and the result is saved with the locale token from
         * init.
         */
        private void saveCatalogingOptions(long internalCatId) throws Exception
        {

            String shortLocale = catalogAttributeMap.get(CatalogDetail.catalogTypeLocale.token());
            CatalogingOptions options = new CatalogingOptions();

            options.setLocale(shortLocale);
            if (catalogOptionsMap.containsKey("Extract Metadata")) {
                options.setExtractMetadata(catalogOptionsMap.get("Extract Metadata").equals(Boolean.TRUE));
            }
            if (catalogOptionsMap.containsKey("Index Document Text")) {
                options.setIndexDocumentText(Boolean.TRUE.equals(catalogOptionsMap.get("Index Document Text")));
            }
            // This key has no presence check: a template without it makes toString throw a
            // NullPointerException, and catalog creation fails.
            options.setKeywordsFromPathStyle(Integer.valueOf(catalogOptionsMap.get("Path Keywords Criteria").toString()));
            if (catalogOptionsMap.containsKey("Thumbnail Size"))
            {
                int thumbnailSize = Integer.valueOf(catalogOptionsMap.get("Thumbnail Size").toString());
                // Template values 0 and 1 are codes, turned into 112 and 256. Any other number,
                // for example 400, is saved unchanged.
                switch (thumbnailSize) {
                    case 0:
                        thumbnailSize = 112;
                        break;
                    case 1:
                        thumbnailSize = 256;
                        break;
                    default:
                        break;
                };

                options.setThumbnailSize(thumbnailSize);
            }

            final String MASTER_KEYWORDS = "Master Keywords";
            // The "Master Keywords" section is optional, but once it is present its "Parse
            // Phrases" entry must exist, because equals is called on it.
            Map<String, Object> masterKeywordsPropertyMap = (Map<String, Object>) catalogOptionsMap.get(MASTER_KEYWORDS);
            if (masterKeywordsPropertyMap != null)
            {
                final String PARSE_PHRASES = "Parse Phrases";
                options.setParseKeywords(masterKeywordsPropertyMap.get(PARSE_PHRASES).equals(Boolean.TRUE));
            }

            db.saveCatalogingOptions(internalCatId, options);
        }

        private void savePathExclusions(long internalCatId) throws Exception
        {
            // The list is passed to the database exactly as found in the template, or as null when
            // the key is absent.
            List<Object> pathExclusionPlistData = (List<Object>) catalogOptionsMap.get("Excluded File Names");
            db.savePathExclusions(internalCatId,  pathExclusionPlistData);
        }

        private void saveFileTypes(long internalCatId) throws Exception
        {
            ExclusionInfo ei = new ExclusionInfo();

            // Takes the top-level "File Types" from the default properties when the options lack
            // them, and writes it into catalogOptionsMap before parsing.
            if (catalogOptionsMap.get("File Types") == null )
            {
                catalogOptionsMap.put("File Types", defaultCatalogProperties.get("File Types"));
            }

            CatalogSettingsUtils.populateFileTypesFromPlistData(catalogOptionsMap, ei);

            db.saveFileTypes(internalCatId, ei);
        }

        private void saveCollation(long internalCatId) throws Exception
        {
            // The collation is stored per catalog and defaults in init to
            // Collation.DEFAULT_COLLATION when the catalog names none.
            Collation collation = Collation.fromString(catalogAttributeMap.get(CatalogDetail.collation.name()));
            db.saveCollation(internalCatId, collation);
        }

        private String saveStorageType(long internalCatId) throws Exception
        {
            String storageType = catalogAttributeMap.get(CatalogDetail.storageType.toString());
            db.saveCatalogStorageType(internalCatId, storageType);
            return storageType;
        }

        private void saveIsVersioningIsEnabled(long internalCatId) throws Exception
        {
            String isVersioningEnabled = catalogAttributeMap.get(CatalogDetail.isVersioningEnabled.toString());
            // parseBoolean yields true only for "true" in any letter case. With the "true" default
            // from init, versioning is on unless the catalog says otherwise.
            db.saveIsVersioningEnabled(internalCatId, Boolean.parseBoolean(isVersioningEnabled));
        }


        /**
         * Goes through the list of system fields and saves the field definitions.
         * NOTE: When the catalog type supplies its own system field list, each of its fields is checked against
         * the default system field list: unknown fields are skipped, incompatible ones are replaced by the default
         * definition, and default fields missing from the type's list are added as well.
         */
        private void saveSystemFields(long internalCatId) throws Exception
        {
            List<Map<String, Object>> defaultFieldList;
            Map<String, Map<String, Object>> defaultFieldListMap = null;
            // This is a reference comparison: true only when the catalog type supplied its own
            // SystemFields.plist, because the fallback assigns the default object itself.
            boolean mergeFieldDef = (systemFields != defaultSystemFields);

            // If we are using another definition list other than the default list, build the default map
            // that will be used to resolve common definitions.
            if (mergeFieldDef)
            {
                defaultFieldList = (List<Map<String, Object>>) defaultSystemFields.get("System Fields");
                defaultFieldListMap = new HashMap<>();

                for (Map<String, Object> field : defaultFieldList)
                {
                    // Keyed by field name. If the default list repeats a name, the later entry
                    // wins.
                    defaultFieldListMap.put(field.get("Field Name").toString(), field);
                }
            }

            List<Map<String, Object>> fieldList = (List<Map<String, Object>>) systemFields.get("System Fields");
            Set<String> addedSystemFields = new HashSet<>();

            for (Map<String, Object> field : fieldList)
            {
                if (defaultFieldListMap != null)
                {
                    String fieldName = field.get("Field Name").toString();
                    Map<String, Object> defaultField = defaultFieldListMap.get(fieldName);

                    if (defaultField == null)
                    {
                        log.warn("Catalog template contains unknown system field '" + fieldName + "'. Ignoring");
                        continue;
                    }
                    else if (!field.get("Field Type").toString().equals(defaultField.get("Field Type").toString()) ||
                            !field.get("Multiple Values Flag").toString().equals(defaultField.get("Multiple Values Flag").toString()))
                    {
                        log.warn("Catalog template contains incompatible system field definition for '" + fieldName + "'. Ignoring");
                        field = defaultField;
                    }
                }
                insertFieldDefinition(field, internalCatId, true, db);
                // Names are recorded so the merge loop below adds only default fields the type
                // template did not already cover.
                addedSystemFields.add(field.get("Field Name").toString());

            }

            if (defaultFieldListMap != null)
            {
                // HashMap iteration order applies here, so the default fields missing from the
                // type template are inserted in no fixed order.
                for (Map.Entry<String, Map<String, Object>> entry : defaultFieldListMap.entrySet())
                {
                    if (!addedSystemFields.contains(entry.getKey()))
                    {
                        insertFieldDefinition(entry.getValue(), internalCatId, true, db);
                    }
                }
            }
        }

        private void saveCustomFields(long internalCatId) throws Exception
        {
            // The "Custom Fields" list must be present. Each entry is saved as a non-system
            // definition and appended to addedFieldDefs.
            List<Map<String, Object>> fieldList = (List<Map<String, Object>>) customFields.get("Custom Fields");
            for (Map<String, Object> field : fieldList)
            {
                insertFieldDefinition(field, internalCatId, false, db);
            }
        }

        private void saveMetadataMappings(long internalCatId) throws Exception
        {
            // Default Metadata Mappings for all catalogs
            final Map<String, Long> fieldDefIds = db.getFieldDefinitionNameToIdMap(internalCatId);
            final Map<String, Long> metadataDefIds = db.getMetadataDefinitionNameToIdMap();
            Set<String> labels = metadataDefIds.keySet();
            List<Map<String, Object>> mappingList = (List<Map<String, Object>>) mappings.get("Default Mappings");
            for (Map<String, Object> item : mappingList)
            {
                // first lets get codes and names for fields
                String label = item.get("Code").toString();
                String field = item.get("Field Name").toString();

                log.debug("adding metadata mapping: " + field + ", " + label);
                // then lets verify their validity
                if (!labels.contains(label))
                {
                    log.info(label + " in mappings is not defined in metadata items");
                    continue;
                }
                // convert names and codes into ids
                Long fd_id = fieldDefIds.get(field);
                if (null == fd_id)
                {
                    log.info(field + " in mappings is not defined");
                    continue;
                }
                Long md_id = metadataDefIds.get(label);
                if (null == md_id)
                {
                    log.info(label + " in mappings is not defined");
                }
                MetadataMapping mapping = new MetadataMapping();
                mapping.setFieldDefinitionId(fd_id.toString());
                mapping.setMetadataDefinitionId(md_id.toString());
                // Only a Boolean TRUE value counts, so a string "true" in the template is treated
                // as false. One entry produces zero, one or two rows.
                boolean isImport = Boolean.TRUE.equals(item.get("Import Flag"));
                boolean isExport = Boolean.TRUE.equals(item.get("Export Flag"));
                if (isImport)
                {
                    mapping.setType(MetadataMappingType.extract);
                    db.insertMetadataMapping(internalCatId, mapping);
                }
                if (isExport)
                {
                    // A separate cloned object carries the embed type, so the extract mapping
                    // inserted just above is not changed.
                    mapping = mapping.clone();
                    mapping.setType(MetadataMappingType.embed);
                    db.insertMetadataMapping(internalCatId, mapping);
                }
            }
        }

        private void createCatalogInfo(long internalCatId) throws Exception
        {
            JSONObject info = new JSONObject();
            // Catalog info is a JSON object holding only the creation time, formatted by
            // DateUtils.
            info.put("date_created", DateUtils.dateToString(new Date(), true));
            db.saveCatalogInfo(internalCatId, info.toString());
        }

        /**
         * Adds a "collection" mapping type whose documents are children of "asset" through
         * "_parent", with two stored string properties: collection_id and elementType.
         */
        private static void createCollectionType(long internalCatId) throws Exception
        {
            JSONObject jsonCollectionType = new JSONObject();

            JSONObject fields = new JSONObject();
            jsonCollectionType.put("collection", fields);

            JSONObject parentField = new JSONObject();
            fields.put("_parent", parentField);
            parentField.put("type", "asset");

            ElasticSearchServer.addAllConfig(fields, false);

            JSONObject propertiesField = new JSONObject();
            fields.put("properties", propertiesField);

            JSONObject propertyDef = new JSONObject();
            propertyDef.put("type", "string");
            propertyDef.put("store", "yes");
            propertiesField.put("collection_id", propertyDef);

            propertyDef = new JSONObject();
            propertyDef.put("type", "string");
            propertyDef.put("store", "yes");
            propertiesField.put("elementType", propertyDef);

            ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatId), "collection", jsonCollectionType.toString());
        }

        /**
         * Adds a "checkout" child type of "asset" holding who checked an asset out and when.
         * user_id is matched whole through the keyword analyzer, and user_name through
         * lowercase_keyword.
         */
        private static void createCheckoutType(long internalCatId) throws Exception
        {
            JSONObject props = new JSONObject();
            props.put("user_id", new JSONObject().put("type", "string").put("analyzer", "keyword"));
            props.put("user_name", new JSONObject().put("type", "string").put("analyzer", "lowercase_keyword"));
            props.put("user_full_name", new JSONObject().put("type", "string").put("store", "yes"));
            props.put("checkout_time", new JSONObject().put("type", "date"));

            JSONObject parent = new JSONObject();
            parent.put("type", "asset");

            JSONObject checkout = new JSONObject();
            ElasticSearchServer.addAllConfig(checkout, false);
            checkout.put("_parent", parent);
            checkout.put("properties", props);

            JSONObject checkoutType = new JSONObject();
            checkoutType.put("checkout", checkout);

            ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatId), "checkout", checkoutType.toString());
        }

        /**
         * Adds "version" and "interim_version" as child types of "asset". Both are built from the
         * same mapping object, so their properties are identical. It needs only the catalog id.
         */
        public static void createVersionTypes(long internalCatId) throws Exception
        {
            JSONObject props = new JSONObject();
            props.put("content_version", new JSONObject().put("type", "string").put("analyzer", "keyword"));
            props.put("cause", new JSONObject().put("type", "string"));
            props.put("user_name", new JSONObject().put("type", "string").put("analyzer", "lowercase_keyword"));
            props.put("comment", new JSONObject().put("type", "string"));
            props.put("metadata", new JSONObject().put("type", "string"));
            props.put("date", new JSONObject().put("type", "date"));

            JSONObject parent = new JSONObject();
            parent.put("type", "asset");

            JSONObject version = new JSONObject();
            ElasticSearchServer.addAllConfig(version, false);
            version.put("_parent", parent);
            version.put("properties", props);

            JSONObject versionType = new JSONObject();
            versionType.put("version", version);

            ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatId), "version", versionType.toString());

            JSONObject interimVersionType = new JSONObject();
            interimVersionType.put("interim_version", version);

            ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatId), "interim_version", interimVersionType.toString());
        }

        /**
         * Builds a FieldDefinition from one template entry. "Field Name" and "Field Type" are
         * required, and every other key falls back to false or 0 when absent.
         */
        private void insertFieldDefinition(Map<String, Object> field, long catalogId, boolean isSystem, DB db) throws Exception
        {
            FieldDefinition fd = new FieldDefinition();

            String name = field.get("Field Name").toString();
            fd.setSystemName(name);

            int dataType = FieldDefinition.stringToDatatype(field.get("Field Type").toString());
            fd.setType(dataType);

            boolean multivalued = false;
            Object o = field.get("Multiple Values Flag");
            if (null != o)
            {
                // Boolean.valueOf on the text gives true only for "true" in any letter case.
                // Integer.valueOf below throws NumberFormatException on non-numeric text, which
                // aborts the creation.
                multivalued = Boolean.valueOf(o.toString());
            }
            fd.setMultivalued(multivalued);

            int textLength = 0;
            o = field.get("Text Length");
            if (null != o)
            {
                textLength = Integer.valueOf(o.toString());
            }
            fd.setMaxLength(textLength);

            int decimalDigits = 0;
            o = field.get("Decimal Digits");
            if (null != o)
            {
                decimalDigits = Integer.valueOf(o.toString());
            }
            fd.setPrecision(decimalDigits);

            boolean displayTime = false;
            o = field.get("Display Time Flag");
            if (null != o)
            {
                displayTime = Boolean.valueOf(o.toString());
            }
            fd.setShowTime(displayTime);

            boolean predefOnly = false;
            o = field.get("Predefined List Only");
            if (null != o)
            {
                predefOnly = Boolean.valueOf(o.toString());
            }
            fd.setUsePredefinedOnly(predefOnly);

            boolean hierarchical = false;
            o = field.get("IsHierarchical");
            if (null != o)
            {
                hierarchical = Boolean.valueOf(o.toString());
            }
            if (hierarchical)
            {
                // hierarchical fields are always marked as having predefined values,
                // even when the template's "Predefined Values" is missing
                fd.setHasPredefinedValues(true);
            }
            fd.setHierarchical(hierarchical);


            o = field.get("Predefined Values");
            if (o != null)
            {
                if (hierarchical)
                {
                    // Hierarchical fields read "Predefined Values" as a nested list of strings and
                    // sublists. Flat fields take it as a plain string list and get the
                    // has-predefined flag only when the list exists.
                    List<NestedValue> nestedValueList = objectListToNestedValueList((List) o);
                    fd.setNestedPredefinedValues(nestedValueList);
                }
                else
                {
                    List<String> predefinedValues = (List<String>) o;
                    fd.setPredefinedValues(predefinedValues);
                    fd.setHasPredefinedValues(true);
                }
            }

            o = field.get("Default Values");
            if (o != null)
            {
                List<String> defaultValues = (List<String>) o;
                fd.setDefaultValues(defaultValues);
            }

            fd.setSystemField(isSystem);
            // The definition returned by the database replaces the local one before being
            // collected, so the asset mapping is built from what was actually stored.
            fd = db.insertFieldDefinition(catalogId, fd);
            addedFieldDefs.add(fd);
        }

        /**
         * Grants the membership by catalog name, then clears the administrator's cached catalog
         * data and bumps the permissions change number. These cache steps run inside the
         * transaction, before execute returns.
         */
        private void addAdminToCatalog() throws DamEspException
        {
            List<UserCatalogInfo> memberships = new ArrayList<UserCatalogInfo>();

            UserCatalogInfo membership = new UserCatalogInfo("administrator", catalog.getName(), "Catalog Administrator");
            memberships.add(membership);

            db.addOrUpdateCatalogMemberships(memberships);

            Set<String> users = new HashSet<String>();
            users.add("administrator");
            SessionFactory.getInstance().invalidateCatalogDataCache(null, users);
            Cache.incrementChangeStatusNumber(this.catalog.getCatalogId(), ChangeStatusType.permissionsModified);
        }

        /**
         * Recursively converts a template list: each string becomes a value, and a list that
         * follows a string becomes that value's children. For example, ["A", ["A1", "A2"], "B"]
         * gives A with children A1 and A2, then B. A list with no preceding string is dropped.
         */
        private List<NestedValue> objectListToNestedValueList(List<?> list)
        {
            List<NestedValue> nestedValueList = new ArrayList<NestedValue>();

            List<Object> objectList = (List<Object>) list;
            for (int i = 0; i < objectList.size(); i++)
            {
                Object o = objectList.get(i);
                if (o instanceof String)
                {
                    nestedValueList.add(new NestedValue((String) o));
                }
                else
                {
                    if (nestedValueList.size() > 0) {
                        // a nested list holds the children of the preceding string value
                        NestedValue nestedValue = nestedValueList.get(nestedValueList.size() - 1);
                        // setChildren is given the converted sublist, so a second list after the
                        // same string replaces the children set by the first.
                        nestedValue.setChildren(objectListToNestedValueList((List) o));
                    }
                }
            }
            return nestedValueList;
        }

        /**
         * The catalog's own detail wins over the default. When both are null, nothing is stored,
         * and lookups by that token then return null.
         */
        private static void catalogTokenToAttributes(Catalog cat, Map<String, String> attributes, CatalogDetail tok, String defaultVal)
        {
            String val = cat.getDetail(tok);
            if (val == null)
            {
                val = defaultVal;
            }

            if (val != null)
            {
                attributes.put(tok.token(), val);
            }
        }
    }
}
