/*
 * Exports one catalog's settings as a template by writing four plist files into a new, randomly
 * named directory under the custom templates directory. invoke first checks the name, the catalog,
 * the session and the administer permission. It then reads everything through one DB instance and
 * writes the files in a fixed order. CatalogProperties.plist holds the name, path exclusions,
 * file-type settings and path-keyword style. SystemFields.plist and CustomFields.plist hold the
 * field definitions, split by isSystemField, and Mappings.plist holds the metadata mappings. Two
 * private helpers turn each field definition or mapping into the key/value map that Plist.store
 * writes.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FileType;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.CatalogSettingsUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmlwise.Plist;

/**
 * A single-use command: the constructor only stores its arguments, and all validation and file
 * writing happen in invoke.
 */
public class CreateCatalogTemplate implements Invocable<Void>
{
  private static final Logger log =
          LoggerFactory.getLogger(CreateCatalogTemplate.class);

  private String sessionId;
  private String catalogId;
  private String name;

  /**
   * These strings become keys inside the written plist files, so changing any of them changes the
   * template file content.
   */
  private static final String NAME_KEY = "Name";
  private static final String EXCLUDED_FILE_NAMES_KEY = "Excluded File Names";
  private static final String PATH_KEYWORDS_CRITERIA_KEY = "Path Keywords Criteria";
  private static final String SYSTEM_FIELDS_KEY = "System Fields";
  private static final String CUSTOM_FIELDS_KEY = "Custom Fields";
  private static final String DEFAULT_MAPPINGS_KEY = "Default Mappings";
  private static final String FIELD_NAME_KEY = "Field Name";
  private static final String FIELD_TYPE_KEY = "Field Type";
  private static final String MULTIPLE_VALUES_KEY = "Multiple Values Flag";
  private static final String TEXT_LENGTH_KEY = "Text Length";
  private static final String DECIMAL_DIGITS_KEY = "Decimal Digits";
  private static final String DISPLAY_TIME_KEY = "Display Time Flag";
  private static final String PREDEFINED_LIST_ONLY_KEY = "Predefined List Only";
  private static final String IS_HIERARCHICAL_KEY = "IsHierarchical";
  private static final String PREDEFINED_VALUES_KEY = "Predefined Values";
  private static final String DEFAULT_VALUES_KEY = "Default Values";
  private static final String CODE_KEY = "Code";
  private static final String IMPORT_FLAG_KEY = "Import Flag";
  private static final String EXPORT_FLAG_KEY = "Export Flag";

