package dalveza.portfolio.server.dto;

/**
 * The permissions a role grants on a catalog. Stored and sent by name (DB column "perm").
 */
public enum UserPermission {
	canAdministerCatalog,
	canManageFieldLists,
	canModifyFolderStructure,
	canManagePublicGallery,
	canPublishNetPublishSites,
	canMoveAssets,
	canEmbedMetadata,
	canImportMetadata,
	canSmartKeyword,
	accessOriginals,
	addAsset,
	deleteAssetFromCatalog,
	modifyAssetProperties,
	modifyAssetContents,
	saveOutputSetting,
	useCustomPresets,
	createContactSheet,
	synchronizeAutoSyncFolder;

	/**
	 * Parses a permission name, ignoring case and surrounding blanks.
	 *
	 * @return the permission, or null when the string names none
	 */
	public static UserPermission fromString(String s) {
		if (null == s) {
			return null;
		}
		String name = s.trim();
		for (UserPermission p : values()) {
			if (p.name().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}
}
