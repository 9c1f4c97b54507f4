/*
 * Holds a catalog type's name, description and custom template GUID as plain mutable properties,
 * and offers one shared static list of known template names.
 */
package dalveza.portfolio.server.dto;

import java.util.Arrays;
import java.util.List;

public class CatalogType {
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCustomTemplateGuid() {
		return customTemplateGuid;
	}
	public void setCustomTemplateGuid(String customTemplateGuid) {
		this.customTemplateGuid = customTemplateGuid;
	}


	private String name;
	private String description;
	private String customTemplateGuid;	
	/**
	 * Arrays.asList makes this list fixed-size: set can replace entries, but add or remove throws
	 * UnsupportedOperationException.
	 */
	static public List<String> knownTemplateNames = 
			Arrays.asList("General Use", "Simple", "Spectrum", "VRA Core", "Utilisation gÃ©nÃ©rale", "Allgemeine Verwendung", "æ±Žç”¨");

}
