package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One object found in a directory service: its DN and its LDAP attributes, one
 * {@link Attribute} per value (a multi-valued attribute appears once per value).
 * Attribute names are matched ignoring case, as LDAP does. Whether the object is a user,
 * a group or an OU follows from its objectClass values.
 */
public class DirectoryServiceQueryResultItem {

	private static final String OBJECT_CLASS = "objectClass";
	private static final String[] USER_CLASSES = { "person", "user", "inetOrgPerson", "apple-user" };
	private static final String[] GROUP_CLASSES = { "group", "groupOfNames", "groupOfUniqueNames", "posixGroup", "apple-group" };
	private static final String[] OU_CLASSES = { "organizationalUnit", "container" };

	private String dn;
	private List<Attribute> attributes = new ArrayList<Attribute>();

	public DirectoryServiceQueryResultItem() {
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = (null == attributes) ? new ArrayList<Attribute>() : attributes;
	}

	public void addAttribute(Attribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * All values of the named attribute, in order; an empty list when it has none.
	 */
	public List<String> getValuesForAttributeName(String name) {
		List<String> values = new ArrayList<String>();
		for (Attribute a : attributes) {
			if (null != a && null != a.getName() && a.getName().equalsIgnoreCase(name)) {
				values.add(a.getValue());
			}
		}
		return values;
	}

	/**
	 * The first value of the named attribute, or null when it has none.
	 */
	public String getAttributeValue(String name) {
		List<String> values = getValuesForAttributeName(name);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * The attributes by name, each with its first value.
	 */
	@JsonIgnore
	public Map<String, String> getAttributesAsMap() {
		return getAttributesAsMap(false);
	}

	/**
	 * The attributes by name (as first seen), each with its first value, or with all its
	 * values joined by ", " when allValues is set.
	 */
	public Map<String, String> getAttributesAsMap(boolean allValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Map<String, String> namesByKey = new LinkedHashMap<String, String>();
		for (Attribute a : attributes) {
			if (null == a || null == a.getName()) {
				continue;
			}
			String key = a.getName().toLowerCase(Locale.ROOT);
			String name = namesByKey.get(key);
			if (null == name) {
				namesByKey.put(key, a.getName());
				map.put(a.getName(), a.getValue());
			}
			else if (allValues && null != a.getValue()) {
				String joined = map.get(name);
				map.put(name, (null == joined) ? a.getValue() : joined + ", " + a.getValue());
			}
		}
		return map;
	}

	/**
	 * A person (not a computer account).
	 */
	@JsonIgnore
	public boolean isUser() {
		return hasObjectClass(USER_CLASSES) && !hasObjectClass(new String[] { "computer" });
	}

	@JsonIgnore
	public boolean isGroup() {
		return hasObjectClass(GROUP_CLASSES);
	}

	/**
	 * An organizational unit or other container of users and groups.
	 */
	@JsonIgnore
	public boolean isOU() {
		return hasObjectClass(OU_CLASSES);
	}

	private boolean hasObjectClass(String[] classes) {
		for (String value : getValuesForAttributeName(OBJECT_CLASS)) {
			for (String c : classes) {
				if (c.equalsIgnoreCase(value)) {
					return true;
				}
			}
		}
		return false;
	}
}
