/*
 * Tests ISO8601: dates are written in UTC with milliseconds and read back to the same instant,
 * null maps to null both ways, and the reader accepts several offset forms and shorter texts but
 * throws IllegalArgumentException for other layouts and impossible fields.
 */
package dalveza.esp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

public class ISO8601Test {

	@Test
	public void formatsInUtcAndReadsItBack() {
		Date date = new Date(1709301909120L);
		assertEquals("2024-03-01T14:05:09.120Z", ISO8601.dateToString(date));
		assertEquals("2024-03-01T14:05:09.120Z", ISO8601.dateToString(new Timestamp(1709301909120L)));
		assertEquals(date, ISO8601.stringToDate(ISO8601.dateToString(date)));
		assertNull(ISO8601.dateToString(null));
		assertNull(ISO8601.stringToDate(null));
	}

	@Test
	public void readsOtherIso8601Forms() {
		assertEquals(new Date(1709301909000L), ISO8601.stringToDate("2024-03-01T14:05:09Z"));
		// .12 is 120 ms, and 15:05 at +01:00 is 14:05 UTC, the same instant as the formatted date.
		assertEquals(new Date(1709301909120L), ISO8601.stringToDate("2024-03-01T15:05:09.12+01:00"));
		assertEquals(new Date(1709301909000L), ISO8601.stringToDate("2024-03-01T09:05:09-0500"));
		assertEquals(new Date(1709301909000L), ISO8601.stringToDate("2024-03-01T16:05:09+02"));
		// Without an offset the text is read as UTC: 1709301900000 is 14:05:00Z, and 1709251200000
		// is midnight UTC, 50709 seconds before the formatted instant.
		assertEquals(new Date(1709301900000L), ISO8601.stringToDate("2024-03-01T14:05"));
		assertEquals(new Date(1709251200000L), ISO8601.stringToDate("2024-03-01"));
		for (String bad : new String[] { "", "01/03/2024", "2024-03-01 14:05:09", "2024-13-01T00:00:00Z" }) {
			try {
				ISO8601.stringToDate(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
