package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.BrandingSettings;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmlwise.XmlElement;
import xmlwise.Xmlwise;

/**
 * Reads the branding configuration file (branding_configuration.xml, as
 * BrandingSettings.getSettingsAsXMLString writes it).
 */
public class BrandingUtils {

	private static final Logger log = LoggerFactory.getLogger(BrandingUtils.class);

	/** the background colour of settings that name none */
	private static final String DEFAULT_BACKGROUND_COLOR = "000000";

	private BrandingUtils() {
	}

	/**
	 * @return the settings in the file; the default settings (no custom branding) if it cannot be
	 *         read
	 */
	public static BrandingSettings getBrandingSettingsFromFile(File file) {
		BrandingSettings result = new BrandingSettings();
		result.setCustomBackgroundColor(DEFAULT_BACKGROUND_COLOR);
		try {
			XmlElement root = Xmlwise.loadXml(file);
			List<XmlElement> clients = root.get("web_client");
			if (clients.isEmpty()) {
				log.warn("no web_client settings in " + file);
				return result;
			}
			XmlElement client = clients.get(0);
			result.setUseCustomBranding(Boolean.parseBoolean(value(client, "use_custom_branding")));
			result.setUseCustomImage(Boolean.parseBoolean(value(client, "use_custom_image")));
			result.setCustomImageFilename(value(client, "custom_image_filename"));
			result.setCustomURL(value(client, "custom_URL"));
			result.setCustomTitle(value(client, "custom_title"));
			String color = value(client, "custom_background_color");
			if (color != null) {
				result.setCustomBackgroundColor(color);
			}
		} catch (Exception e) {
			log.warn("unable to read the branding settings file " + file, e);
		}
		return result;
	}

	/** the trimmed text of the element, or null if it is missing or empty */
	private static String value(XmlElement parent, String name) {
		List<XmlElement> elements = parent.get(name);
		if (elements.isEmpty()) {
			return null;
		}
		String value = elements.get(0).getValue();
		return (value == null || value.trim().isEmpty()) ? null : value.trim();
	}
}
