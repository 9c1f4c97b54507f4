package dalveza.portfolio.server.dto;

/**
 * The names of task settings. A task carries its settings as attributes named by these
 * constants; presets store them, by name, in the JSON value of the task-preset row
 * (Task.settingsAsJSON). TaskType.isValidSettings says which settings each task type takes.
 */
public enum TaskSetting {
	// copy, move, export, save on disk, update path, download, run script
	destinationCatalog,
	preserveFolderStructure,
	sourceFolder,
	destination,
	addToCatalog,
	oldRoot,
	newRoot,
	forCheckout,
	exactBinary,
	originalOnly,
	scriptName,

	// convert
	outputFileFormat,
	colorMode,
	colors,
	retainTransparency,
	shouldRemoveAlpha,
	processImageFilesOnly,
	resolution,
	resolutionUnits,
	resizeType,
	resizeHeight,
	resizeWidth,
	resizePercent,
	resizeUnits,
	cropOriginX,
	cropOriginY,
	cropWidth,
	cropHeight,
	compressionQuality,
	compressionType,
	endian,
	dngJpegPreview,
	dngCameraRawVersion,
	dngEmbedRawFile,
	sidCompressionRatio,
	applyDynamicRangeStretch,
	watermarkType,
	watermark,
	watermarkPosition,
	watermarkFont,
	watermarkFontSize,
	watermarkFontStyle,
	watermarkColor,
	watermarkTransparency,
	watermarkIsTiled,
	watermarkTileSpacing,

	// rename: up to three parts, each a type (Task.RenameType) and its value
	renameType1,
	renameValue1,
	renameType2,
	renameValue2,
	renameType3,
	renameValue3,

	// contact sheet
	pageHeight,
	pageHeightUnits,
	pageWidth,
	pageWidthUnits,
	gridRows,
	gridColumns,
	header,
	headerCopyright,
	headerPage,
	footer,
	footerFilename,
	footerFormat,
	fieldname,

	// ingest assets
	preserveIngestPath,
	ingestPath,
	destinationPath,
	ingestMetadata,

	// import data
	importFile,
	itemCount,
	filename,

	// add suggested keywords
	model,
	language,
	maximumCount,
	minimumProbability,

	// update asset properties: embed the changed values into the files; one change per
	// fieldValuesChange setting, its value a JSON object
	// {"field": ..., "action": ..., "existingValues": [...], "newValues": [...]}
	embed,
	fieldValuesChange
}
