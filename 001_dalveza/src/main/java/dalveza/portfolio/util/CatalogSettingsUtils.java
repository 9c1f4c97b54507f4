package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FileType;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.service.rest.v1.mappers.FileTypeJsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmlwise.XmlElement;

/**
 * Writes the catalog settings that the database keeps as text (table catalog_setting): the preview,
 * cataloging options, path exclusion and ingest settings as XML, the allowed file types as JSON.
 * DtoFactory and DB read them back. The names of the elements, attributes and keys are the constants
 * of the nested enums.
 * <p>
 * Catalog templates (CatalogProperties.plist) hold the same data as plist values: "Excluded File
 * Names" is a list of dictionaries with the keys type (a PathExclusionTypes name) and text; "Catalog
 * All File Types" is a boolean; "File Types" is a list of dictionaries with the keys title, enabled
 * and extensions (a list of extensions, lower case and without the dot).
 */
@SuppressWarnings("nls")
public class CatalogSettingsUtils
{
	private static final Logger log = LoggerFactory.getLogger(CatalogSettingsUtils.class);

	/** the elements of the preview settings */
	public enum PreviewXml
	{
		diskPreviewsEnabled,
		storageType,
		diskPreviewPath,
		maxDimension,
		jpegCompression,
		audioVideoPreviewsEnabled,
		maxVideoResolution,
		limitVideoDurationEnabled,
		maxVideoDuration
	}

	/** the elements of the cataloging options */
	public enum CatalogingOptionsXml
	{
		language,
		parseKeywords,
		extractMetadata,
		indexDocumentText,
		keywordsFromPathStyle,
		thumbnailSize,
		useConstrainedIngest
	}

	/** the path exclusion elements and their attributes */
	public enum PathExclusionXml
	{
		exclusion,
		type,
		text
	}

	/** how a path exclusion matches a component of a path */
	public enum PathExclusionTypes
	{
		startsWith,
		contains,
		endsWith
	}

	/** the elements and attributes of the ingest settings */
	public enum IngestSettingsXml
	{
		headerText,
		fields,
		field,
		id,
		required
	}

	/** the keys of the allowed file types */
	public enum FileTypeJson
	{
		allowAllFileTypes,
		fileTypes,
		title,
		enabled,
		extensions
	}

	private static final String kPreviewRoot = "preview";
	private static final String kCatalogingOptionsRoot = "catalogingOptions";
	private static final String kPathExclusionsRoot = "pathExclusions";
	private static final String kIngestSettingsRoot = "ingestSettings";

	private static final String kPlistAllFileTypes = "Catalog All File Types";
	private static final String kPlistFileTypes = "File Types";

	private static void addElement(XmlElement parent, Enum<?> name, Object value)
	{
		if (value != null)
		{
			parent.add(new XmlElement(name.toString(), value.toString()));
		}
	}

	private static XmlElement exclusionElement(String type, String text)
	{
		XmlElement el = new XmlElement(PathExclusionXml.exclusion.toString());
		el.setAttribute(PathExclusionXml.type.toString(), type);
		el.setAttribute(PathExclusionXml.text.toString(), text);
		return el;
	}

	public static String diskPreviewXml(DiskPreviewInfo dpi)
	{
		XmlElement root = new XmlElement(kPreviewRoot);
		addElement(root, PreviewXml.diskPreviewsEnabled, dpi.isDiskPreviewsEnabled());
		addElement(root, PreviewXml.storageType, dpi.getStorageType());
		addElement(root, PreviewXml.diskPreviewPath, dpi.getDiskPreviewPath());
		addElement(root, PreviewXml.maxDimension, dpi.getMaxDimension());
		addElement(root, PreviewXml.jpegCompression, dpi.getJpegCompression());
		addElement(root, PreviewXml.audioVideoPreviewsEnabled, dpi.isAudioVideoPreviewsEnabled());
		addElement(root, PreviewXml.maxVideoResolution, dpi.getMaxVideoResolution());
		addElement(root, PreviewXml.limitVideoDurationEnabled, dpi.isLimitVideoDurationEnabled());
		addElement(root, PreviewXml.maxVideoDuration, dpi.getMaxVideoDuration());
		return root.toXml();
	}

	/**
	 * @param catalogId the internal id of the catalog the options are for
	 */
	public static String catalogingOptionsXml(long catalogId, CatalogingOptions options)
	{
		if (options.getLocale() == null)
		{
			log.debug("cataloging options without language for catalog " + catalogId);
		}
		XmlElement root = new XmlElement(kCatalogingOptionsRoot);
		addElement(root, CatalogingOptionsXml.language, options.getLocale());
		addElement(root, CatalogingOptionsXml.parseKeywords, options.getParseKeywords());
		addElement(root, CatalogingOptionsXml.extractMetadata, options.getExtractMetadata());
		addElement(root, CatalogingOptionsXml.indexDocumentText, options.getIndexDocumentText());
		addElement(root, CatalogingOptionsXml.keywordsFromPathStyle, options.getKeywordsFromPathStyle());
		addElement(root, CatalogingOptionsXml.thumbnailSize, options.getThumbnailSize());
		addElement(root, CatalogingOptionsXml.useConstrainedIngest, options.getUseConstrainedIngest());
		return root.toXml();
	}

