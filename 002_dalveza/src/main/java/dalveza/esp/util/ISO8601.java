package dalveza.esp.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Converts dates to and from ISO 8601 text. Dates are written in UTC with
 * milliseconds, e.g. {@code 2024-03-01T14:05:09.120Z}. Reading also accepts
 * text without fraction or seconds, with another fraction length, with a
 * numeric offset ({@code +01:00}, {@code +0100}, {@code +01}) or with no
 * offset at all (taken as UTC), and a bare date (midnight UTC).
 */
public class ISO8601 {

	private static final DateTimeFormatter WRITER =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private static final DateTimeFormatter READER = new DateTimeFormatterBuilder()
			.parseCaseInsensitive()
			.append(DateTimeFormatter.ISO_LOCAL_DATE)
			.optionalStart()
				.appendLiteral('T')
				.append(DateTimeFormatter.ISO_LOCAL_TIME)
			.optionalEnd()
			.optionalStart()
				.appendOffset("+HH:MM:ss", "Z")
			.optionalEnd()
			.optionalStart()
				.appendOffset("+HHMM", "Z")
			.optionalEnd()
			.optionalStart()
				.appendOffset("+HH", "Z")
			.optionalEnd()
			.toFormatter();

	private ISO8601() {
	}

	/**
	 * @return the date as UTC ISO 8601 text with milliseconds, or null for null
	 */
	public static String dateToString(Date date) {
		if (date == null) {
			return null;
		}
		return WRITER.format(Instant.ofEpochMilli(date.getTime()));
	}

	/**
	 * @return the date the ISO 8601 text stands for, or null for null
	 * @throws IllegalArgumentException if the text is not ISO 8601
	 */
	public static Date stringToDate(String text) {
		if (text == null) {
			return null;
		}
		TemporalAccessor parsed;
		try {
			parsed = READER.parse(text.trim());
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("Not an ISO 8601 date: " + text, e);
		}
		LocalDate day = LocalDate.from(parsed);
		LocalTime time = parsed.isSupported(ChronoField.HOUR_OF_DAY) ? LocalTime.from(parsed) : LocalTime.MIDNIGHT;
		ZoneOffset offset = parsed.isSupported(ChronoField.OFFSET_SECONDS)
				? ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS))
				: ZoneOffset.UTC;
		return Date.from(day.atTime(time).toInstant(offset));
	}
}
