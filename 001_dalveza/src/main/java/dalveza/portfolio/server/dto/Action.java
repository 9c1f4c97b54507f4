package dalveza.portfolio.server.dto;

/**
 * Something done for a user when a trigger fires, such as sending the user an e-mail. Stored
 * in the actions table; the name is stored by name.
 */
public class Action {

	/** The kinds of action. */
	public enum Name {
		SendEmail
	}

	private Long id;
	private Name name;
	private String userName;
	private String data;

	public Action() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Name getName() {
		return name;
	}

	public void setName(Name name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
