package dalveza.portfolio.server.mediaprocessorclient;

import dalveza.portfolio.util.DateUtils;

import java.util.Date;

/**
 * A metadata item read from a file: its name (the tag of a metadata definition, e.g.
 * "exif:ExposureTime" or "dc:subject"), its value and the type of the value.
 */
public class Metadata {

    /**
     * The types of value: text, a date as the file writes it (text), a date (Date), a rational
     * ("n/d" text), a whole number (Long), a real number (Double), a truth value (Boolean).
     */
    public enum eValueType {
        string,
        date_string,
        date,
        rational,
        integer,
        real,
        bool
    }

    public String name;

    public Object value;

    private eValueType type;

    /**
     * An item whose type follows from the value: a Date, Boolean, whole or real Number, or text,
     * which is a date as the file writes it if isDateString is true.
     */
    public Metadata(String name, Object value, boolean isDateString) {
        this.name = name;
        this.value = value;
        if (value instanceof Date) {
            type = eValueType.date;
        } else if (value instanceof Boolean) {
            type = eValueType.bool;
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            type = eValueType.integer;
        } else if (value instanceof Number) {
            type = eValueType.real;
        } else if (isDateString) {
            type = eValueType.date_string;
        } else {
            type = eValueType.string;
        }
    }

    private Metadata(String name, Object value, eValueType type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /**
     * An item of the given type from the text of its value.
     *
     * @throws IllegalArgumentException if the text is not a value of the type
     */
    public static Metadata fromText(String name, String text, eValueType type) {
        String t = text.trim();
        switch (type) {
            case date:
                Date d = DateUtils.stringToDate2(t, false);
                if (d == null) {
                    throw new IllegalArgumentException("not a date: " + text);
                }
                return new Metadata(name, d, type);
            case rational:
                rationalToDouble(t);
                return new Metadata(name, t, type);
            case integer:
                return new Metadata(name, Long.valueOf(t), type);
            case real:
                return new Metadata(name, Double.valueOf(t), type);
            case bool:
                if (!"true".equalsIgnoreCase(t) && !"false".equalsIgnoreCase(t)) {
                    throw new IllegalArgumentException("not a truth value: " + text);
                }
                return new Metadata(name, Boolean.valueOf(t), type);
            case date_string:
                return new Metadata(name, t, type);
            default:
                return new Metadata(name, text, type);
        }
    }

    public eValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return the value as a number: a rational divided out, a number as it is, text parsed
     * @throws NumberFormatException if the value is no number
     */
    public double asDouble() {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (type == eValueType.rational) {
            return rationalToDouble(value.toString());
        }
        return Double.parseDouble(value.toString().trim());
    }

    private static double rationalToDouble(String s) {
        int slash = s.indexOf('/');
        if (slash < 0) {
            return Double.parseDouble(s);
        }
        return Double.parseDouble(s.substring(0, slash)) / Double.parseDouble(s.substring(slash + 1));
    }
}
