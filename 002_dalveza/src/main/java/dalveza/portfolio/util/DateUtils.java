package dalveza.portfolio.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date values as the server keeps them in field values, Elasticsearch documents, events and settings:
 * ISO 8601 text such as {@code 2024-03-01T14:05:09Z}. A date is written either in UTC or in the server's
 * own time zone with its offset ({@code 2024-03-01T15:05:09+01:00}); both name the same instant.
 * Text without an offset is read as the server's local time.
 */
public class DateUtils {

	private static final Logger log = LoggerFactory.getLogger(DateUtils.class);

	private static final DateTimeFormatter WRITER = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssXXX");

	private static final DateTimeFormatter WRITER_WITH_MILLISECONDS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");

	/** yyyy-MM-dd, then optionally 'T' HH:mm[:ss[.fraction]], then optionally an offset (Z, +HH:MM, +HHMM, +HH). */
	private static final DateTimeFormatter READER = new DateTimeFormatterBuilder()
			.parseCaseInsensitive()
			.append(DateTimeFormatter.ISO_LOCAL_DATE)
			.optionalStart()
				.appendLiteral('T')
				.appendValue(ChronoField.HOUR_OF_DAY, 2)
				.appendLiteral(':')
				.appendValue(ChronoField.MINUTE_OF_HOUR, 2)
				.optionalStart()
					.appendLiteral(':')
					.appendValue(ChronoField.SECOND_OF_MINUTE, 2)
					.optionalStart()
						.appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
					.optionalEnd()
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
			.optionalEnd()
			.toFormatter(Locale.ROOT)
			.withResolverStyle(ResolverStyle.STRICT);

	private static final Pattern EPOCH_MILLISECONDS = Pattern.compile("-?\\d{9,}");

	/** a date written with ':' or '/' between its parts, as EXIF and some clients do */
	private static final Pattern OTHER_DATE_SEPARATORS = Pattern.compile("(\\d{4})[:/](\\d{2})[:/](\\d{2})(.*)", Pattern.DOTALL);

	private DateUtils() {
	}

	/**
	 * @param localTime true to write the date in the server's time zone with its offset, false to write it in UTC
	 * @return the date as ISO 8601 text to the second, or null for null
	 */
	public static String dateToString(Date date, boolean localTime) {
		return format(WRITER, date, localTime);
	}

	/**
	 * Like {@link #dateToString(Date, boolean)}, with milliseconds.
	 */
	public static String dateWithMillisecondsToString(Date date, boolean localTime) {
		return format(WRITER_WITH_MILLISECONDS, date, localTime);
	}

	private static String format(DateTimeFormatter formatter, Date date, boolean localTime) {
		if (date == null) {
			return null;
		}
		ZoneId zone = localTime ? ZoneId.systemDefault() : ZoneOffset.UTC;
		return formatter.withZone(zone).format(Instant.ofEpochMilli(date.getTime()));
	}

	/**
	 * Reads ISO 8601 text as this class and dalveza.esp.util.ISO8601 write it: a date, optionally followed
	 * by 'T' and a time (seconds and fraction optional), optionally followed by an offset.
	 *
	 * @return the date, or null if the text is null or not such a date
	 */
	public static Date stringToDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			return parse(text.trim());
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Reads a date leniently; logs a warning when the text is not a date.
	 *
	 * @see #stringToDate2(String, boolean)
	 */
	public static Date stringToDate2(String text) {
		return stringToDate2(text, true);
	}

	/**
	 * Reads a date leniently: besides what {@link #stringToDate(String)} reads, a space or nothing
	 * between date and time, white space before the offset, ':' or '/' between the parts of the date
	 * (as in EXIF's {@code 2010:05:12 10:20:30}) and milliseconds since 1970 (nine or more digits).
	 *
	 * @param warnIfUnreadable whether text that is not a date is logged as a warning
	 * @return the date, or null if the text is null or not a date
	 */
	public static Date stringToDate2(String text, boolean warnIfUnreadable) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		try {
			if (EPOCH_MILLISECONDS.matcher(s).matches()) {
				return new Date(Long.parseLong(s));
			}
			Matcher m = OTHER_DATE_SEPARATORS.matcher(s);
			if (m.matches()) {
				s = m.group(1) + "-" + m.group(2) + "-" + m.group(3) + m.group(4);
			}
			if (s.length() > 10) {
				String rest = s.substring(10).replaceAll("\\s+", "");
				if (!rest.isEmpty() && Character.isDigit(rest.charAt(0))) {
					rest = "T" + rest;
				}
				s = s.substring(0, 10) + rest;
			}
			return parse(s);
		} catch (DateTimeParseException | NumberFormatException e) {
			if (warnIfUnreadable) {
				log.warn("not a date: '" + text + "'");
			}
			return null;
		}
	}

	private static Date parse(String s) {
		TemporalAccessor parsed = READER.parse(s);
		LocalDate day = LocalDate.from(parsed);
		LocalTime time = parsed.isSupported(ChronoField.HOUR_OF_DAY) ? LocalTime.from(parsed) : LocalTime.MIDNIGHT;
		Instant instant;
		if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
			instant = day.atTime(time).toInstant(ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)));
		} else {
			instant = day.atTime(time).atZone(ZoneId.systemDefault()).toInstant();
		}
		return Date.from(instant);
	}

	/**
	 * A formatter that shows dates to users of the given locale.
	 *
	 * @param locale a locale name such as "en_US" or "de"; null or empty for en_US
	 * @param showTime whether the time of day is shown
	 * @param showSeconds whether the time shows seconds
	 * @param showInLocalTime true when the caller moves the date into the user's time zone itself: the
	 *        formatter then writes GMT; otherwise it writes the server's local time (the zone in which
	 *        dates without an offset are read)
	 * @return the formatter, or null if the locale has no pattern based date format
	 */
	public static SimpleDateFormat getDateFormatterForLocale(String locale, boolean showTime, boolean showSeconds, boolean showInLocalTime) {
		Locale l = Locale.US;
		if (locale != null && !locale.trim().isEmpty()) {
			l = Locale.forLanguageTag(locale.trim().replace('_', '-'));
		}
		DateFormat format;
		if (showTime) {
			format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, showSeconds ? DateFormat.MEDIUM : DateFormat.SHORT, l);
		} else {
			format = DateFormat.getDateInstance(DateFormat.MEDIUM, l);
		}
		if (!(format instanceof SimpleDateFormat)) {
			return null;
		}
		SimpleDateFormat result = (SimpleDateFormat) format;
		result.setTimeZone(showInLocalTime ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
		return result;
	}

	/**
	 * @return the time with the milliseconds of its second dropped
	 */
	public static long truncateMilliseconds(long time) {
		return time - Math.floorMod(time, 1000L);
	}

	/**
	 * @return whether both dates are null or both name the same instant
	 */
	public static boolean equal(Date d1, Date d2) {
		if (d1 == null || d2 == null) {
			return d1 == d2;
		}
		return d1.getTime() == d2.getTime();
	}
}
