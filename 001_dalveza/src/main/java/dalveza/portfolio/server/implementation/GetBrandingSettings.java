/*
 * Reads the web-client branding settings from the branding_configuration.xml file in the branding
 * data directory and returns them as a BrandingSettings object. invoke converts the XML to JSON
 * with org.json's XML class and reads the branding_settings/web_client element, using the two
 * private helpers to clean string values and the background colour. If the directory is null, the
 * file is absent or the web_client element is missing, the object comes back with nothing set. A
 * read or parse failure is logged as a warning and is not thrown.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.dto.BrandingSettings;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetBrandingSettings
	implements Invocable<BrandingSettings>
{
	private final static Logger	log = LoggerFactory.getLogger(GetBrandingSettings.class);
	
	// =================================================================================================
	// Invocable Implementation
	// =================================================================================================
	
	public BrandingSettings invoke()
		throws DamEspException
	{
		BrandingSettings result = new BrandingSettings();
		
		File brandingDir = Manifest.getDataBrandingDirectory();
		if (null != brandingDir)
		{
			File settingsFile = new File(brandingDir, "branding_configuration.xml");
			if (settingsFile.exists())
			{
				try
				{
					// The whole file is read into memory and decoded as UTF-8 before parsing.
					String xml = new String(Files.readAllBytes(settingsFile.toPath()), "UTF-8");
					JSONObject obj = XML.toJSONObject(xml);
					
					JSONObject clientSettings = null;
					JSONObject noRoot = obj.optJSONObject("branding_settings");
					if (null != noRoot)
						clientSettings = noRoot.optJSONObject("web_client");

					if (null != clientSettings)
					{
						String TRUE = Boolean.TRUE.toString();
						// Only the exact text "true" turns a flag on; a missing key or any other
						// value sets it to false.
						result.setUseCustomBranding(TRUE.equals(clientSettings.optString("use_custom_branding")));
						result.setUseCustomImage(TRUE.equals(clientSettings.optString("use_custom_image")));
						result.setCustomImageFilename(getStringValue(clientSettings,"custom_image_filename"));
						result.setCustomTitle(getStringValue(clientSettings,"custom_title"));
						result.setCustomURL(getStringValue(clientSettings,"custom_URL"));
						// Passing the helper's null on to normalizeBackgroundColor means a missing
						// colour becomes "000000", not null.
						result.setCustomBackgroundColor(normalizeBackgroundColor(getStringValue(clientSettings,"custom_background_color")));
					}
				}
				catch (Exception e)
				{
					// Any failure here, from I/O or parsing, returns the partly filled result:
					// setters that ran before the exception keep their values.
					log.warn("unable to parse branding settings file",e);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns "000000" for null, and left-pads values shorter than six characters with zeros. For
	 * example, "FFF" (length 3) gets the last three characters of the default, "000", and becomes
	 * "000FFF". Values of six characters or more come back unchanged.
	 */
	private static String normalizeBackgroundColor(String raw)
	{
		String kDefaultValue = "000000";
		
		// missing value? use default:
		if (null == raw)
			return kDefaultValue;
		
		String result = raw;
		
		// shorter than 6 chars? pad at the front with the default's leading chars:
		if (raw.length() < kDefaultValue.length())
			result = kDefaultValue.substring(raw.length()) + result;
		
		return result;
	}
	
	/**
	 * optString returns a nested JSON object as its text, so a value that is an empty object reads
	 * as "{}"; that value is mapped to null, as is a missing key.
	 */
	private static String getStringValue(JSONObject object, String key)
	{
		String result = object.optString(key,null);
		if ("{}".equals(result))
			result = null;
		return result;
	}
}
