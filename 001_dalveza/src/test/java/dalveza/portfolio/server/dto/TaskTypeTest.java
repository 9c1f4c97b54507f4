/*
 * Tests TaskType tokens and per-type settings. Each token equals the enum name, and fromString
 * reads back only that exact spelling, giving null for null, other spellings or another case.
 * isValidSettings tells whether a setting belongs to a task type, and the same setting can be
 * valid for one type and not for another.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskTypeTest {

	@Test
	public void tokenIsTheNameAndFromStringReadsItBack() {
		for (TaskType t : TaskType.values()) {
			assertEquals(t.name(), t.token());
			assertEquals(t, TaskType.fromString(t.token()));
		}
		assertNull(TaskType.fromString(null));
		assertNull(TaskType.fromString("save-on-disk"));
		assertNull(TaskType.fromString("Convert"));
	}

	@Test
	public void eachTypeTakesOnlyItsOwnSettings() {
		assertTrue(TaskType.convert.isValidSettings(TaskSetting.watermarkPosition));
		assertFalse(TaskType.convert.isValidSettings(TaskSetting.destination));
		assertTrue(TaskType.saveOnDisk.isValidSettings(TaskSetting.destination));
		// Task.renameSettingValues holds settings, and its third entry is valid for rename.
		assertTrue(TaskType.rename.isValidSettings(Task.renameSettingValues[2]));
		// fieldname is accepted for contactSheet but not for exportData.
		assertTrue(TaskType.contactSheet.isValidSettings(TaskSetting.fieldname));
		assertFalse(TaskType.exportData.isValidSettings(TaskSetting.fieldname));
	}
}
