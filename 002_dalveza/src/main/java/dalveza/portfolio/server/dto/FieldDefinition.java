package dalveza.portfolio.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The definition of a field of a catalog: its names, its data type and settings, and its
 * predefined (flat or nested) and default values.
 * <p>
 * The data type is an int code, stored as such in the database:
 * 0 text, 1 integer number, 2 decimal number, 3 date (and time), 4 URL (a pair of values:
 * text and address), 5 text block (long text), 6 binary data (Base64), 7 boolean,
 * 8 geometry (GeoJSON object), 9 geographic point; 99 stands for an unknown type.
 * Text settings apply by type: the maximum length to type 0, the number of decimal digits
 * (precision) to types 1 and 2, showing the time to type 3.
 * <p>
 * Two definitions are equal when they have the same id and system name.
 */
public class FieldDefinition {

	private static final int TYPE_STRING = 0;
	private static final int TYPE_NUMBER = 1;
	private static final int TYPE_DECIMAL = 2;
	private static final int TYPE_DATE = 3;
	private static final int TYPE_URL = 4;
	private static final int TYPE_TEXT_BLOCK = 5;
	private static final int TYPE_BLOB = 6;
	private static final int TYPE_BOOLEAN = 7;
	private static final int TYPE_GEOMETRY = 8;
	private static final int TYPE_GEO_POINT = 9;

	/** The data type names of catalog templates ("Field Type"), indexed by type code. */
	private static final String[] DATATYPE_NAMES = {
		"String", "Number", "Decimal", "DateTime", "URL", "TextBlock", "Blob", "Boolean", "Geometry", "GeoPoint"
	};

	/** Date fields the server stamps itself: shown in the client's time zone. */
	private static final Set<String> DATE_TIME_FIELDS_IN_LOCAL_TIME = Collections.unmodifiableSet(
			new HashSet<String>(Arrays.asList("Created", "Last Modified", "Cataloged", "Last Updated")));

	/** Date fields shown with seconds: the server's own time stamps. */
	private static final Set<String> DATE_TIME_FIELDS_WITH_SECONDS = DATE_TIME_FIELDS_IN_LOCAL_TIME;

	private String id;
	private String systemName;
	private String internalName;
	private int type;
	private int maxLength;
	private int precision;
	private boolean showTime;
	private boolean multivalued;
	private boolean hasPredefinedValues;
	private boolean usePredefinedOnly;
	private boolean hierarchical;
	private boolean embeddable;
	private boolean extractable;
	private boolean searchable;
	private boolean sortable;
	private boolean systemField;
	private List<String> predefinedValues = new ArrayList<String>();
	private List<NestedValue> nestedPredefinedValues = new ArrayList<NestedValue>();
	private List<String> defaultValues = new ArrayList<String>();

	public FieldDefinition() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	/**
	 * @return the name of the field in the search index
	 */
	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	/**
	 * @return the data type code (see the class comment)
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public boolean getShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public boolean isMultivalued() {
		return multivalued;
	}

	public void setMultivalued(boolean multivalued) {
		this.multivalued = multivalued;
	}

	public boolean getHasPredefinedValues() {
		return hasPredefinedValues;
	}

	public void setHasPredefinedValues(boolean hasPredefinedValues) {
		this.hasPredefinedValues = hasPredefinedValues;
	}

	public boolean getUsePredefinedOnly() {
		return usePredefinedOnly;
	}

	public void setUsePredefinedOnly(boolean usePredefinedOnly) {
		this.usePredefinedOnly = usePredefinedOnly;
	}

	public boolean isHierarchical() {
		return hierarchical;
	}

	public void setHierarchical(boolean hierarchical) {
		this.hierarchical = hierarchical;
	}

	public boolean isEmbeddable() {
		return embeddable;
	}

	public void setEmbeddable(boolean embeddable) {
		this.embeddable = embeddable;
	}

	public boolean isExtractable() {
		return extractable;
	}

	public void setExtractable(boolean extractable) {
		this.extractable = extractable;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public boolean isSystemField() {
		return systemField;
	}

	public void setSystemField(boolean systemField) {
		this.systemField = systemField;
	}

	/**
	 * @return the flat predefined values; never null
	 */
	public List<String> getPredefinedValues() {
		return predefinedValues;
	}

	public void setPredefinedValues(List<String> predefinedValues) {
		this.predefinedValues = (null == predefinedValues) ? new ArrayList<String>() : predefinedValues;
	}

	/**
	 * @return the top level of the predefined values of a hierarchical field; never null
	 */
	public List<NestedValue> getNestedPredefinedValues() {
		return nestedPredefinedValues;
	}

