/*
 * Converts smart-keyword settings between the DTO and JSON in both directions. ToJson writes the
 * flags, counts, engine and language name lists and per-engine overrides, and FromJson builds a
 * new DTO from the same keys. Null lists become empty arrays on output. Per-engine confidence and
 * keyword counts are written only when set, and FromJson matches this by treating absent or empty
 * values as unset. The two nested mappers share no state and can be used on their own.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.dto.SmartKeywordsSettings.SKEngineSettings;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SmartKeywordsSettingsJsonMapper {

	public static class ToJson implements JSONMapper<SmartKeywordsSettings, JSONObject> {
		/* (non-Javadoc)
		 * @see dalveza.portfolio.server.service.rest.v1.JSONMapper#map(java.lang.Object) */
		@Override
		public JSONObject map(SmartKeywordsSettings settings) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("enabled", settings.isEnabled());
			result.put("smartKeywordOnCataloging", settings.isSmartKeywordOnCataloging());
			result.put("numKeywords", settings.getNumKeywords());
			result.put("confidenceLevel", settings.getConfidenceLevel());
			JSONArray engines = new JSONArray();
			// A null engine list still yields an empty "engines" array, so the key is present in
			// every result.
			if (settings.getEngines() != null) {
				for (String setting : settings.getEngines()) {
					engines.put(setting);
				}
			}
			result.put("engines", engines);
			JSONArray langs = new JSONArray();
			if (settings.getLanguages() != null) {
				for (String lang : settings.getLanguages()) {
					langs.put(lang);
				}
			}
			result.put("languages", langs);

			JSONArray enginesSettingsJSON = new JSONArray();
			List<SKEngineSettings> enginesSettings = settings.getEngineSettings();
			if (enginesSettings != null) {
				for (SKEngineSettings engineSettings : enginesSettings) {
					JSONObject engineSettingsJSON = new JSONObject();
					engineSettingsJSON.put("name", engineSettings.getName());
					// Unset per-engine overrides are left out instead of being written as null, so
					// such an entry carries only its name.
					if (engineSettings.getConfidenceLevel() != null) {
						engineSettingsJSON.put("confidenceLevel", engineSettings.getConfidenceLevel());
					}
					if (engineSettings.getNumKeywords() != null) {
						engineSettingsJSON.put("numKeywords", engineSettings.getNumKeywords());
					}
					enginesSettingsJSON.put(engineSettingsJSON);
				}
			}
			result.put("engineSettings", enginesSettingsJSON);
			return result;
		}

	}

	public static class FromJson implements JSONMapper<JSONObject, SmartKeywordsSettings> {
		/* (non-Javadoc)
		 * @see dalveza.portfolio.server.service.rest.v1.JSONMapper#map(java.lang.Object) */
		@Override
		public SmartKeywordsSettings map(JSONObject json) throws JSONException {
			SmartKeywordsSettings result = new SmartKeywordsSettings();
			// The keys enabled, confidenceLevel and numKeywords are read with get calls that throw
			// JSONException when the key is missing, while smartKeywordOnCataloging falls back to
			// false.
			result.setEnabled(json.getBoolean("enabled"));
			result.setSmartKeywordOnCataloging(json.optBoolean("smartKeywordOnCataloging", false));
			// The number is read as a double and narrowed to float for the DTO.
			result.setConfidenceLevel((float) json.getDouble("confidenceLevel"));
			result.setNumKeywords(json.getInt("numKeywords"));
			JSONArray langsArray = json.getJSONArray("languages");
			List<String> langsList = new ArrayList<String>();
			if (langsArray != null) {
				for (int ix = 0; ix < langsArray.length(); ix++) {
					String lang = langsArray.getString(ix);
					langsList.add(lang);
				}
			}
			result.setLanguages(langsList);

			JSONArray enginesArray = json.getJSONArray("engines");
			List<String> enginesList = new ArrayList<String>();
			if (enginesArray != null) {
				for (int ix = 0; ix < enginesArray.length(); ix++) {
					String engine = enginesArray.getString(ix);
					enginesList.add(engine);
				}
			}
			result.setEngines(enginesList);

			List<SKEngineSettings> engineSettingsList = new ArrayList<SmartKeywordsSettings.SKEngineSettings>();
			// Per-engine settings are optional: a missing key leaves the list empty instead of
			// failing.
			JSONArray engineSettingsArray = json.optJSONArray("engineSettings");
			if (engineSettingsArray != null) {
				for (int ix = 0; ix < engineSettingsArray.length(); ix++) {
					JSONObject settings = engineSettingsArray.getJSONObject(ix);
					SKEngineSettings engineSettings = new SKEngineSettings();
					engineSettings.setName(settings.getString("name"));
					// optString returns an empty string for an absent key and the text form of a
					// number otherwise. So {"name":"a","confidenceLevel":0.7} yields "0.7", which
					// parses to 0.7f, while a missing value leaves the override unset. Non-numeric
					// text throws NumberFormatException out of map.
					String confidenceString = settings.optString("confidenceLevel");
					if (confidenceString != null && !confidenceString.isEmpty()) {
						engineSettings.setConfidenceLevel(Float.parseFloat(confidenceString));
					}
					String numKeywordsString = settings.optString("numKeywords");
					if (numKeywordsString != null && !numKeywordsString.isEmpty()) {
						engineSettings.setNumKeywords(Integer.parseInt(numKeywordsString));
					}
					engineSettingsList.add(engineSettings);
				}
			}
			result.setEngineSettings(engineSettingsList);
			return result;
		}

	}

}
