/*
 * Formats metadata field values for display in a client's locale. The constructor must run before
 * any formatting: it picks the locale, collects the task's fieldname settings and indexes the
 * catalog's field definitions, marking date fields and the multivalued fields to sort.
 * massageFieldValues then looks a field up in those maps and sends each value either to date
 * formatting or to file-size and color-mode decoration, joining multivalued results with commas.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Locale;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalizedFieldInfo
{
    public LocalizedFieldInfo(Cache.CatalogInfo catalogInfo, Locale clientLocale, Task task, DB db) throws Exception {
        ManagerUtils.readSystemFieldTranslations();
        if (null == clientLocale) {
            this.locale = Locale.en_US.name();
        } else {
            this.locale = clientLocale.name();
        }
        // Translation maps are keyed by language only, so en_US looks up "en"; the locale name
        // must have at least two characters.
        String loc = locale.substring(0, 2);
        this.localizedFieldHash = ManagerUtils.systemFieldTranslationsInternalToLoc.get(loc);
        // Every setting named fieldname adds its value, in settings order, with duplicates kept.
        for (int x = 0; x < task.getSettings().length; x++) {
            if (task.getSettings()[x].getName().equals(TaskSetting.fieldname.name())) {
                this.fields.add(task.getSettings()[x].getValue());
            }
        }
        if (null != fields && null != this.fieldsToSort) {
            List<FieldDefinition> defs = db.getFieldDefinitions(catalogInfo.internalId);
            if (defs != null) {
                for (FieldDefinition fd : defs) {
                    this.fieldDefinitions.put(fd.getSystemName(), fd);
                    // type 3: date field, type 0: multivalued fields of this type are sorted
                    if (fd.getType() == 3) {
                        this.dateTypeFields.put(fd.getSystemName(), fd.getShowTime());
                    } else {
                        if (fd.getType() == 0 && fd.isMultivalued()) {
                            this.fieldsToSort.add(fd.getSystemName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Alters the given field definition's value according to field type, values and user locale. Currently,
     * this consists of formatting date typed fields, file sizes and color modes.
     * @param fieldValues is the supplied field value(s)
     * @param fieldName is the metadata field to format
     * @return the formatted value(s) for the given locale
     * @throws Exception
     */
    public String massageFieldValues(String[] fieldValues, String fieldName) throws Exception {
        String fieldValue = "";
        if (null == fieldName || "".equals(fieldName.trim())) {
            throw new IllegalArgumentException("got null or empty field def name");
        }
        // Null or empty values give an empty string rather than an error, though a blank name has
        // already thrown above.
        if (null == fieldValues || fieldValues.length == 0) {
            return fieldValue;
        }
        boolean isDateField = dateTypeFields.containsKey(fieldName);

        FieldDefinition fieldDef = fieldDefinitions.get(fieldName);

        // Only fields defined in the catalog loaded by the constructor can be formatted; any other
        // name throws ItemNotFound.
        if (null == fieldDef) {
            throw new DamEspException(FaultCode.ItemNotFound, "No field definition found for " + fieldName);
        }

        if (fieldDef.isMultivalued()) {
            if (fieldValues.length > 1 && fieldsToSort.contains(fieldName)) {
                // Sorting happens in place, so the caller's array is reordered; e.g. {"b","A"}
                // becomes {"A","b"} and yields "A, b".
                Arrays.sort(fieldValues, String.CASE_INSENSITIVE_ORDER);
            }
            for (int x = 0; x < fieldValues.length; x++) {
                if (x == 0) {
                    fieldValue = isDateField ? formatDateForLocale(fieldValues[0], fieldName) : formatTypeSpecificDecoration(fieldValues[0], fieldName, locale);
                } else {
                    fieldValue = isDateField ?
                            fieldValue + ", " + formatDateForLocale(fieldValues[x], fieldName) :
                                fieldValue + ", " + formatTypeSpecificDecoration(fieldValues[x], fieldName, locale);
                }
            }
        } else {
            // A single-valued field formats only the first element and ignores the rest.
            fieldValue = isDateField ? formatDateForLocale(fieldValues[0], fieldName) : formatTypeSpecificDecoration(fieldValues[0], fieldName, locale);
        }
        return fieldValue;
    }

    private String formatDateForLocale(String dateString, String field) throws Exception {
        String result = "";
        if (null == dateString || "".equals(dateString.trim())) {
            throw new IllegalArgumentException("got null or empty date string");
        }
        if (null == field || "".equals(field.trim())) {
            throw new IllegalArgumentException("got null or empty field name");
        }
        // Reached only for names in dateTypeFields, since massageFieldValues routes here just when
        // isDateField holds.
        boolean showTime = dateTypeFields.get(field).booleanValue();
        boolean showInLocalTime = FieldDefinition.dateTimeFieldsToShowLocalTime().contains(field);
        boolean showSeconds = FieldDefinition.dateTimeFieldsThatShowSeconds().contains(field);
        Date date = DateUtils.stringToDate(dateString);
        SimpleDateFormat sdf = DateUtils.getDateFormatterForLocale(locale, showTime, showSeconds, showInLocalTime);
        // With no formatter for this locale, the result stays empty.
        if (null != sdf) {
            if (showInLocalTime) {
                // timezoneOffset is in whole hours; e.g. -5 shifts the instant by -18,000,000 ms
                // before formatting, while the default 0 leaves it unchanged.
                long GMTDate = date.getTime() + this.calculateTimeZoneOffsetInMilliseconds(timezoneOffset);
                result = sdf.format(Long.valueOf(GMTDate));
            } else {
                result = sdf.format(date);
            }
        }
        return result;
    }

    private String formatTypeSpecificDecoration(String s, String field, String locale) throws Exception {
        String result = s;
        if (null == s || "".equals(s.trim())) {
            throw new IllegalArgumentException("got null or empty string to format");
        }

        if (null == field || "".equals(field.trim())) {
            throw new IllegalArgumentException("got null or empty field name");
        }
        if (null == locale || "".equals(locale.trim())) {
            locale = "en_US";
        }
        // Field names are matched case-insensitively against fixed labels; any other field returns
        // its value unchanged.
        if (field.toLowerCase().equals("file size")) {

            result = FileUtils.formatFilesize(result);
        } else if (field.toLowerCase().equals("color mode")) {

            int colorCode = 0;
            // A non-numeric color mode value is reported as IllegalArgumentException, not
            // NumberFormatException.
            try {
                colorCode = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("got invalid value for color code");
            }
            result = DamConstants.ColorMode.getLocalizedLabelForColorMode(colorCode, locale);
        }
        return result;
    }

    private int calculateTimeZoneOffsetInMilliseconds(int timezoneOffset) throws Exception {
        // Converts hours to milliseconds; e.g. 2 gives 2 * 60 * 60 * 1000 = 7,200,000.
        return ((timezoneOffset * 60) * 60) * 1000;
    }

    /**
     * Field initializers run before the constructor body, so these collections exist when the
     * constructor fills them even though they are declared last.
     */
    Map<String, String> localizedFieldHash = null;
    Map<String, FieldDefinition> fieldDefinitions = new HashMap<String, FieldDefinition>();
    ArrayList<String> fields = new ArrayList<String>();
    /**
     * Maps a date field's system name to its showTime flag.
     */
    HashMap<String, Boolean> dateTypeFields = new HashMap<String, Boolean>();
    ArrayList<String> fieldsToSort = new ArrayList<String>();
    protected String locale = null;
    /**
     * Hours added to dates shown in local time; protected and 0 by default.
     */
    protected int timezoneOffset = 0;
}
