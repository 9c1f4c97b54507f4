package dalveza.portfolio.server.dto;

/**
 * A usage-tracking event a client posts for the server to forward: a category and a name,
 * with at most one kind of data (text, a number, or a list of name/value pairs).
 */
public class RtiEvent {

	private String category;
	private String name;
	private String stringData;
	private Double numberData;
	private Attribute[] listData;

	public RtiEvent() {
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStringData() {
		return stringData;
	}

	public void setStringData(String stringData) {
		this.stringData = stringData;
	}

	public Double getNumberData() {
		return numberData;
	}

	public void setNumberData(Double numberData) {
		this.numberData = numberData;
	}

	public Attribute[] getListData() {
		return listData;
	}

	public void setListData(Attribute[] listData) {
		this.listData = listData;
	}
}
