package dalveza.portfolio.domain;

/**
 * The server-wide settings. Each is stored as a server preference under its name, which is also
 * the name the admin server's global-settings calls use. Some are only shown by the admin server
 * (defaultDefaultPreviewsFolder, defaultLogginDir, vaultHomeDefault, workFolderDefault) or
 * handled there (vaultHome, commonCredentials).
 */
public enum GlobalSetting {
	workFolder,
	workFolderDefault,
	workFolderTransitional,
	defaultUploadFolder,
	mobileUploadsEnabled,
	mobileUploadsCatalog,
	createAutosyncFolder,
	defaultAutosyncFolder,
	savePreviews,
	defaultPreviewsFolder,
	defaultDefaultPreviewsFolder,
	addNewUsersToAllCatalogs,
	defaultUserAccessLevel,
	catalogsFolder,
	defaultLogginDir,
	videoPriority,
	mediaEngineRequestLimit,
	suggestedKeywordsBlacklist,
	ssoPrincipal,
	ssoSecretKey,
	commonCredentials,
	vaultHome,
	vaultHomeDefault,
	s3BucketName,
	mapBasemapUrl,
	mapBasemapAttribution,
	mapBasemapMaxZoom,
	dalvezaAccountName,
	dalvezaAccountPassword,
	dalvezaAccountSystemId;

	/**
	 * @return the name of the preference that holds this setting
	 */
	public String getName() {
		return name();
	}

	public static GlobalSetting valueForProperty(final String property) {

		if (null == property) {
			throw new IllegalArgumentException("property cannot be null.");
		}

		for (GlobalSetting s : GlobalSetting.values()) {
			if (property.equals(s.getName())) {
				return s;
			}
		}

		throw new IllegalArgumentException("No global setting associated with property: " + property);
	}
}
