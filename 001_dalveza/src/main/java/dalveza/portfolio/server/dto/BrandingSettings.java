package dalveza.portfolio.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The custom branding of the web client: whether it is used, the custom logo image,
 * link, title and background colour. Stored as the branding configuration XML file
 * (see {@link #getSettingsAsXMLString()}).
 */
public class BrandingSettings {

	private boolean useCustomBranding;
	private boolean useCustomImage;
	private String customImageFilename;
	private String customURL;
	private String customTitle;
	private String customBackgroundColor;

	public BrandingSettings() {
	}

	public boolean getUseCustomBranding() {
		return useCustomBranding;
	}

	public void setUseCustomBranding(boolean useCustomBranding) {
		this.useCustomBranding = useCustomBranding;
	}

	public boolean getUseCustomImage() {
		return useCustomImage;
	}

	public void setUseCustomImage(boolean useCustomImage) {
		this.useCustomImage = useCustomImage;
	}

	public String getCustomImageFilename() {
		return customImageFilename;
	}

	public void setCustomImageFilename(String customImageFilename) {
		this.customImageFilename = customImageFilename;
	}

	public String getCustomURL() {
		return customURL;
	}

	public void setCustomURL(String customURL) {
		this.customURL = customURL;
	}

	public String getCustomTitle() {
		return customTitle;
	}

	public void setCustomTitle(String customTitle) {
		this.customTitle = customTitle;
	}

	/**
	 * The background colour as six hex digits, without '#'.
	 */
	public String getCustomBackgroundColor() {
		return customBackgroundColor;
	}

	public void setCustomBackgroundColor(String customBackgroundColor) {
		this.customBackgroundColor = customBackgroundColor;
	}

	/**
	 * The settings as the branding configuration file holds them:
	 * &lt;branding_settings&gt;&lt;web_client&gt; with one element per setting
	 * (use_custom_branding, use_custom_image, custom_image_filename, custom_URL,
	 * custom_title, custom_background_color); unset texts give empty elements.
	 */
	@JsonIgnore
	public String getSettingsAsXMLString() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<branding_settings>\n");
		xml.append("\t<web_client>\n");
		appendElement(xml, "use_custom_branding", Boolean.toString(useCustomBranding));
		appendElement(xml, "use_custom_image", Boolean.toString(useCustomImage));
		appendElement(xml, "custom_image_filename", customImageFilename);
		appendElement(xml, "custom_URL", customURL);
		appendElement(xml, "custom_title", customTitle);
		appendElement(xml, "custom_background_color", customBackgroundColor);
		xml.append("\t</web_client>\n");
		xml.append("</branding_settings>\n");
		return xml.toString();
	}

	private static void appendElement(StringBuilder xml, String name, String value) {
		xml.append("\t\t<").append(name).append('>');
		if (null != value) {
			for (char c : value.toCharArray()) {
				switch (c) {
				case '<':
					xml.append("&lt;");
					break;
				case '>':
					xml.append("&gt;");
					break;
				case '&':
					xml.append("&amp;");
					break;
				case '"':
					xml.append("&quot;");
					break;
				case '\'':
					xml.append("&apos;");
					break;
				default:
					xml.append(c);
					break;
				}
			}
		}
		xml.append("</").append(name).append(">\n");
	}
}
