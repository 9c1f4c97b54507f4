package dalveza.esp.util;

import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Property lists (plist XML) as Mac OS X and Open Directory write them.
 */
public class MacPList {

	private MacPList() {
	}

	/**
	 * @param xml a plist whose top level is a dictionary
	 * @return the dictionary's entries (values of nested dictionaries and arrays as maps and lists)
	 * @throws XmlParseException if the text is no such plist
	 */
	public static Map<String, Object> parseFlatMacPListXML(String xml) throws XmlParseException {
		return Plist.fromXml(xml.trim());
	}
}
