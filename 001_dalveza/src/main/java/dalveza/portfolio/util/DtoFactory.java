/*
 * Turns stored catalog setting strings, XML or JSON, into DTOs: disk preview info, exclusion info,
 * cataloging options and catalog view settings. Each builder parses the text with Xmlwise, reads
 * child element values through getElementValue and copies them into a new DTO. Three builders
 * catch any exception, log it with the raw input and return null.
 * exclusionInfoFromCatalogSettingData instead logs its parse errors and returns its object,
 * keeping whatever was set before the failure.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogViewSettings;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FileType;
import dalveza.portfolio.server.service.rest.v1.mappers.FileTypeJsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmlwise.XmlElement;
import xmlwise.XmlParseException;
import xmlwise.Xmlwise;

@SuppressWarnings("nls")
public class DtoFactory
{
	private static final Logger log = LoggerFactory.getLogger(DtoFactory.class);

	/**
	 * Returns the text of the first child element named tag, or null when there is none; later
	 * elements with the same name are ignored.
	 */
	public static String getElementValue(XmlElement root, String tag)
	{
		String result = null;
		List<XmlElement> elements = root.get(tag);
		if (elements != null && !elements.isEmpty()) {
			XmlElement el = elements.get(0);
			result = el.getValue();
		}
		return result;
	}

	/**
	 * The enum constant's toString is used as the tag name, so the settings enums must spell the
	 * element names exactly.
	 */
	public static String getElementValue(XmlElement root, Enum<?> e)
	{
		return getElementValue(root, e.toString());
	}

	/**
	 * Numeric fields go through Integer.valueOf, so a missing element (null) throws
	 * NumberFormatException and the whole result becomes null. Missing boolean elements just
	 * become false, because Boolean.valueOf(null) is false.
	 */
	public static DiskPreviewInfo diskPreviewInfoFromXml(String xml)
	{
		DiskPreviewInfo result = null;
		try {
			DiskPreviewInfo dpi = new DiskPreviewInfo();
			XmlElement root = Xmlwise.createXml(xml);
			dpi.setDiskPreviewsEnabled(Boolean.valueOf(getElementValue(root,
						CatalogSettingsUtils.PreviewXml.diskPreviewsEnabled)));
			String storageType = getElementValue(root, CatalogSettingsUtils.PreviewXml.storageType);
			// A missing storageType defaults to disk; an unknown name makes valueOf throw, and the
			// method returns null.
			dpi.setStorageType((storageType == null ? DiskPreviewInfo.StorageType.disk :
						DiskPreviewInfo.StorageType.valueOf(storageType)));
			dpi.setDiskPreviewPath(getElementValue(root,
						CatalogSettingsUtils.PreviewXml.diskPreviewPath));
			dpi.setMaxDimension(Integer.valueOf(getElementValue(root,
						CatalogSettingsUtils.PreviewXml.maxDimension)));
			dpi.setJpegCompression(Integer.valueOf(getElementValue(root,
						CatalogSettingsUtils.PreviewXml.jpegCompression)));
			dpi.setAudioVideoPreviewsEnabled(Boolean.valueOf(getElementValue(root,
						CatalogSettingsUtils.PreviewXml.audioVideoPreviewsEnabled)));
			dpi.setMaxVideoResolution(Integer.valueOf(getElementValue(root,
						CatalogSettingsUtils.PreviewXml.maxVideoResolution)));
			dpi.setLimitVideoDurationEnabled(Boolean.valueOf(getElementValue(root,
						CatalogSettingsUtils.PreviewXml.limitVideoDurationEnabled)));
			dpi.setMaxVideoDuration(Integer.valueOf(getElementValue(root,
						CatalogSettingsUtils.PreviewXml.maxVideoDuration)));
			// result is assigned only after every setter has succeeded, so callers never receive a
			// partly filled object.
			result = dpi;
		} catch (Exception e) {
			log.error("couldn't parse diskpreview xml [" + xml + "]", e);
		}
		return result;
	}

	/**
	 * Attribute names read from each path exclusion element, resolved once from the enum.
	 */
	private static final String kType = CatalogSettingsUtils.PathExclusionXml.type.toString();
	private static final String kText = CatalogSettingsUtils.PathExclusionXml.text.toString();

	public static ExclusionInfo exclusionInfoFromCatalogSettingData(String pathExclusionXml,
														String allowedFileTypesJson)
	{
		ExclusionInfo result = new ExclusionInfo();
		if (pathExclusionXml != null) {
			try {
				XmlElement root = Xmlwise.createXml(pathExclusionXml);
				List<Attribute> pathExclusions = new ArrayList<Attribute>();
				// Each direct child of the root becomes one Attribute of (type, text), in document
				// order. The exclusions are stored only if the whole loop succeeds, so a failure
				// leaves none set.
				for (XmlElement el : root) {
					String text = el.getAttribute(kText);
					String type = el.getAttribute(kType);
					pathExclusions.add(new Attribute(type, text));
				}//for
				result.setPathExclusions(pathExclusions.toArray(new Attribute[] {}));
			} catch (Exception e) {
				log.error("couldn't parse path exclusion xml [" + pathExclusionXml + "]", e);
			}
		}
		if (allowedFileTypesJson != null) {
			try {
				JSONObject fileTypesRoot = new JSONObject(allowedFileTypesJson);
				String kAllowAllFileTypes = CatalogSettingsUtils.FileTypeJson.allowAllFileTypes
															.toString();
				String kFileTypes = CatalogSettingsUtils.FileTypeJson.fileTypes.toString();
				// When the key is absent, all file types are allowed, matching the case with no
				// JSON at all.
				result.setAllowAllFileTypes(fileTypesRoot.optBoolean(kAllowAllFileTypes,
																		Boolean.TRUE.booleanValue()));
				JSONArray jsonTypes = fileTypesRoot.optJSONArray(kFileTypes);
				// Without a fileTypes array, no file types are set on the result.
				if (jsonTypes != null) {
					FileType[] fileTypes = new FileType[jsonTypes.length()];
					FileTypeJsonMapper.FromJson mapper = new FileTypeJsonMapper.FromJson();
					for (int i = 0; i < jsonTypes.length(); ++i) {
						fileTypes[i] = mapper.map(jsonTypes.getJSONObject(i));
					}
					result.setFileTypes(fileTypes);
				}
			} catch (JSONException e) {
				// The exception itself is not logged. The allow flag may already have been set
				// before the array failed to parse, and path exclusions are kept.
				log.error("couldn't parse file types json [" + allowedFileTypesJson + "]");
			}
		} else {
			// no json found, allow all file types
			result.setAllowAllFileTypes(true);
		}
		return result;
	}

	/**
	 * Unlike the preview parser, each option is set only when its element exists, so absent
	 * elements keep the CatalogingOptions defaults. A malformed integer for keywordsFromPathStyle
	 * or thumbnailSize still makes the whole result null.
	 */
	public static CatalogingOptions catalogingOptionsFromXml(String xml)
	{
		CatalogingOptions result = null;
		try {
			CatalogingOptions options = new CatalogingOptions();
			XmlElement root = Xmlwise.createXml(xml);
			String value = null;
			value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.language);
			if (value != null) { options.setLocale(value); }

			value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.parseKeywords);
			if (value != null) { options.setParseKeywords(Boolean.valueOf(value)); }

			value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.extractMetadata);
			if (value != null) { options.setExtractMetadata(Boolean.valueOf(value)); }

			value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.indexDocumentText);
			if (value != null) { options.setIndexDocumentText(Boolean.valueOf(value)); }

			value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.keywordsFromPathStyle);
			if (value != null) { options.setKeywordsFromPathStyle(Integer.valueOf(value).intValue()); }

			value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.thumbnailSize);
			if (value != null) { options.setThumbnailSize(Integer.valueOf(value)); }

			value = getElementValue(root, CatalogSettingsUtils.CatalogingOptionsXml.useConstrainedIngest);
			if (value != null) { options.setUseConstrainedIngest(Boolean.valueOf(value)); }

			result = options;
		} catch (Exception e) {
			log.error("couldn't parse cataloging options xml [" + xml + "]", e);
		}
		return result;
	}

	public static CatalogViewSettings catalogViewSettingsFromXml(String xml)
	{
		CatalogViewSettings result = null;
		try {
			final CatalogViewSettings settings = new CatalogViewSettings();
			final XmlElement root = Xmlwise.createXml(xml);

			settings.setSortField(getElementValue(root, "sortfield")); //$NON-NLS-1$
			// The match is case-insensitive against "true", so "TRUE" gives true. A missing
			// element gives false because equalsIgnoreCase(null) is false.
			settings.setIsAscending(Boolean.TRUE.toString().equalsIgnoreCase(
												getElementValue(root, "sortascending"))); //$NON-NLS-1$

			final List<String> organizerList = new ArrayList<String>();
			// This inner try catches only these two exception types, so a broken organizers
			// section still returns the settings with whatever organizers were collected. Other
			// exceptions reach the outer handler, and the method returns null.
			try {
				final XmlElement favoriteOrganizersRoot = root.getUnique("favoriteorganizers"); //$NON-NLS-1$
				final List<XmlElement> organizersRoot =
									favoriteOrganizersRoot.getUnique("organizers"); //$NON-NLS-1$
				if (organizersRoot != null) {
					// Each child of organizers contributes its text value, in order.
					for (XmlElement o : organizersRoot) {
						organizerList.add(o.getValue());
					}
				}
			} catch (XmlParseException | NumberFormatException e) {
				log.error("couldn't parse favorite organizers xml [" + xml + "]", e);
			}//catch

			settings.setFavoriteOrganizers(organizerList);
			result = settings;
		} catch (Exception e) {
			log.error("couldn't parse catalog view settings xml [" + xml + "]", e);
		}//catch
		return result;
	}

}//class