	public void setNestedPredefinedValues(List<NestedValue> nestedPredefinedValues) {
		this.nestedPredefinedValues = (null == nestedPredefinedValues) ? new ArrayList<NestedValue>() : nestedPredefinedValues;
	}

	/**
	 * @return the values a new asset gets for this field; never null
	 */
	public List<String> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(List<String> defaultValues) {
		this.defaultValues = (null == defaultValues) ? new ArrayList<String>() : defaultValues;
	}

	/**
	 * @return the value strings of all nested predefined values, at every level
	 */
	@JsonIgnore
	public List<String> getAllValueStringsForNestedPredefinedValues() {
		List<String> result = new ArrayList<String>();
		for (NestedValue nv : nestedPredefinedValues) {
			result.addAll(NestedValue.getAllValueStringsForNestedValue(nv));
		}
		return result;
	}

	/**
	 * Brings settings read from storage in line with the data type: the maximum length is kept
	 * for text fields only, the precision for number fields only, showing the time for date
	 * fields only; a hierarchical field always has predefined values, and only a field with
	 * predefined values can be restricted to them.
	 */
	public void validateFieldSettings() {
		if (TYPE_STRING != type || maxLength < 0) {
			maxLength = 0;
		}
		if ((TYPE_NUMBER != type && TYPE_DECIMAL != type) || precision < 0) {
			precision = 0;
		}
		if (TYPE_DATE != type) {
			showTime = false;
		}
		if (hierarchical) {
			hasPredefinedValues = true;
		}
		if (!hasPredefinedValues) {
			usePredefinedOnly = false;
		}
	}

	/**
	 * Normalizes a value for this field and checks that it fits the data type: numbers and
	 * booleans are written in their plain form, text and URLs lose surrounding blanks, text
	 * longer than the maximum length is cut to it, dates must parse.
	 *
	 * @return the normalized value
	 * @throws DamEspException (InvalidParameters) when the value does not fit the data type
	 */
	public String normalizeAndValidateValue(String value) throws DamEspException {
		if (null == value) {
			throw invalidValue(value, "no value");
		}
		switch (type) {
		case TYPE_STRING: {
			String result = value.trim();
			if (maxLength > 0 && result.length() > maxLength) {
				result = result.substring(0, maxLength);
			}
			return result;
		}
		case TYPE_URL:
			return value.trim();
		case TYPE_NUMBER:
			try {
				return String.valueOf(Long.parseLong(value.trim()));
			} catch (NumberFormatException e) {
				throw invalidValue(value, "not an integer number");
			}
		case TYPE_DECIMAL:
			try {
				double d = Double.parseDouble(value.trim());
				if (Double.isNaN(d) || Double.isInfinite(d)) {
					throw invalidValue(value, "not a finite decimal number");
				}
				return String.valueOf(d);
			} catch (NumberFormatException e) {
				throw invalidValue(value, "not a decimal number");
			}
		case TYPE_DATE: {
			String result = value.trim();
			if (result.isEmpty() || null == DateUtils.stringToDate2(result)) {
				throw invalidValue(value, "not a date");
			}
			return result;
		}
		case TYPE_BOOLEAN: {
			String result = value.trim();
			if ("true".equalsIgnoreCase(result) || "false".equalsIgnoreCase(result)) {
				return result.toLowerCase(Locale.ROOT);
			}
			throw invalidValue(value, "not true or false");
		}
		default:
			return value;
		}
	}

	/**
	 * @see #normalizeAndValidateValue(String)
	 */
	public static String normalizeAndValidateValue(FieldDefinition fieldDef, String value) throws DamEspException {
		return fieldDef.normalizeAndValidateValue(value);
	}

	/**
	 * Normalizes the flat and nested predefined values (see normalizeAndValidateValue), leaving
	 * out blank values and repeated flat values.
	 *
	 * @throws DamEspException (InvalidParameters) when a value does not fit the data type
	 */
	public void normalizeAndValidatePredefinedValues() throws DamEspException {
		predefinedValues = normalizeAndValidateValues(predefinedValues);
		normalizeAndValidateNestedValues(nestedPredefinedValues);
	}

	/**
	 * Normalizes the default values (see normalizeAndValidateValue), leaving out blank and
	 * repeated values; a single-valued field takes at most one default value.
	 *
	 * @throws DamEspException (InvalidParameters) when a value does not fit the data type,
	 * or a single-valued field has more than one
	 */
	public void normalizeAndValidateDefaultValues() throws DamEspException {
		defaultValues = normalizeAndValidateValues(defaultValues);
		if (!multivalued && defaultValues.size() > 1) {
			throw new DamEspException(FaultCode.InvalidParameters,
					"single-valued field " + systemName + " cannot have more than one default value");
		}
	}

