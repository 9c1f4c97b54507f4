package dalveza.portfolio.server.dto;

/**
 * The collation (string sort order) of a catalog, by language. Stored by name in the catalog
 * settings; the search index sorts a catalog's text fields with the analyzer named
 * "&lt;name&gt;_collation".
 */
public enum Collation {
	en,
	de,
	fr,
	ja;

	public static final Collation DEFAULT_COLLATION = en;

	/**
	 * Parses a collation or locale string, ignoring case; a string with a region ("de_DE",
	 * "de-DE") is matched by its language.
	 *
	 * @return the collation, or DEFAULT_COLLATION for null, empty or unknown strings
	 */
	public static Collation fromString(String s) {
		if (null == s) {
			return DEFAULT_COLLATION;
		}
		String language = s.trim();
		int regionStart = language.indexOf('_') >= 0 ? language.indexOf('_') : language.indexOf('-');
		if (regionStart > 0) {
			language = language.substring(0, regionStart);
		}
		for (Collation c : values()) {
			if (c.name().equalsIgnoreCase(language)) {
				return c;
			}
		}
		return DEFAULT_COLLATION;
	}
}
