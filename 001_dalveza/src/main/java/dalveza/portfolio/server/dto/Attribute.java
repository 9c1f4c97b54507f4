package dalveza.portfolio.server.dto;

/**
 * A name/value pair: catalog details, task settings, job details, change numbers, system information.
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
