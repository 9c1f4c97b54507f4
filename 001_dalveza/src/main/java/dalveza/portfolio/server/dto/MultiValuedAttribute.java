package dalveza.portfolio.server.dto;

/**
 * The values of one field of an asset, by field name.
 */
public class MultiValuedAttribute {

	private String name;
	private String[] values;

	public MultiValuedAttribute() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
