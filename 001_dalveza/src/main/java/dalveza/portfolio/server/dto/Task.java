package dalveza.portfolio.server.dto;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlTransient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a job (or a saved task preset): its type and its settings, which are attributes
 * named by TaskSetting constants. The nested enums list the values that settings take; the
 * SOAP list* calls hand them to clients.
 */
public class Task {

	/** The settings holding the types of the (up to three) parts of a new filename. */
	public static final TaskSetting[] renameSettingTypes = {
		TaskSetting.renameType1, TaskSetting.renameType2, TaskSetting.renameType3
	};

	/** The settings holding the values of the parts of a new filename, in the order of renameSettingTypes. */
	public static final TaskSetting[] renameSettingValues = {
		TaskSetting.renameValue1, TaskSetting.renameValue2, TaskSetting.renameValue3
	};

	// Output formats the built-in media engine writes; any other conversion needs the
	// Portfolio Media Engine ("Image Pro") licence.
	private static final Set<String> builtInOutputFormats = new HashSet<String>(Arrays.asList(
			"JPEG", "JPG", "PNG", "GIF", "BMP", "TIFF", "TIF"));

	private static final String kJsonName = "name";
	private static final String kJsonValue = "value";

	private String taskId;
	private String name;
	private String catalogId;
	private TaskType type;
	private Attribute[] settings = new Attribute[0];

	public Task() {
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public TaskType getType() {
		return type;
	}

	public void setType(TaskType type) {
		this.type = type;
	}

	public Attribute[] getSettings() {
		return settings;
	}

	public void setSettings(Attribute[] settings) {
		this.settings = (null == settings) ? new Attribute[0] : settings;
	}

	/**
	 * @return the value of the first setting with the given name, or null when there is none
	 */
	public String valueForSetting(TaskSetting setting) {
		String wanted = setting.name();
		for (Attribute a : settings) {
			if (null != a && wanted.equals(a.getName())) {
				return a.getValue();
			}
		}
		return null;
	}

	/**
	 * @return the settings by name; a repeated name keeps its first value, a name that is no
	 * TaskSetting is left out
	 */
	@XmlTransient
	public Map<TaskSetting, String> getSettingsByName() {
		Map<TaskSetting, String> result = new LinkedHashMap<TaskSetting, String>();
		for (Attribute a : settings) {
			TaskSetting setting = settingForName(null == a ? null : a.getName());
			if (null != setting && !result.containsKey(setting)) {
				result.put(setting, a.getValue());
			}
		}
		return result;
	}

	/**
	 * @return the settings as the JSON array stored with a task preset:
	 * [{"name": ..., "value": ...}, ...], in order
	 */
	public String settingsAsJSON() {
		JSONArray result = new JSONArray();
		for (Attribute a : settings) {
			if (null == a) {
				continue;
			}
			JSONObject o = new JSONObject();
			o.put(kJsonName, a.getName());
			if (null != a.getValue()) {
				o.put(kJsonValue, a.getValue());
			}
			result.put(o);
		}
		return result.toString();
	}

	/**
	 * Replaces the settings with those of a JSON array written by settingsAsJSON; null or an
	 * empty string leaves no settings.
	 *
	 * @throws IllegalArgumentException when json is not such an array
	 */
	public void applySettingsJSON(String json) {
		if (null == json || json.trim().isEmpty()) {
			settings = new Attribute[0];
			return;
		}
		try {
			JSONArray array = new JSONArray(json);
			Attribute[] result = new Attribute[array.length()];
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				result[i] = new Attribute(o.getString(kJsonName), o.optString(kJsonValue, null));
			}
			settings = result;
		} catch (JSONException e) {
			throw new IllegalArgumentException("invalid task settings: " + json, e);
		}
	}

	/**
	 * @return true when the task needs the Portfolio Media Engine licence: a conversion to a
	 * format the built-in media engine does not write
	 */
	public boolean requiresImagePro() {
		if (TaskType.convert != type) {
			return false;
		}
		String format = valueForSetting(TaskSetting.outputFileFormat);
		if (null == format) {
			return false;
		}
		format = format.trim();
		if (format.startsWith(".")) {
			format = format.substring(1);
		}
		// no format: the asset keeps its own format
		return !format.isEmpty() && !builtInOutputFormats.contains(format.toUpperCase(java.util.Locale.ROOT));
	}

