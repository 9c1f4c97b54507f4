package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, ordered list of field definition ids a user shows in a client view. Public field
 * lists are shared by the catalog; private ones belong to their user.
 */
public class FieldList {

	private String id;
	private String name;
	private boolean isPublic;
	private String userName;
	private List<String> fields = new ArrayList<String>();

	public FieldList() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The field definition ids, in display order; the list is the field list's own.
	 */
	public List<String> getFields() {
		return fields;
	}

	public void addField(String fieldDefinitionId) {
		fields.add(fieldDefinitionId);
	}
}
