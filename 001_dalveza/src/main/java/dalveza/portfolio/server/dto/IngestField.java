package dalveza.portfolio.server.dto;

/**
 * One field of a catalog's ingest form and whether a value for it is required.
 */
public class IngestField {

	private FieldDefinition fieldDefinition;
	private boolean required;

	public IngestField() {
	}

	public IngestField(FieldDefinition fieldDefinition, boolean required) {
		this.fieldDefinition = fieldDefinition;
		this.required = required;
	}

	public FieldDefinition getFieldDefinition() {
		return fieldDefinition;
	}

	public void setFieldDefinition(FieldDefinition fieldDefinition) {
		this.fieldDefinition = fieldDefinition;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
