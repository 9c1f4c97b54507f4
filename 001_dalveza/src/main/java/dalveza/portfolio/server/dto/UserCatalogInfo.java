package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import java.util.Objects;

/**
 * A user's membership in a catalog, by names: the user's account name, the catalog
 * name and the name of the role the user holds there. Two memberships are equal when
 * account, catalog and role names are equal.
 */
public class UserCatalogInfo {

	private String accountName;
	private String catalogName;
	private String roleName;
	private String userStatus;

	public UserCatalogInfo() {
	}

	public UserCatalogInfo(String accountName, String catalogName, String roleName) {
		this.accountName = accountName;
		this.catalogName = catalogName;
		this.roleName = roleName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	/**
	 * A membership needs an account name, a catalog name and a role name.
	 */
	public static void validate(UserCatalogInfo info) throws DamEspException {
		ValidationUtils.checkNullParameter(info, "membership");
		ValidationUtils.checkNullOrEmptyParameter(info.getAccountName(), "accountName");
		ValidationUtils.checkNullOrEmptyParameter(info.getCatalogName(), "catalogName");
		ValidationUtils.checkNullOrEmptyParameter(info.getRoleName(), "roleName");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserCatalogInfo)) {
			return false;
		}
		UserCatalogInfo other = (UserCatalogInfo) o;
		return Objects.equals(accountName, other.accountName)
				&& Objects.equals(catalogName, other.catalogName)
				&& Objects.equals(roleName, other.roleName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountName, catalogName, roleName);
	}
}
