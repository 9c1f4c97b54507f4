/*
 * Fixes the default zone to Europe/Berlin, one hour ahead of UTC on the test date, and checks
 * DateUtils by writing one instant several ways and reading it back. stringToDate takes the forms
 * the writers produce plus shorter ISO texts and returns null otherwise; stringToDate2 also reads
 * EXIF-style, space-separated and epoch-millisecond texts.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The date texts the server writes and reads: UTC or local time with offset, round trips, the lenient
 * reader, formatters for users and the small comparisons.
 */
public class DateUtilsTest {

	/** 2024-03-01T14:05:09.120Z */
	private static final Date INSTANT = new Date(1709301909120L);

	private TimeZone savedZone;

	/**
	 * The expected texts depend on the default zone; restoring it after each test keeps other
	 * tests in the JVM from being shifted.
	 */
	@Before
	public void useBerlinTime() {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void writesUtcOrLocalTimeWithOffset() {
		assertEquals("2024-03-01T14:05:09Z", DateUtils.dateToString(INSTANT, false));
		assertEquals("2024-03-01T15:05:09+01:00", DateUtils.dateToString(INSTANT, true));
		assertEquals("2024-03-01T14:05:09.120Z", DateUtils.dateWithMillisecondsToString(INSTANT, false));
		assertEquals("2024-03-01T15:05:09.120+01:00", DateUtils.dateWithMillisecondsToString(INSTANT, true));
		assertNull(DateUtils.dateToString(null, false));
	}

	@Test
	public void readsBackWhatItWrites() {
		// dateToString drops milliseconds: 1709301909120 becomes 1709301909000, which both plain
		// round trips must give.
		long seconds = DateUtils.truncateMilliseconds(INSTANT.getTime());
		assertEquals(seconds, DateUtils.stringToDate(DateUtils.dateToString(INSTANT, false)).getTime());
		assertEquals(seconds, DateUtils.stringToDate(DateUtils.dateToString(INSTANT, true)).getTime());
		assertEquals(INSTANT, DateUtils.stringToDate(DateUtils.dateWithMillisecondsToString(INSTANT, true)));
		assertEquals(INSTANT, DateUtils.stringToDate2(DateUtils.dateWithMillisecondsToString(INSTANT, false)));
		// text without offset is local time; a bare date is local midnight
		assertEquals(seconds, DateUtils.stringToDate("2024-03-01T15:05:09").getTime());
		assertEquals(DateUtils.stringToDate("2024-03-01T00:00:00+01:00"), DateUtils.stringToDate("2024-03-01"));
		// 14:05Z without seconds is 15:05:00 in Berlin, so both texts name the same minute.
		assertEquals(DateUtils.stringToDate("2024-03-01T15:05:00+01:00"), DateUtils.stringToDate("2024-03-01T14:05Z"));
	}

	@Test
	public void readsOtherSpellingsOnlyLeniently() {
		Date exif = DateUtils.stringToDate("2010-05-12T10:20:30");
		// The colon-separated EXIF date is refused by stringToDate but read by stringToDate2 with
		// false as local time, with or without a space before the time.
		assertNull(DateUtils.stringToDate("2010:05:12 10:20:30"));
		assertEquals(exif, DateUtils.stringToDate2("2010:05:12 10:20:30", false));
		assertEquals(exif, DateUtils.stringToDate2("2010:05:1210:20:30", false));
		assertEquals(DateUtils.stringToDate("2010-05-12T10:20:30-07:00"), DateUtils.stringToDate2("2010-05-12 10:20:30 -0700"));
		// A text of digits only is taken as milliseconds since the epoch.
		assertEquals(new Date(1458162838045L), DateUtils.stringToDate2("1458162838045"));
		assertNull(DateUtils.stringToDate2("not a date", false));
		assertNull(DateUtils.stringToDate2("2010-13-45", false));
		assertNull(DateUtils.stringToDate(null));
	}

	@Test
	public void formatsForUsers() {
		// With the second, third and fourth flags true the formatter is in GMT and shows seconds,
		// so the text contains 2:05:09; with only the second true it uses the default zone and
		// leaves seconds out, giving 3:05.
		SimpleDateFormat gmt = DateUtils.getDateFormatterForLocale("en_US", true, true, true);
		assertEquals(TimeZone.getTimeZone("GMT"), gmt.getTimeZone());
		assertTrue(gmt.format(INSTANT), gmt.format(INSTANT).contains("2:05:09"));
		SimpleDateFormat local = DateUtils.getDateFormatterForLocale("en_US", true, false, false);
		assertEquals(TimeZone.getDefault(), local.getTimeZone());
		assertTrue(local.format(INSTANT), local.format(INSTANT).contains("3:05"));
		assertFalse(local.format(INSTANT), local.format(INSTANT).contains(":09"));
		// With no flag set the de_DE formatter shows only the date, as day.month.year.
		assertEquals("01.03.2024", DateUtils.getDateFormatterForLocale("de_DE", false, false, false).format(INSTANT));
	}

	@Test
	public void truncatesAndCompares() {
		assertEquals(1709301909000L, DateUtils.truncateMilliseconds(1709301909120L));
		// Truncation rounds down to the whole second, not toward zero: -1001 ms becomes -2000, not
		// -1000.
		assertEquals(-2000L, DateUtils.truncateMilliseconds(-1001L));
		assertTrue(DateUtils.equal(null, null));
		assertFalse(DateUtils.equal(INSTANT, null));
		assertTrue(DateUtils.equal(INSTANT, new Date(INSTANT.getTime())));
		assertFalse(DateUtils.equal(INSTANT, new Date(INSTANT.getTime() + 1)));
	}
}
