package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The permissions a user holds in one catalog. There is one per catalog, so instances are
 * equal when their catalog ids are equal.
 */
public class CatalogPermissions {

	private String catalogId;
	private List<UserPermission> enabledPermissions = new ArrayList<UserPermission>();

	public CatalogPermissions() {
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public List<UserPermission> getEnabledPermissions() {
		return enabledPermissions;
	}

	public void setEnabledPermissions(List<UserPermission> enabledPermissions) {
		this.enabledPermissions = (null == enabledPermissions) ? new ArrayList<UserPermission>() : enabledPermissions;
	}

	/**
	 * Adds a permission unless it is already enabled (or null).
	 */
	public void enablePermission(UserPermission permission) {
		if (null != permission && !enabledPermissions.contains(permission)) {
			enabledPermissions.add(permission);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CatalogPermissions)) {
			return false;
		}
		return Objects.equals(catalogId, ((CatalogPermissions) o).catalogId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(catalogId);
	}
}
