/*
 * Tests Task settings and identity. Settings are held as an Attribute array and go out as preset
 * JSON and back unchanged, repeated names and null values included. Lookups by TaskSetting take
 * the first value of a name and skip names that are not settings. requiresImagePro is true for a
 * convert task whose output format is outside the built-in formats, and false for the same format
 * on a download task. Equal tasks also hash alike.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class TaskTest {

	/**
	 * A null format leaves the settings unset, so the task has no output format at all.
	 */
	private static Task convertTo(String format) {
		Task t = new Task();
		t.setType(TaskType.convert);
		if (null != format) {
			t.setSettings(new Attribute[] { new Attribute(TaskSetting.outputFileFormat.name(), format) });
		}
		return t;
	}

	@Test
	public void settingsSurviveTheirPresetJson() {
		Task t = new Task();
		// The quotes and newline test that the JSON escaping round-trips, and the null value must
		// come back as null.
		t.setSettings(new Attribute[] {
			new Attribute("fieldname", "Filename"),
			new Attribute("fieldname", "Keywords"),
			new Attribute("header", "a \"quoted\"\nline"),
			new Attribute("footer", null)
		});
		Task back = new Task();
		// applySettingsJSON replaces the settings of the receiving task with the parsed array.
		back.applySettingsJSON(t.settingsAsJSON());
		assertEquals(4, back.getSettings().length);
		for (int i = 0; i < 4; i++) {
			assertEquals(t.getSettings()[i].getName(), back.getSettings()[i].getName());
			assertEquals(t.getSettings()[i].getValue(), back.getSettings()[i].getValue());
		}
		// Null JSON clears the settings to an empty array, not null.
		back.applySettingsJSON(null);
		assertEquals(0, back.getSettings().length);
	}

	@Test(expected = IllegalArgumentException.class)
	public void badPresetJsonIsRefused() {
		// An object mapping a name to a value is not accepted and throws IllegalArgumentException.
		new Task().applySettingsJSON("{\"fieldname\": \"Filename\"}");
	}

	@Test
	public void firstValueOfASettingCountsAndUnknownNamesAreLeftOut() {
		Task t = new Task();
		t.setSettings(new Attribute[] {
			new Attribute("fieldname", "Filename"),
			new Attribute("noSuchSetting", "x"),
			new Attribute("fieldname", "Keywords")
		});
		assertEquals("Filename", t.valueForSetting(TaskSetting.fieldname));
		assertNull(t.valueForSetting(TaskSetting.header));
		Map<TaskSetting, String> byName = t.getSettingsByName();
		// The unknown name is left out and the repeated fieldname counts once, leaving one entry.
		assertEquals(1, byName.size());
		assertEquals("Filename", byName.get(TaskSetting.fieldname));
	}

	@Test
	public void onlyConversionsToFormatsBeyondTheBuiltInEngineNeedImagePro() {
		assertFalse(convertTo("JPEG").requiresImagePro());
		// Formats are matched regardless of case and a leading dot, so "JPEG", ".png" and "tif"
		// stay with the built-in engine.
		assertFalse(convertTo(".png").requiresImagePro());
		assertFalse(convertTo("tif").requiresImagePro());
		// An empty or missing format does not need it either.
		assertFalse(convertTo("").requiresImagePro());
		assertFalse(convertTo(null).requiresImagePro());
		assertTrue(convertTo("DNG").requiresImagePro());
		assertTrue(convertTo("mp4").requiresImagePro());
		Task download = convertTo("DNG");
		download.setType(TaskType.download);
		// The task type is checked as well as the format, so a download to "DNG" gives false.
		assertFalse(download.requiresImagePro());
	}

	@Test
	public void equalTasksAreOneMapKey() {
		Task a = convertTo("JPEG");
		Task b = convertTo("JPEG");
		// The same type and settings make equal tasks with equal hash codes, while a different
		// format or a task id breaks equality.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertFalse(a.equals(convertTo("PNG")));
		b.setTaskId("1");
		assertFalse(a.equals(b));
	}
}
