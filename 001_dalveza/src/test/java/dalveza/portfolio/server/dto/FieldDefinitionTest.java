/*
 * Exercises FieldDefinition's value handling, keyed by numeric data type codes. It covers
 * normalizing single values, cleaning predefined and default lists, and clearing settings a type
 * does not use. It also maps type codes to names and back and formats decimals to a field's
 * precision. Each case builds a definition with the field helper, sets only what it tests, and
 * then compares the normalized output or expects a DamEspException with
 * FaultCode.InvalidParameters.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalveza.portfolio.util.DamEspException;

import java.util.Arrays;

import org.junit.Test;

public class FieldDefinitionTest {

	/**
	 * Only the system name, type code and multivalued flag are set, so other settings keep their
	 * defaults unless a test sets them.
	 */
	private static FieldDefinition field(int type, boolean multivalued) {
		FieldDefinition fd = new FieldDefinition();
		fd.setSystemName("Field");
		fd.setType(type);
		fd.setMultivalued(multivalued);
		return fd;
	}

	/**
	 * fail's AssertionError is not a DamEspException, so an accepted value falls through the catch
	 * and fails the test.
	 */
	private static void assertInvalid(FieldDefinition fd, String value) {
		try {
			fd.normalizeAndValidateValue(value);
			fail("accepted '" + value + "'");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
	}

	@Test
	public void valuesAreNormalizedByDataType() throws Exception {
		FieldDefinition text = field(0, false);
		text.setMaxLength(3);
		// Type 0 trims and then cuts to maxLength: "  abcdef " trims to "abcdef", and a limit of 3
		// leaves "abc".
		assertEquals("abc", text.normalizeAndValidateValue("  abcdef "));
		// normalizeAndValidateValue exists both as a static taking the definition and as an
		// instance method. For type 1, " 042 " trims and loses its leading zero to give "42",
		// while "4.2" is rejected below.
		assertEquals("42", FieldDefinition.normalizeAndValidateValue(field(1, false), " 042 "));
		// Type 2 drops trailing zeros, so "1.50" becomes "1.5", while "NaN" and words are
		// rejected.
		assertEquals("1.5", field(2, false).normalizeAndValidateValue("1.50"));
		// Type 7 trims and lowercases, so " TRUE " becomes "true", but "yes" is refused.
		assertEquals("true", field(7, false).normalizeAndValidateValue(" TRUE "));
		// Type 5 keeps the value exactly as given, edge spaces and newline included.
		assertEquals(" long\ntext ", field(5, false).normalizeAndValidateValue(" long\ntext "));

		assertInvalid(field(1, false), "4.2");
		assertInvalid(field(2, false), "NaN");
		assertInvalid(field(2, false), "many");
		assertInvalid(field(7, false), "yes");
		// A null value is rejected rather than treated as empty.
		assertInvalid(text, null);
	}

	@Test
	public void predefinedAndDefaultValuesAreNormalized() throws Exception {
		FieldDefinition fd = field(1, false);
		// Blank and null entries are dropped, and " 01" normalizes to "1", which repeats the first
		// entry, so only "1" and "2" remain.
		fd.setPredefinedValues(Arrays.asList("1", " 01", "", "2", null));
		fd.normalizeAndValidatePredefinedValues();
		assertEquals(Arrays.asList("1", "2"), fd.getPredefinedValues());

		// The blank default is dropped, leaving one value, which a single-valued field allows.
		fd.setDefaultValues(Arrays.asList("3", " "));
		fd.normalizeAndValidateDefaultValues();
		assertEquals(Arrays.asList("3"), fd.getDefaultValues());

		fd.setDefaultValues(Arrays.asList("3", "4"));
		try {
			fd.normalizeAndValidateDefaultValues();
			fail("accepted two default values for a single-valued field");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
		// Once the field is multivalued, the same two defaults pass unchanged.
		fd.setMultivalued(true);
		fd.normalizeAndValidateDefaultValues();
		assertEquals(Arrays.asList("3", "4"), fd.getDefaultValues());
	}

	@Test
	public void settingsFollowTheDataType() {
		FieldDefinition fd = field(2, false);
		fd.setMaxLength(255);
		fd.setPrecision(2);
		fd.setShowTime(true);
		fd.setHierarchical(true);
		fd.setUsePredefinedOnly(true);
		// For type 2, maxLength is cleared to 0 and showTime to false while precision stays, and
		// usePredefinedOnly is kept with hasPredefinedValues reading true.
		fd.validateFieldSettings();
		assertEquals(0, fd.getMaxLength());
		assertEquals(2, fd.getPrecision());
		assertFalse(fd.getShowTime());
		assertTrue(fd.getHasPredefinedValues());
		assertTrue(fd.getUsePredefinedOnly());

		FieldDefinition text = field(0, true);
		text.setMaxLength(255);
		text.setPrecision(2);
		text.setUsePredefinedOnly(true);
		// For a multivalued type 0 field, maxLength stays, precision is cleared to 0 and
		// usePredefinedOnly is turned off.
		text.validateFieldSettings();
		assertEquals(255, text.getMaxLength());
		assertEquals(0, text.getPrecision());
		assertFalse(text.getUsePredefinedOnly());
	}

	@Test
	public void dataTypeNamesRoundTrip() {
		// Codes 0 to 9 each map to a name and back to the same code.
		for (int type = 0; type <= 9; type++) {
			assertEquals(type, FieldDefinition.stringToDatatype(FieldDefinition.datatypeToString(type)));
		}
		// Parsing trims its input and also accepts a code written as digits. An unknown name
		// throws IllegalArgumentException, not a DamEspException.
		assertEquals(5, FieldDefinition.stringToDatatype(" textblock "));
		assertEquals(3, FieldDefinition.stringToDatatype("3"));
		try {
			FieldDefinition.stringToDatatype("Colour");
			fail("accepted an unknown data type");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void decimalsAreFormattedWithTheFieldsDigits() {
		FieldDefinition fd = field(2, false);
		fd.setPrecision(2);
		// With precision 2, 1234.567 rounds to "1234.57" and 2.5 is padded to "2.50", so exactly
		// two digits are shown.
		assertEquals("1234.57", FieldDefinition.formatDecimalValue(1234.567, FieldDefinition.getDecimalFormatForFieldDefinition(fd)));
		assertEquals("2.50", FieldDefinition.formatDecimalValue(2.5, FieldDefinition.getDecimalFormatForFieldDefinition(fd)));
		fd.setPrecision(0);
		// With precision 0, 2.5 formats as "3", so this half rounds up.
		assertEquals("3", FieldDefinition.formatDecimalValue(2.5, FieldDefinition.getDecimalFormatForFieldDefinition(fd)));
		// With no format, the value is written in its plain form, "2.5".
		assertEquals("2.5", FieldDefinition.formatDecimalValue(2.5, null));
	}
}
