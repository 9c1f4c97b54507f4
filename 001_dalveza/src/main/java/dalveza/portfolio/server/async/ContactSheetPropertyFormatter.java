/*
 * Turns the raw values of one field into display strings for the contact sheet, using a locale and
 * an hour offset that are fixed for each formatter. formatForContactSheet rewrites the array in
 * place. Fields of type code 3 are formatted as dates. All other fields go through type-specific
 * decoration, and multi-valued type 0 fields are first sorted without regard to case.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ContactSheetPropertyFormatter {
    private String locale;
    private int timezoneOffset;

    public ContactSheetPropertyFormatter(String locale, int timezoneOffset) {
	this.locale = locale;
	this.timezoneOffset = timezoneOffset;
    }

    public String[] formatForContactSheet( String[] fieldValues, FieldDefinition fieldDef) throws Exception {
	// A null or empty array is returned unchanged.
	if( null == fieldValues || 0 == fieldValues.length) {
	    return fieldValues;
	}

	boolean isDateField = (fieldDef.getType() == 3);
	boolean shouldSort = (fieldDef.getType() == 0);
	if( fieldValues.length > 1 && shouldSort) {
	    Arrays.sort( fieldValues, String.CASE_INSENSITIVE_ORDER);
	}

	for( int x = 0; x < fieldValues.length; x++) {
	    String value = fieldValues[x];
	    // The caller's array is overwritten and also returned.
	    fieldValues[x] = (isDateField) ? formatDateForLocale( value, fieldDef) : formatTypeSpecificDecoration( value, fieldDef);
	}
	return fieldValues;
    }

    /** Apply type-specific formatting for file size and color mode values,
     *  using this formatter's locale.
     * 
     * @param s Raw field value
     * @param fieldDef Definition of the field
     * @return Formatted value
     * @throws Exception 
     */
    private String formatTypeSpecificDecoration( String s, FieldDefinition fieldDef) throws Exception {
	String result = s;
	// The system name is compared case-insensitively; any field other than file size or color mode
	// is returned unchanged.
	if( fieldDef.getSystemName().toLowerCase().equals( "file size")) {
	    result = FileUtils.formatFilesize( result);
	} else if( fieldDef.getSystemName().toLowerCase().equals( "color mode")) {
	    int colorCode = 0;
	    try {
		colorCode = Integer.parseInt( s);
	    } catch( NumberFormatException e) {
		// A non-numeric color mode fails the whole call instead of being shown raw.
		throw new IllegalArgumentException( "got invalid value for color code");
	    }

	    result = DamConstants.ColorMode.getLocalizedLabelForColorMode( colorCode, locale);
	}
	return result;
    }
    
    private static String removeMilliseconds(String dateString) {
	// Strips every dot followed by three digits, for example "12:30:45.678" becomes "12:30:45".
	return dateString.replaceAll("\\.[0-9]{3}", "");
    }
    
    private String formatDateForLocale( String dateString, FieldDefinition fieldDef) throws Exception {

	String result = "";
	boolean showTime = fieldDef.getShowTime();
	boolean showInLocalTime = FieldDefinition.dateTimeFieldsToShowLocalTime().contains( fieldDef.getSystemName());
	boolean showSeconds = FieldDefinition.dateTimeFieldsThatShowSeconds().contains( fieldDef.getSystemName());
	
	// The trailing Z is removed only for fields not shown in local time; local-time fields keep it
	// for parsing.
	if(!showInLocalTime && dateString.endsWith("Z")) {
	    dateString = dateString.substring(0, dateString.length()-1);
	}
	
	// remove milliseconds before parsing
	dateString = removeMilliseconds(dateString);

	Date date = DateUtils.stringToDate(dateString);

	SimpleDateFormat sdf = DateUtils.getDateFormatterForLocale( locale, showTime, showSeconds, showInLocalTime);

	if( null != sdf) {
	    if( showInLocalTime) {
		// move to client timezone
		long gmtDate = date.getTime() + (timezoneOffset * 60 * 60 * 1000);
		result = sdf.format( gmtDate);
	    } else {
		result = sdf.format( date);
	    }   
	}
	return result;
    }

}
