package dalveza.portfolio.server.dto;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of task a job is made of. Sent and stored by name: the task-preset table's type
 * column holds token(), which is the name, and fromString reads it back.
 */
public enum TaskType {
	cleanUpVault,
	ingestAssets(TaskSetting.ingestPath, TaskSetting.preserveIngestPath, TaskSetting.destinationPath,
			TaskSetting.ingestMetadata),
	importData(TaskSetting.importFile, TaskSetting.itemCount, TaskSetting.filename),
	fixContentVersions,
	updateAssetProperties(TaskSetting.embed, TaskSetting.fieldValuesChange),
	moveAssets(TaskSetting.destinationCatalog, TaskSetting.destination, TaskSetting.preserveFolderStructure,
			TaskSetting.sourceFolder),
	copyAssets(TaskSetting.destinationCatalog, TaskSetting.destination, TaskSetting.preserveFolderStructure,
			TaskSetting.sourceFolder),
	exportAssets(TaskSetting.destinationCatalog, TaskSetting.destination),
	saveOnDisk(TaskSetting.addToCatalog, TaskSetting.destination),
	rename(TaskSetting.renameType1, TaskSetting.renameValue1, TaskSetting.renameType2, TaskSetting.renameValue2,
			TaskSetting.renameType3, TaskSetting.renameValue3),
	convert(TaskSetting.outputFileFormat, TaskSetting.colorMode, TaskSetting.colors, TaskSetting.retainTransparency,
			TaskSetting.shouldRemoveAlpha, TaskSetting.processImageFilesOnly, TaskSetting.resolution,
			TaskSetting.resolutionUnits, TaskSetting.resizeType, TaskSetting.resizeHeight, TaskSetting.resizeWidth,
			TaskSetting.resizePercent, TaskSetting.resizeUnits, TaskSetting.cropOriginX, TaskSetting.cropOriginY,
			TaskSetting.cropWidth, TaskSetting.cropHeight, TaskSetting.compressionQuality, TaskSetting.compressionType,
			TaskSetting.endian, TaskSetting.dngJpegPreview, TaskSetting.dngCameraRawVersion, TaskSetting.dngEmbedRawFile,
			TaskSetting.sidCompressionRatio, TaskSetting.applyDynamicRangeStretch, TaskSetting.watermarkType,
			TaskSetting.watermark, TaskSetting.watermarkPosition, TaskSetting.watermarkFont, TaskSetting.watermarkFontSize,
			TaskSetting.watermarkFontStyle, TaskSetting.watermarkColor, TaskSetting.watermarkTransparency,
			TaskSetting.watermarkIsTiled, TaskSetting.watermarkTileSpacing),
	contactSheet(TaskSetting.pageHeight, TaskSetting.pageHeightUnits, TaskSetting.pageWidth, TaskSetting.pageWidthUnits,
			TaskSetting.gridRows, TaskSetting.gridColumns, TaskSetting.header, TaskSetting.headerCopyright,
			TaskSetting.headerPage, TaskSetting.footer, TaskSetting.footerFilename, TaskSetting.footerFormat,
			TaskSetting.fieldname),
	updatePath(TaskSetting.oldRoot, TaskSetting.newRoot),
	download(TaskSetting.exactBinary, TaskSetting.forCheckout),
	runScript(TaskSetting.scriptName),
	addSuggestedKeywords(TaskSetting.model, TaskSetting.language, TaskSetting.maximumCount,
			TaskSetting.minimumProbability),
	exportData,
	regenerateThumbnail,
	lock,
	unlock,
	computeGeoSearchFields;

	private final Set<TaskSetting> validSettings;

	private TaskType(TaskSetting... settings) {
		Set<TaskSetting> s = EnumSet.noneOf(TaskSetting.class);
		Collections.addAll(s, settings);
		this.validSettings = Collections.unmodifiableSet(s);
	}

	/**
	 * @return the string that stands for this type in the database and on the wire
	 */
	public String token() {
		return name();
	}

	/**
	 * @return true when tasks of this type take the given setting
	 */
	public boolean isValidSettings(TaskSetting setting) {
		return validSettings.contains(setting);
	}

	/**
	 * @return the type whose token is s, or null when s is null or names no type
	 */
	public static TaskType fromString(String s) {
		if (null != s) {
			for (TaskType t : values()) {
				if (t.token().equals(s)) {
					return t;
				}
			}
		}
		return null;
	}
}
