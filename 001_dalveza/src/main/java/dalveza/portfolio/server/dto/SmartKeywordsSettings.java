package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A catalog's smart keyword settings: whether keywords are suggested (also when cataloging),
 * by which engines and in which languages, how many and with which minimum confidence. Each
 * engine can override the count and the confidence (SKEngineSettings).
 *
 * Engines are named by the client ("SK_ENGINE_GENERAL"); apiKeyForEngineName gives the model
 * the keyword service is asked for. A name the server does not know is taken as the model
 * itself, suggesting English keywords for still images.
 */
public class SmartKeywordsSettings {

	/**
	 * An engine's own keyword count and minimum confidence; a null value means the catalog's.
	 */
	public static class SKEngineSettings {

		private String name;
		private Integer numKeywords;
		private Float confidenceLevel;

		public SKEngineSettings() {
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getNumKeywords() {
			return numKeywords;
		}

		public void setNumKeywords(Integer numKeywords) {
			this.numKeywords = numKeywords;
		}

		public Float getConfidenceLevel() {
			return confidenceLevel;
		}

		public void setConfidenceLevel(Float confidenceLevel) {
			this.confidenceLevel = confidenceLevel;
		}
	}

	// an engine the server knows: the keyword service model, video support, languages
	private static class Engine {
		final String model;
		final boolean supportsVideo;
		final Set<String> languages;

		Engine(String model, boolean supportsVideo, String... languages) {
			this.model = model;
			this.supportsVideo = supportsVideo;
			this.languages = new HashSet<String>(Arrays.asList(languages));
		}
	}

	private static final String DEFAULT_LANGUAGE = "en";

	private static final Map<String, Engine> ENGINES = new HashMap<String, Engine>();
	static {
		ENGINES.put("SK_ENGINE_GENERAL", new Engine("general-image-recognition", true,
				"ar", "bn", "da", "de", "en", "es", "fi", "fr", "hi", "hu", "it", "ja", "ko",
				"nl", "no", "pa", "pl", "pt", "ru", "sv", "tr", "zh", "zh-tw"));
	}

	private boolean enabled = false;
	private boolean smartKeywordOnCataloging = false;
	private int numKeywords = 10;
	private float confidenceLevel = 0.9f;
	private List<String> engines = new ArrayList<String>();
	private List<String> languages = new ArrayList<String>();
	private List<SKEngineSettings> engineSettings = new ArrayList<SKEngineSettings>();

	public SmartKeywordsSettings() {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSmartKeywordOnCataloging() {
		return smartKeywordOnCataloging;
	}

	public void setSmartKeywordOnCataloging(boolean smartKeywordOnCataloging) {
		this.smartKeywordOnCataloging = smartKeywordOnCataloging;
	}

	public int getNumKeywords() {
		return numKeywords;
	}

	public void setNumKeywords(int numKeywords) {
		this.numKeywords = numKeywords;
	}

	public float getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(float confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public List<String> getEngines() {
		return engines;
	}

	public void setEngines(List<String> engines) {
		this.engines = (null == engines) ? new ArrayList<String>() : engines;
	}

	public List<String> getLanguages() {
		return languages;
	}

	public void setLanguages(List<String> languages) {
		this.languages = (null == languages) ? new ArrayList<String>() : languages;
	}

	public List<SKEngineSettings> getEngineSettings() {
		return engineSettings;
	}

	public void setEngineSettings(List<SKEngineSettings> engineSettings) {
		this.engineSettings = (null == engineSettings) ? new ArrayList<SKEngineSettings>() : engineSettings;
	}

	/**
	 * The keyword count for an engine: the engine's own, else the catalog's.
	 */
	public int getNumKeywordsForEngine(String engineName) {
		SKEngineSettings settings = settingsForEngine(engineName);
		if (null != settings && null != settings.getNumKeywords()) {
			return settings.getNumKeywords();
		}
		return numKeywords;
	}

	/**
	 * The minimum confidence for an engine: the engine's own, else the catalog's.
	 */
	public float getConfidenceLevelForEngine(String engineName) {
		SKEngineSettings settings = settingsForEngine(engineName);
		if (null != settings && null != settings.getConfidenceLevel()) {
			return settings.getConfidenceLevel();
		}
		return confidenceLevel;
	}

	private SKEngineSettings settingsForEngine(String engineName) {
		for (SKEngineSettings settings : engineSettings) {
			if (null != settings && null != settings.getName() && settings.getName().equals(engineName)) {
				return settings;
			}
		}
		return null;
	}

	/**
	 * The model the keyword service is asked for when suggesting with the named engine.
	 */
	public static String apiKeyForEngineName(String engineName) {
		Engine engine = ENGINES.get(engineName);
		return (null == engine) ? engineName : engine.model;
	}

	public static boolean doesModelSupportVideo(String engineName) {
		Engine engine = ENGINES.get(engineName);
		return null != engine && engine.supportsVideo;
	}

	/**
	 * Whether the named engine suggests keywords in a language (code such as "en", "zh-TW";
	 * case is ignored).
	 */
	public static boolean isLanguageSupportedForEngine(String language, String engineName) {
		if (null == language) {
			return false;
		}
		String code = language.trim().toLowerCase(Locale.ROOT);
		Engine engine = ENGINES.get(engineName);
		if (null == engine) {
			return DEFAULT_LANGUAGE.equals(code);
		}
		return engine.languages.contains(code);
	}
}
