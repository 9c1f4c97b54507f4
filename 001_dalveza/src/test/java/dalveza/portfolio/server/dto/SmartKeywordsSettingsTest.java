/*
 * Tests SmartKeywordsSettings, where catalog-wide values apply unless an engine's own entry gives
 * one. Known engine names map to a model name, a language list and video support. Any other name
 * is used as the model name itself, accepts "en" but not "de", and has no video support.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SmartKeywordsSettingsTest {

	@Test
	public void engineSettingsOverrideTheCatalogsOnlyWhereSet() {
		SmartKeywordsSettings settings = new SmartKeywordsSettings();
		settings.setNumKeywords(20);
		settings.setConfidenceLevel(0.8f);
		SmartKeywordsSettings.SKEngineSettings general = new SmartKeywordsSettings.SKEngineSettings();
		general.setName("SK_ENGINE_GENERAL");
		// Only the keyword count is set for this engine, so its confidence level falls back to the
		// catalog's 0.8.
		general.setNumKeywords(5);
		settings.setEngineSettings(Arrays.asList(general));

		assertEquals(5, settings.getNumKeywordsForEngine("SK_ENGINE_GENERAL"));
		assertEquals(0.8f, settings.getConfidenceLevelForEngine("SK_ENGINE_GENERAL"), 0.0f);
		// An engine with no entry of its own gets the catalog's count of 20.
		assertEquals(20, settings.getNumKeywordsForEngine("SK_ENGINE_OTHER"));
	}

	@Test
	public void knownEnginesMapToTheirModelAndLanguages() {
		assertEquals("general-image-recognition", SmartKeywordsSettings.apiKeyForEngineName("SK_ENGINE_GENERAL"));
		// "zh-TW" is supported for the general engine, while "xx" is not.
		assertTrue(SmartKeywordsSettings.isLanguageSupportedForEngine("zh-TW", "SK_ENGINE_GENERAL"));
		assertFalse(SmartKeywordsSettings.isLanguageSupportedForEngine("xx", "SK_ENGINE_GENERAL"));
		assertTrue(SmartKeywordsSettings.doesModelSupportVideo("SK_ENGINE_GENERAL"));

		assertEquals("my-model", SmartKeywordsSettings.apiKeyForEngineName("my-model"));
		assertTrue(SmartKeywordsSettings.isLanguageSupportedForEngine("en", "my-model"));
		assertFalse(SmartKeywordsSettings.isLanguageSupportedForEngine("de", "my-model"));
		assertFalse(SmartKeywordsSettings.doesModelSupportVideo("my-model"));
	}
}
