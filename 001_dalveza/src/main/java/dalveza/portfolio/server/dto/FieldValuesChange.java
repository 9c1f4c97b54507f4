package dalveza.portfolio.server.dto;

/**
 * A change to the values of one field of an asset: the action, the values it acts on
 * (existingValues, for delete and replace) and the values it puts in (newValues).
 */
public class FieldValuesChange {

	private String fieldName;
	private FieldValuesChangeAction action;
	private String[] existingValues;
	private String[] newValues;

	public FieldValuesChange() {
	}

	public FieldValuesChange(String fieldName, FieldValuesChangeAction action, String[] existingValues, String[] newValues) {
		this.fieldName = fieldName;
		this.action = action;
		this.existingValues = existingValues;
		this.newValues = newValues;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public FieldValuesChangeAction getAction() {
		return action;
	}

	public void setAction(FieldValuesChangeAction action) {
		this.action = action;
	}

	public String[] getExistingValues() {
		return existingValues;
	}

	public void setExistingValues(String[] existingValues) {
		this.existingValues = existingValues;
	}

	public String[] getNewValues() {
		return newValues;
	}

	public void setNewValues(String[] newValues) {
		this.newValues = newValues;
	}

	/**
	 * Adds a value at the end of the new values.
	 */
	public void appendNewValue(String value) {
		if (null == newValues) {
			newValues = new String[] { value };
		} else {
			String[] values = new String[newValues.length + 1];
			System.arraycopy(newValues, 0, values, 0, newValues.length);
			values[newValues.length] = value;
			newValues = values;
		}
	}
}