	private List<String> normalizeAndValidateValues(List<String> values) throws DamEspException {
		Set<String> result = new LinkedHashSet<String>();
		for (String value : values) {
			if (null != value && !value.trim().isEmpty()) {
				result.add(normalizeAndValidateValue(value));
			}
		}
		return new ArrayList<String>(result);
	}

	private void normalizeAndValidateNestedValues(List<NestedValue> values) throws DamEspException {
		if (null == values) {
			return;
		}
		for (NestedValue nv : values) {
			if (null == nv.getValue() || nv.getValue().trim().isEmpty()) {
				throw invalidValue(nv.getValue(), "empty nested value");
			}
			nv.setValue(normalizeAndValidateValue(nv.getValue()));
			normalizeAndValidateNestedValues(nv.getChildren());
		}
	}

	private DamEspException invalidValue(String value, String reason) {
		return new DamEspException(FaultCode.InvalidParameters,
				"invalid value '" + value + "' for field " + systemName + ": " + reason);
	}

	/**
	 * @return the template name of a data type code ("String", "Number", "Decimal", "DateTime",
	 * "URL", "TextBlock", "Blob", "Boolean", "Geometry", "GeoPoint")
	 * @throws IllegalArgumentException for an unknown code
	 */
	public static String datatypeToString(int type) {
		if (type < 0 || type >= DATATYPE_NAMES.length) {
			throw new IllegalArgumentException("unknown field data type " + type);
		}
		return DATATYPE_NAMES[type];
	}

	/**
	 * @return the data type code of a template data type name (ignoring case) or of a code
	 * written as a number
	 * @throws IllegalArgumentException for an unknown name
	 */
	public static int stringToDatatype(String s) {
		String name = (null == s) ? "" : s.trim();
		for (int i = 0; i < DATATYPE_NAMES.length; i++) {
			if (DATATYPE_NAMES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		try {
			int type = Integer.parseInt(name);
			if (type >= 0 && type < DATATYPE_NAMES.length) {
				return type;
			}
		} catch (NumberFormatException e) {
			// not a number either
		}
		throw new IllegalArgumentException("unknown field data type '" + s + "'");
	}

	/**
	 * @param forDisplay true for the column keeping the case of text values
	 * @return the column of the field value tables holding values of the data type, or null
	 */
	public static String datatypeToColumn(Integer type, boolean forDisplay) {
		if (null == type) {
			return null;
		}
		switch (type) {
		case TYPE_STRING:
		case TYPE_URL:
		case TYPE_GEOMETRY:
		case TYPE_GEO_POINT:
			return forDisplay ? "string_value_with_case" : "string_value";
		case TYPE_NUMBER:
			return "integer_value";
		case TYPE_DECIMAL:
			return "decimal_value";
		case TYPE_DATE:
			return "date_value";
		case TYPE_TEXT_BLOCK:
			return "long_string_value";
		case TYPE_BLOB:
			return "blob_value";
		case TYPE_BOOLEAN:
			return "boolean_value";
		default:
			return null;
		}
	}

	/**
	 * @return a format writing numbers with the field's number of decimal digits (no grouping,
	 * '.' as decimal separator), or null without a field
	 */
	public static DecimalFormat getDecimalFormatForFieldDefinition(FieldDefinition fieldDef) {
		if (null == fieldDef) {
			return null;
		}
		int digits = Math.max(0, fieldDef.getPrecision());
		StringBuilder pattern = new StringBuilder("0");
		if (digits > 0) {
			pattern.append('.');
			for (int i = 0; i < digits; i++) {
				pattern.append('0');
			}
		}
		DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format;
	}

	/**
	 * @return the value written with the format, or in plain form without a format; null for null
	 */
	public static String formatDecimalValue(Double value, DecimalFormat format) {
		if (null == value) {
			return null;
		}
		return (null == format) ? String.valueOf(value) : format.format(value);
	}

	/**
	 * @return the system names of the date fields shown in the client's local time
	 */
	public static Collection<String> dateTimeFieldsToShowLocalTime() {
		return DATE_TIME_FIELDS_IN_LOCAL_TIME;
	}

	/**
	 * @return the system names of the date fields shown with seconds
	 */
	public static Collection<String> dateTimeFieldsThatShowSeconds() {
		return DATE_TIME_FIELDS_WITH_SECONDS;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FieldDefinition)) {
			return false;
		}
		FieldDefinition other = (FieldDefinition) o;
		return (null == id ? null == other.id : id.equals(other.id))
				&& (null == systemName ? null == other.systemName : systemName.equals(other.systemName));
	}

	@Override
	public int hashCode() {
		return 31 * (null == id ? 0 : id.hashCode()) + (null == systemName ? 0 : systemName.hashCode());
	}
}