	/**
	 * @return true when the task needs the Smart Keywords licence
	 */
	public boolean requiresSmartKeywords() {
		return TaskType.addSuggestedKeywords == type;
	}

	/**
	 * @return true when a job ending in this task must fetch each asset's file (content)
	 */
	public boolean needsAssetContents() {
		if (null == type) {
			return false;
		}
		switch (type) {
			case convert:
			case rename:
			case saveOnDisk:
			case download:
			case moveAssets:
			case copyAssets:
			case exportAssets:
			case regenerateThumbnail:
			case runScript:
				return true;
			default:
				return false;
		}
	}

	private static TaskSetting settingForName(String name) {
		if (null != name) {
			for (TaskSetting s : TaskSetting.values()) {
				if (s.name().equals(name)) {
					return s;
				}
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Task)) {
			return false;
		}
		Task t = (Task) o;
		if (type != t.type || !Objects.equals(taskId, t.taskId) || !Objects.equals(name, t.name)
				|| !Objects.equals(catalogId, t.catalogId) || settings.length != t.settings.length) {
			return false;
		}
		for (int i = 0; i < settings.length; i++) {
			Attribute a = settings[i];
			Attribute b = t.settings[i];
			if (null == a || null == b) {
				if (a != b) {
					return false;
				}
			} else if (!Objects.equals(a.getName(), b.getName()) || !Objects.equals(a.getValue(), b.getValue())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(type, taskId, name, catalogId);
		for (Attribute a : settings) {
			result = 31 * result + (null == a ? 0 : Objects.hash(a.getName(), a.getValue()));
		}
		return result;
	}

	/** Values of the addToCatalog setting. */
	@XmlEnum
	public enum AddToCatalog {
		@XmlEnumValue("true") TRUE,
		@XmlEnumValue("false") FALSE
	}

	/** Values of the colorMode setting (the colour space of a conversion). */
	public enum ColorMode {
		RGB,
		CMYK,
		Grayscale
	}

	/** Values of the compressionType setting (TIFF compression). */
	public enum CompressionType {
		None,
		Zip,
		JPEG,
		LZW
	}

	/** Values of the dngEmbedRawFile setting. */
	@XmlEnum
	public enum DNGEmbedRawFile {
		@XmlEnumValue("true") TRUE,
		@XmlEnumValue("false") FALSE
	}

	/** Values of the dngCameraRawVersion setting: the Camera Raw version a DNG stays compatible with. */
	public enum DngCameraRawVersion {
		cameraRaw2_4,
		cameraRaw4_1,
		cameraRaw4_6,
		cameraRaw5_4,
		cameraRaw6_6,
		cameraRaw7_1,
		cameraRaw11_2
	}

	/** Values of the dngJpegPreview setting: the size of the JPEG preview embedded in a DNG. */
	public enum DngJpegPreviewType {
		none,
		medium,
		full
	}

	/** Values of the destination setting of a save-on-disk task. */
	public enum OutputDestination {
		replace,
		sameFolder
	}

	/** Values of the outputFileFormat setting. */
	public enum OutputFileFormat {
		BMP,
		DNG,
		EPS,
		GIF,
		JPEG,
		PDF,
		PNG,
		PSD,
		SID,
		TGA,
		TIFF,
		AVI,
		FLV,
		MOV,
		MP4,
		MPG
	}

	/** Values of the renameType settings: a part taken from the old filename, a text, or a counter. */
	public enum RenameType {
		filename,
		text,
		numberFrom
	}

	/** Values of the resizeType setting. */
	public enum ResizeType {
		percent,
		fitWithin,
		expandCrop
	}

	/** Values of the resizeUnits and resolutionUnits settings. */
	public enum Unit {
		pixels,
		inches,
		centimeters,
		millimeters
	}

	/** Values of the watermarkPosition setting. */
	public enum WatermarkPosition {
		topLeft,
		top,
		topRight,
		left,
		center,
		right,
		bottomLeft,
		bottom,
		bottomRight
	}

	/** Values of the watermarkType setting: a text, or the values of the fields the watermark names. */
	public enum WatermarkType {
		text,
		metadata
	}
}
