package dalveza.portfolio.server.dto;

/**
 * A user's membership in a catalog, by uuids of user, catalog and role, as the
 * directory synchronization stores it.
 */
public class UserCatalogInternalInfo {

	private String userUuid;
	private String catalogUuid;
	private String roleUuid;

	public UserCatalogInternalInfo() {
	}

	public String getUserUuid() {
		return userUuid;
	}

	public void setUserUuid(String userUuid) {
		this.userUuid = userUuid;
	}

	public String getCatalogUuid() {
		return catalogUuid;
	}

	public void setCatalogUuid(String catalogUuid) {
		this.catalogUuid = catalogUuid;
	}

	public String getRoleUuid() {
		return roleUuid;
	}

	public void setRoleUuid(String roleUuid) {
		this.roleUuid = roleUuid;
	}
}
