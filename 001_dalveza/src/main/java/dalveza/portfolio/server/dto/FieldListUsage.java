/*
 * Holds, through plain getters and setters, a catalog id and user name paired with one display
 * context and the field list chosen for it; nothing is checked or defaulted, so every field starts
 * null.
 */
package dalveza.portfolio.server.dto;

/**
 * Which field list a user uses in one client context of a catalog.
 */
public class FieldListUsage {

	private String id;
	private String catalogId;
	private String userName;
	private FieldListContextType usageContext;
	/**
	 * The whole FieldList is held, not just its id, so its name and ordered field ids come with
	 * the usage.
	 */
	private FieldList fieldList;

	public FieldListUsage() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public FieldListContextType getUsageContext() {
		return usageContext;
	}

	public void setUsageContext(FieldListContextType usageContext) {
		this.usageContext = usageContext;
	}

	public FieldList getFieldList() {
		return fieldList;
	}

	/**
	 * Keeps the reference as given, so later changes to that FieldList show through this usage.
	 */
	public void setFieldList(FieldList fieldList) {
		this.fieldList = fieldList;
	}
}
