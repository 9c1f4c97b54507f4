package dalveza.portfolio.admin.server.bonfire;

/**
 * A Dalveza account on the Bonfire licensing service: the account name, its password and the id of
 * the licensed system chosen in the account (null until one is chosen).
 */
public class BonfireAccount {

	private final String accountName;
	private final String password;
	private String systemId;

	public BonfireAccount(String accountName, String password, String systemId) {
		this.accountName = accountName;
		this.password = password;
		this.systemId = systemId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getPassword() {
		return password;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/**
	 * @return whether the account name, the password and the system id are all set, so that the
	 *         system's licences can be fetched
	 */
	public boolean isComplete() {
		return accountName != null && password != null && systemId != null;
	}
}
