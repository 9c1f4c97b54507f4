/*
 * Renders lists of assets, such as contact sheets, through FreeMarker templates that are loaded
 * from the classpath and written with square-bracket tags. processAssetList builds the data model
 * from the context's asset list, the context itself and its params, then stores the processing
 * environment in the context before running it, because createImageSource reads image-size specs
 * from that environment's globals. Templates call back into AssetListContext to page through the
 * assets, fetch their fields from the search index, format values for a locale and timezone, and
 * write resized JPEG previews into a temporary folder. Asset holds each fetched asset's fields as
 * a map of names to value arrays.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.server.util.ServerPreviewUtils;

import freemarker.core.Environment;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreemarkerInterface {
	/**
	 * catalogInfo, assetList, temporaryFolder and db are set by the caller, while freemarkerEnv is
	 * set by processAssetList.
	 */
	public static class AssetListContext {
		public Cache.CatalogInfo	catalogInfo;
		public List <String>		assetList;

		Environment					freemarkerEnv;


		public File						temporaryFolder;


		public Map <String, Object>		params = new HashMap <String, Object> ();

		/**
		 * Formatting defaults to "en" and a zero timezone offset until setLocalizedFieldInfo
		 * replaces it.
		 */
		ContactSheetPropertyFormatter	propertyFormatter = new ContactSheetPropertyFormatter ("en", 0);
		Map <String, FieldDefinition>	fieldDefMap = new HashMap <String, FieldDefinition> ();
		Map <String, String>			localizedFieldNames = new HashMap <String, String> ();
		DB								db;

		public AssetListContext () {
		}

		/**
		 * Besides replacing the field maps and formatter, this puts locale, timezoneOffset and
		 * propertiesToDisplay into params; templates see them only if this runs before
		 * processAssetList copies params into the model.
		 */
		public void setLocalizedFieldInfo (LocalizedFieldInfo fieldInfo) {
			fieldDefMap = fieldInfo.fieldDefinitions;
			propertyFormatter = new ContactSheetPropertyFormatter (fieldInfo.locale, fieldInfo.timezoneOffset);
			localizedFieldNames = fieldInfo.localizedFieldHash;
			params.put ("locale", fieldInfo.locale);
			params.put ("timezoneOffset", fieldInfo.timezoneOffset);
			params.put ("propertiesToDisplay", fieldInfo.fields);
		}

		public String localizedFieldName (String s) {
			String localized = localizedFieldNames.get (s);
			// Names without a localized entry are shown as given.
			return localized == null ? s : localized;
		}

		public boolean isDoubleLineField (String name) {
			FieldDefinition	fieldDef = getFieldDefinition (name);

			if (fieldDef == null) {
				return false;
			}

			// A field counts as double-line when it is multivalued, has type code 5, or is named
			// "Filename"; a name with no field definition is never double-line.
			return fieldDef.isMultivalued () || fieldDef.getType () == 5 || "Filename".equals (name);
		}


		public String createImageSource (Asset asset) {
			return (createImageSource (asset, "defaultImageSpec"));
		}


		/**
		 * Returns "" on any failure and for padding assets past the end of the list. Otherwise it
		 * uses the asset's still preview file when one exists, else its stored thumbnail bytes,
		 * has the media processor render an RGB JPEG bounded by the spec's max-width and
		 * max-height, writes it as img<globalIndex>.jpg in the temporary folder, and returns that
		 * name after the "<{{base}}>" prefix.
		 */
		public String createImageSource (Asset asset, String imageSpec) {
			TemplateHashModel	globals = freemarkerEnv.getGlobalVariables ();
			String				result = "";
			File				preview = null;

			try {
				// imageSpec names a global template variable that must be a hash holding max-width
				// and max-height entries.
				TemplateHashModel model = (TemplateHashModel) globals.get (imageSpec);

				if (asset.globalIndex < assetList.size ()) {
					preview = ServerPreviewUtils.getStillPreviewFile (catalogInfo.catalogGuid, asset.id);

					MediaProcessingRequest mpr = null;

					if ((null != preview) && preview.exists ()) {
						mpr = new MediaProcessingRequest (preview.getAbsolutePath (), true);
					} else {
						Set <String>		assetIds = new HashSet <String> ();

						assetIds.add (asset.id);

						Map <String, byte[]> thumbs = db.getThumbnails (catalogInfo.internalId, assetIds);

						byte[] thumbnailData = thumbs.get (asset.id);

						if (thumbnailData == null) {
							throw new Exception ("unable to retrieve thumbnail data for asset id " + asset.id);
						}

						mpr = new MediaProcessingRequest (thumbnailData, "jpg");
					}

					MediaProcessingRequest.Component comp = new MediaProcessingRequest.Component (MediaProcessingRequest.eComponentType.Derivative);
					comp.setParameter (Parameter.DerivativeFormat, "JPEG");
					comp.setParameter (Parameter.Colorspace, "RGB");
					comp.setParameter (Parameter.MaxDimensionX, model.get ("max-width"));
					comp.setParameter (Parameter.MaxDimensionY, model.get ("max-height"));
					comp.setParameter (Parameter.SaveMetadata, false);
					comp.setParameter (Parameter.JpegQuality, 92);
					comp.setParameter (Parameter.Resolution, 72);
					mpr.addComponent ("x", comp);

					MediaProcessingResponse response = MediaProcessor.sendRequest (mpr);
					MediaProcessingResponse.Component img = response.getComponent ("x");

					// The file name depends only on the asset's position, e.g. globalIndex 3 gives
					// img3.jpg, so repeated calls for one asset overwrite the same file.
					File f = new File (temporaryFolder.getAbsolutePath () + File.separator + "img" + asset.globalIndex + ".jpg");

					try (OutputStream os = new FileOutputStream (f)) {
						os.write (img.content);
					}

					result = "<{{base}}>" + f.getName ();
				}
			} catch (Exception e) {
				log.error ("Failed generating image source.", e);
			} finally {
				// The preview is released on every path, including when none was obtained and
				// preview is still null.
				ServerPreviewUtils.releasePreviewFile (catalogInfo.catalogGuid, asset.id, preview);
			}

			return (result);
		}

		/**
		 * Past the end of the list this returns an empty array; otherwise the array always has
		 * pageSize entries, with positions beyond the list filled by blank assets that have no id.
		 * For example, with 10 assets, index 8 and pageSize 4 it returns assets 8 and 9 followed
		 * by blanks with indexes 10 and 11.
		 */
		public Asset[] pageOfAssets (int index, int pageSize) {
			// Make sure first index for next page was valid...
			if (index >= assetList.size ()) {
				return new Asset[0];
			}

			Asset[] result = new Asset[pageSize];

			for (int i = 0; i < pageSize; ++i) {
				int globalIndex = i + index;

				if ((index + i) < assetList.size ()) {
					result[i] = getAsset (catalogInfo.catalogGuid, assetList.get (globalIndex), globalIndex);
				} else {
					result[i] = new Asset ();
					result[i].globalIndex = globalIndex;
				}
			}

			return result;
		}

		/**
		 * Lookup errors are logged, not thrown, so the caller always gets an asset with the given
		 * id and index, whose properties are empty when the catalog id is null or empty or the
		 * lookup fails.
		 */
		public Asset getAsset (String catalogGuid, String id, int globalIndex) {
			Asset result = new Asset ();

			result.id = id;
			result.globalIndex = globalIndex;
			result.properties = new HashMap <String, String[]> ();

			try {
				if ((catalogGuid != null) && !catalogGuid.isEmpty ()) {
					dalveza.portfolio.server.dto.Asset assetDto = ElasticSearchServer.getAssetById (catalogGuid, id, null, null);

					if (assetDto.getAttributes () != null) {
						for (MultiValuedAttribute mva : assetDto.getAttributes ()) {
							result.properties.put (mva.getName (), mva.getValues ());
						}
					}
				}
			} catch (Exception e) {
				log.error ("Unable to retrieve asset.", e);
			}

			return result;
		}

		protected FieldDefinition getFieldDefinition (String name) {
			return (fieldDefMap.get (name));
		}
	}

	/**
	 * properties and id are filled by getAsset; a blank padding asset has both null and only
	 * globalIndex set.
	 */
	public static class Asset {
		private Map <String, String[]>	properties;
		private String					id;
		int								globalIndex;

		public Asset () {
		}

		public String getId () {
			return id;
		}

		/**
		 * These two names read the asset's own id instead of a stored property.
		 */
		private boolean isAssetId (String name) {
			return "RID".equals (name) || "Item ID".equals (name);
		}

		/**
		 * Get formatted value for property name.
		 * @param name The field name for the value to extract.
		 * @param context The context, which gives us the field definition and formatting information.
		 * @return The formatted value for property name.
		 * @throws Exception
		 */
		public String[] multiValuedPropertyForContactSheet (String name, AssetListContext context) throws Exception {
			FieldDefinition	fieldDef = context.getFieldDefinition (name);
			boolean			isAssetId = isAssetId (name);

			// Asset id names need no field definition and are returned without formatting; any
			// other unknown name throws.
			if ((fieldDef == null) && !isAssetId) {
				throw new Exception ("field definition for " + name + " not found.");
			}

			String[] unformatted = multiValuedProperty (name);

			if (isAssetId) {
				return (unformatted);
			}

			// The formatter gets a copy, so that any change it makes to the array in place does
			// not alter the asset's stored values.
			String[] result = Arrays.copyOf (unformatted,  unformatted.length);

			return (context.propertyFormatter.formatForContactSheet (result, fieldDef));
		}

		/**
		 * Get unformatted value for property name.
		 * @param name The field name for the value to extract.
		 * @return The unformatted value for property name.
		 */
		public String[] multiValuedProperty (String name) {
			String[]	defaultValues = new String[0];

			if (isAssetId (name)) {
				// With no id, as for padding assets, the id names yield an empty array.
				return (id == null ? defaultValues : new String[] {id});
			}

			if (properties == null) {
				return defaultValues;
			}

			String[] values = properties.get (name);

			if (values == null) {
				return defaultValues;
			}

			return values;
		}

		/**
		 * Get formatted value for property name (ContactSheet/Proof).
		 * @param name The field name for the value to extract.
		 * @param context The context, which gives us the field definition and formatting information.
		 * @return The formatted value for property name.
		 * @throws Exception
		 */
		public String propertyForContactSheet (String name, AssetListContext context) throws Exception {
			String[] values = multiValuedPropertyForContactSheet (name, context);

			// Only the first formatted value is returned, and "" when there are none.
			if (values.length == 0) {
				return "";
			}

			return values[0];
		}

		/**
		 * Get unformatted value for property name.
		 * @param name The field name for the value to extract.
		 * @return The unformatted value for property name.
		 */
		public String property (String name) {
			String[] values = multiValuedProperty (name);

			// Only the first stored value is returned, and "" when there are none.
			if (values.length == 0) {
				return "";
			}

			return values[0];
		}

	}

	public static void processAssetList (String template, AssetListContext context, OutputStream os) throws Exception {
		Map <String, Object> params = new HashMap <String, Object> ();

		params.put ("assetList", context.assetList);

		Template temp = FREEMARKER_CONFIG.getTemplate (template);

		temp.setLocale (Locale.US);

		params.put ("context", context);
		// context.params is added last, so its entries replace the "assetList" and "context"
		// entries if they use those keys.
		params.putAll (context.params);

		// Closing the writer at the end also closes the caller's output stream.
		try (Writer out = new OutputStreamWriter (os, "UTF-8")) {
			Environment	env = temp.createProcessingEnvironment (params, out);

			// The environment must be stored before processing, because createImageSource reads
			// its globals while the template runs.
			context.freemarkerEnv = env;

			env.process ();
		}
	}

	public static final String	CONTACT_SHEET_TEMPLATE = "ContactSheet.ftl";

	private static final Logger log = LoggerFactory.getLogger (FreemarkerInterface.class);
	/**
	 * One configuration object is shared by every render.
	 */
	private static final Configuration	FREEMARKER_CONFIG = new Configuration ();

	static {
		// The empty path prefix loads template names, such as ContactSheet.ftl, relative to this
		// class's package on the classpath.
		FREEMARKER_CONFIG.setClassForTemplateLoading (FreemarkerInterface.class, "");
		// Templates use square-bracket directives, e.g. [#list] instead of <#list>.
		FREEMARKER_CONFIG.setTagSyntax (Configuration.SQUARE_BRACKET_TAG_SYNTAX);
		// BeansWrapper exposes the public methods of the context and Asset objects, so templates
		// can call them directly.
		FREEMARKER_CONFIG.setObjectWrapper (new BeansWrapper ());
	}
}
