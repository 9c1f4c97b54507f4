package dalveza.portfolio.server.dto;

/**
 * The details of a catalog that can be asked for or given when creating it. A detail travels
 * as an attribute named by its token, which is the constant's name.
 */
public enum CatalogDetail {
	status,
	catalogType,
	catalogTypeLocale,
	collation,
	storageType,
	isVersioningEnabled,
	numberOfMembers,
	numberOfUsersConnected,
	assetCount,
	sizeOnDisk,
	creationDate,
	lastModifiedDate,
	diskPreviewsEnabled;

	/**
	 * @return the attribute name of this detail
	 */
	public String token() {
		return name();
	}

	/**
	 * The locales of the catalog settings (catalog types, default fields and properties).
	 * locale() is the short locale stored in a catalog's catalogTypeLocale detail, fullName()
	 * names the locale's folder under data/catalog-settings. The custom locale holds the
	 * custom catalog templates.
	 */
	public enum Locale {
		english("en", "English"),
		german("de", "German"),
		french("fr", "French"),
		japanese("ja", "Japanese"),
		custom("custom", "Custom");

		private final String locale;
		private final String fullName;

		private Locale(String locale, String fullName) {
			this.locale = locale;
			this.fullName = fullName;
		}

		public String locale() {
			return locale;
		}

		public String fullName() {
			return fullName;
		}

		public static Locale getDefaultLocale() {
			return english;
		}

		/**
		 * Finds the locale of a short locale string, ignoring case; a string with a region
		 * ("de_DE", "de-DE") is matched by its language.
		 *
		 * @return the locale, or null when the string names none
		 */
		public static Locale valueFromLocale(String s) {
			if (null == s) {
				return null;
			}
			String wanted = s.trim();
			for (Locale l : values()) {
				if (l.locale.equalsIgnoreCase(wanted)) {
					return l;
				}
			}
			int regionStart = wanted.indexOf('_') >= 0 ? wanted.indexOf('_') : wanted.indexOf('-');
			if (regionStart > 0) {
				return valueFromLocale(wanted.substring(0, regionStart));
			}
			return null;
		}
	}
}