  public CreateCatalogTemplate(String sessionId, String catalogId, String name)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.name = name;
  }

  @Override
  public Void invoke() throws DamEspException
  {
    log.debug("CreateCatalogTemplate_Impl.invoke");

    // The name and catalog are checked before the session, because checkSessionId is bound to the
    // catalog id; creating a template requires canAdministerCatalog.
    ValidationUtils.checkNullOrEmptyParameter(name, "name");
    ImplementationUtils.checkValidCatalog(catalogId);
    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
    ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);

    File customTemplatesDir = Manifest.getCustomTemplatesDirectory();

    // mkdirs also creates any missing parent directories and returns false if nothing could be
    // created, which is turned into an UnexpectedError.
    if (!customTemplatesDir.exists())
    {
       Boolean directoriesCreated = customTemplatesDir.mkdirs();

       if (!directoriesCreated)
       {
          throw new DamEspException(FaultCode.UnexpectedError, "unable to create custom template directories");
       }
    }

    // A random UUID gives each template its own directory, so repeated exports, even with the same
    // name, never write into each other's files.
    String templateDirName = UUID.randomUUID().toString();

    File templateDir = new File(customTemplatesDir + File.separator + templateDirName);

    // Plain mkdir is enough because the parent was ensured above; it returns false when the
    // directory cannot be made or already exists.
    Boolean directoryCreated = templateDir.mkdir();

    if (!directoryCreated)
    {
       throw new DamEspException(FaultCode.UnexpectedError, "unable to create custom template directory");
    }

    DB db = null;

    try
    {
       db = new DB();
       // Every later DB read is keyed by this internal numeric id rather than by the catalog GUID.
       long internalCatId = db.getInternalCatalogIdFromGuid(catalogId);

       //----------------------------------
       // Create the catalog properties file
       //----------------------------------

       Map<String, Object> catalogProperties = new HashMap<String, Object>();
       catalogProperties.put(NAME_KEY, name);

       ExclusionInfo exclusionInfo = db.getExclusionInfo(internalCatId);
       List<Map<String, Object>> pathExclusionMaps = new ArrayList<Map<String, Object>>();

       // When there are no path exclusions, the key is still written, holding an empty list.
       if (exclusionInfo.getPathExclusions() != null)
       {
          for (Attribute exclusionAttr : exclusionInfo.getPathExclusions())
          {
             pathExclusionMaps.add(CatalogSettingsUtils.pathExclusionAttributeToMapForPlist(exclusionAttr));
          }
       }

       catalogProperties.put(EXCLUDED_FILE_NAMES_KEY, pathExclusionMaps);

       catalogProperties.put("Catalog All File Types", exclusionInfo.getAllowAllFileTypes());

       List<Map<String, Object>> fileTypes = new ArrayList<Map<String, Object>>();

       if (exclusionInfo.getFileTypes() != null)
       {
          for (FileType ft :  exclusionInfo.getFileTypes())
          {
             Map<String, Object> fileType = new HashMap<String, Object>();

             // The title is written only when it is present and non-empty, and enabled is always
             // written. Extensions are stored as a List, which Plist.store can write.
             if (ft.getTitle() != null && !ft.getTitle().isEmpty())
             {
                fileType.put(CatalogSettingsUtils.FileTypeJson.title.toString(), ft.getTitle());
             }

             fileType.put(CatalogSettingsUtils.FileTypeJson.enabled.toString(), ft.isEnabled());

             if (ft.getExtensions() != null)
             {
                fileType.put(CatalogSettingsUtils.FileTypeJson.extensions.toString(), Arrays.asList(ft.getExtensions()));
             }

             fileTypes.add(fileType);
          }
       }

       catalogProperties.put("File Types", fileTypes);

       CatalogingOptions options = db.getCatalogingOptions(internalCatId);
       catalogProperties.put(PATH_KEYWORDS_CRITERIA_KEY, options.getKeywordsFromPathStyle());

       // The template directory is brand new, so createNewFile simply creates an empty file that
       // Plist.store then fills.
       File catalogPropertiesFile = new File(templateDir + File.separator + "CatalogProperties.plist");

       try
       {
          catalogPropertiesFile.createNewFile();
          catalogPropertiesFile.setWritable(true);
          Plist.store(catalogProperties, catalogPropertiesFile);
       }
       catch (IOException e)
       {
          log.error(e.getMessage(), e);
          throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
       }

       //-------------------------------------------
       // Create the system and custom fields files
       //-------------------------------------------

       Map<String, Object> systemFields = new HashMap<String, Object>();
       Map<String, Object> customFields = new HashMap<String, Object>();

       List<FieldDefinition> fieldDefs = db.getFieldDefinitions(internalCatId);

       // The set holds the same FieldDefinition objects as fieldDefs. Predefined values filled in
       // through it are therefore visible when the loop below walks the list.
       Set<FieldDefinition> fieldDefSet = new HashSet<FieldDefinition>(fieldDefs);

       //Make sure hierarchical field value predefined values are populated.
       db.populatePredefinedValues(fieldDefSet, true);

       //Load up the non-hierarchical field values:
       db.populatePredefinedValues(fieldDefSet, false);

       List<Map<String, Object>> systemFieldDefMaps = new ArrayList<Map<String, Object>>();
       List<Map<String, Object>> customFieldDefMaps = new ArrayList<Map<String, Object>>();

       // Output order follows the order of getFieldDefinitions; each definition goes to exactly
       // one of the two files.
       for (FieldDefinition fieldDef : fieldDefs)
       {
          if (fieldDef.isSystemField())
          {
             systemFieldDefMaps.add(makeFieldDefinitionMapForPlist(fieldDef));
          }
          else
          {
             customFieldDefMaps.add(makeFieldDefinitionMapForPlist(fieldDef));
          }
       }

       // Each fields file has a dictionary root with a single key whose value is the list of field
       // maps.
       systemFields.put(SYSTEM_FIELDS_KEY, systemFieldDefMaps);
       customFields.put(CUSTOM_FIELDS_KEY, customFieldDefMaps);

       File systemFieldsFile = new File(templateDir + File.separator + "SystemFields.plist");

       try
       {
          systemFieldsFile.createNewFile();
          systemFieldsFile.setWritable(true);
          Plist.store(systemFields, systemFieldsFile);
       }
       catch (IOException e)
       {
          log.error(e.getMessage(), e);
          throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
       }

       File customFieldsFile = new File(templateDir + File.separator + "CustomFields.plist");

       try
       {
          customFieldsFile.createNewFile();
          customFieldsFile.setWritable(true);
          Plist.store(customFields, customFieldsFile);
       }
       catch (IOException e)
       {
          log.error(e.getMessage(), e);
          throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
       }

       //----------------------------
       // Create the mappings file
       //----------------------------

       Map<String, FieldDefinition> fieldDefIdMap = db.getFieldDefinitionIdMap(internalCatId);
       List<MetadataDefinition> metadataDefs = db.getMetadataDefinitions();

       List<Map<String, Object>> mappingsForPlist = new ArrayList<Map<String, Object>>();
       List<MetadataMapping> mappingList = db.getMetadataMappings(internalCatId);

       // One plist entry is produced per stored mapping, in DB order.
       for (MetadataMapping mapping : mappingList)
       {
          mappingsForPlist.add(makeMetadataMappingMapForPlist(mapping, fieldDefIdMap, metadataDefs));
       }

       Map<String, Object> mappingsMap = new HashMap<String, Object>();
       mappingsMap.put(DEFAULT_MAPPINGS_KEY, mappingsForPlist);

       File mappingsFile = new File(templateDir + File.separator + "Mappings.plist");

       try
       {
          mappingsFile.createNewFile();
          mappingsFile.setWritable(true);
          Plist.store(mappingsMap, mappingsFile);
       }
       catch (IOException e)
       {
         e.printStackTrace();
       }

       // The Void result is always null; the created directory and files are the only output.
       return null;
    }
    catch (Exception e)
    {
       log.error(e.getMessage(), e);
       throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
    }
  }

  /**
   * Builds up a plist map representing a field definition, its metadata,
   * and predefined values.
   *
   * @param fieldDef The field definition to convert to plist
   * @return A map
   */
  private Map<String, Object> makeFieldDefinitionMapForPlist(FieldDefinition fieldDef)
  {
     Map<String, Object> fieldDefMap = new HashMap<String, Object>();

     // Fields are identified by system name, not display name, so the name stays stable.
     fieldDefMap.put(FIELD_NAME_KEY, fieldDef.getSystemName());
     fieldDefMap.put(FIELD_TYPE_KEY, FieldDefinition.datatypeToString(fieldDef.getType()));
     fieldDefMap.put(MULTIPLE_VALUES_KEY, fieldDef.isMultivalued());

     // type-specific settings: 0 = text, 2 = numeric, 3 = date
     switch (fieldDef.getType())
     {
        case 0:

           fieldDefMap.put(TEXT_LENGTH_KEY, fieldDef.getMaxLength());
           break;

        case 2:

           fieldDefMap.put(DECIMAL_DIGITS_KEY, fieldDef.getPrecision());
           break;

        case 3:

           fieldDefMap.put(DISPLAY_TIME_KEY, fieldDef.getShowTime());
           break;

        default:
           // do nothing
           break;
     }

     fieldDefMap.put(PREDEFINED_LIST_ONLY_KEY, fieldDef.getUsePredefinedOnly());
     fieldDefMap.put(IS_HIERARCHICAL_KEY, fieldDef.isHierarchical());

     // Hierarchical fields store their predefined values as the nested structure from NestedValue.
     // Flat fields store the plain list, and fields without predefined values omit the key
     // entirely.
     if (fieldDef.isHierarchical() && fieldDef.getHasPredefinedValues())
     {
        List<NestedValue> nestedValueList = fieldDef.getNestedPredefinedValues();
        List<Object> plistValues = NestedValue.getNestedValueListForPlist(nestedValueList);
        fieldDefMap.put(PREDEFINED_VALUES_KEY, plistValues);
     }
     else if(fieldDef.getHasPredefinedValues())
     {
        fieldDefMap.put(PREDEFINED_VALUES_KEY, fieldDef.getPredefinedValues());
     }

     // Default Values is written only when the list has at least one entry; getDefaultValues is
     // expected to be non-null.
     if (fieldDef.getDefaultValues().size() > 0)
     {
        fieldDefMap.put(DEFAULT_VALUES_KEY, fieldDef.getDefaultValues());
     }

     return fieldDefMap;
  }

  /**
   * Builds one mapping entry: the field's system name, the tag of the matching metadata definition
   * under Code, and two flags derived from the mapping type.
   */
  private Map<String, Object> makeMetadataMappingMapForPlist(MetadataMapping mapping,
                                                            Map<String, FieldDefinition> fieldDefIdMap,
                                                            List<MetadataDefinition> metadataDefs)
  {
     Map<String, Object> metadataMappingMap = new HashMap<String, Object>();

     // The mapping's field definition id is expected to be present in fieldDefIdMap, since its
     // system name is read right away.
     FieldDefinition fieldDef = fieldDefIdMap.get(mapping.getFieldDefinitionId());
     metadataMappingMap.put(FIELD_NAME_KEY, fieldDef.getSystemName());

     // This is a linear scan where the first definition with an equal id wins. If none matches,
     // the entry is written without a Code key.
     for (MetadataDefinition metadataDef : metadataDefs)
     {
        if (metadataDef.getId().equals(mapping.getMetadataDefinitionId()))
        {
           metadataMappingMap.put(CODE_KEY, metadataDef.getTag());
           break;
        }
     }

     // The flags derive from a single type. An extract mapping gives Import true and Export false,
     // embed gives the reverse, and any other type gives false for both.
     metadataMappingMap.put(IMPORT_FLAG_KEY, mapping.getType() == MetadataMappingType.extract);
     metadataMappingMap.put(EXPORT_FLAG_KEY, mapping.getType() == MetadataMappingType.embed);

     return metadataMappingMap;
  }
}
