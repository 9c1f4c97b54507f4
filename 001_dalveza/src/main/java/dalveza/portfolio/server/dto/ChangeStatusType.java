package dalveza.portfolio.server.dto;

/**
 * The kinds of change counted per catalog; clients poll the change numbers (attributes named
 * by these constants) to learn what to reload.
 */
public enum ChangeStatusType {
	itemsAdded,
	itemsDeleted,
	itemsModified,
	galleriesAdded,
	galleriesDeleted,
	galleriesModified,
	rootfoldersAdded,
	rootfoldersDeleted,
	rootfoldersModified,
	rootfolderStructure,
	permissionsModified,
	fieldDefsModified,
	fieldListsModified,
	metadataMappingsModified,
	smartKeywordsSettingsModified,
	serverScriptsModified,
	catalogingOptionsModified,
	ingestFieldsModified,
	pathExclusionsModified,
	diskPreviewInfoModified;
}