	public static String pathExclusionXml(ExclusionInfo exclusionInfo)
	{
		XmlElement root = new XmlElement(kPathExclusionsRoot);
		if (exclusionInfo.getPathExclusions() != null)
		{
			for (Attribute exclusion : exclusionInfo.getPathExclusions())
			{
				root.add(exclusionElement(exclusion.getName(), exclusion.getValue()));
			}
		}
		return root.toXml();
	}

	/**
	 * @param pathExclusionPlistData the "Excluded File Names" of a catalog template: dictionaries with
	 *        the keys type and text
	 */
	@SuppressWarnings("unchecked")
	public static String pathExclusionSettingsXmlFromPlistData(List<Object> pathExclusionPlistData)
	{
		XmlElement root = new XmlElement(kPathExclusionsRoot);
		if (pathExclusionPlistData != null)
		{
			for (Object o : pathExclusionPlistData)
			{
				Map<String, Object> exclusion = (Map<String, Object>) o;
				root.add(exclusionElement(String.valueOf(exclusion.get(PathExclusionXml.type.toString())),
						String.valueOf(exclusion.get(PathExclusionXml.text.toString()))));
			}
		}
		return root.toXml();
	}

	/**
	 * @return the path exclusion as a catalog template holds it
	 */
	public static Map<String, Object> pathExclusionAttributeToMapForPlist(Attribute exclusion)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(PathExclusionXml.type.toString(), exclusion.getName());
		result.put(PathExclusionXml.text.toString(), exclusion.getValue());
		return result;
	}

	public static String allowedFileTypesJson(ExclusionInfo exclusionInfo) throws JSONException
	{
		JSONObject result = new JSONObject();
		result.put(FileTypeJson.allowAllFileTypes.toString(), exclusionInfo.getAllowAllFileTypes());
		JSONArray fileTypes = new JSONArray();
		if (exclusionInfo.getFileTypes() != null)
		{
			FileTypeJsonMapper.ToJson mapper = new FileTypeJsonMapper.ToJson();
			for (FileType ft : exclusionInfo.getFileTypes())
			{
				fileTypes.put(mapper.map(ft));
			}
		}
		result.put(FileTypeJson.fileTypes.toString(), fileTypes);
		return result.toString();
	}

	/**
	 * Sets the allowed file types of exclusionInfo from a catalog template's properties ("Catalog All
	 * File Types" and "File Types"); a property the template lacks leaves its setting as it is.
	 */
	@SuppressWarnings("unchecked")
	public static void populateFileTypesFromPlistData(Map<String, Object> plist, ExclusionInfo exclusionInfo)
	{
		Object allowAll = plist.get(kPlistAllFileTypes);
		if (allowAll != null)
		{
			exclusionInfo.setAllowAllFileTypes(Boolean.parseBoolean(allowAll.toString()));
		}

		List<Object> plistTypes = (List<Object>) plist.get(kPlistFileTypes);
		if (plistTypes != null)
		{
			List<FileType> fileTypes = new ArrayList<FileType>();
			for (Object o : plistTypes)
			{
				Map<String, Object> plistType = (Map<String, Object>) o;
				FileType ft = new FileType();
				Object title = plistType.get(FileTypeJson.title.toString());
				ft.setTitle(title == null ? null : title.toString());
				ft.setEnabled(Boolean.TRUE.equals(plistType.get(FileTypeJson.enabled.toString())));
				List<Object> extensions = (List<Object>) plistType.get(FileTypeJson.extensions.toString());
				if (extensions != null)
				{
					String[] values = new String[extensions.size()];
					for (int i = 0; i < values.length; i++)
					{
						values[i] = extensions.get(i).toString();
					}
					ft.setExtensions(values);
				}
				fileTypes.add(ft);
			}
			exclusionInfo.setFileTypes(fileTypes.toArray(new FileType[fileTypes.size()]));
		}
	}

	public static String ingestConfigXml(IngestConfig ingestConfig)
	{
		XmlElement root = new XmlElement(kIngestSettingsRoot);
		addElement(root, IngestSettingsXml.headerText, ingestConfig.getHeaderText());
		XmlElement fields = new XmlElement(IngestSettingsXml.fields.toString());
		root.add(fields);
		if (ingestConfig.getFields() != null)
		{
			for (IngestField f : ingestConfig.getFields())
			{
				XmlElement field = new XmlElement(IngestSettingsXml.field.toString());
				field.setAttribute(IngestSettingsXml.id.toString(), f.getFieldDefinition().getId());
				field.setAttribute(IngestSettingsXml.required.toString(), Boolean.toString(f.isRequired()));
				fields.add(field);
			}
		}
		return root.toXml();
	}
}
