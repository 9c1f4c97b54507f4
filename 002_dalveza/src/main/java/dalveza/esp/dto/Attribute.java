package dalveza.esp.dto;

/**
 * A named string value: a server property, a setting or a parameter of a
 * {@link LocalizableMessage}. The value may be null (callers test for it).
 */
public class Attribute {

	private String name;
	private String value;

	public Attribute() {
	}

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
