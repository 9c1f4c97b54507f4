package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A role users hold in a catalog: a name and the permissions it grants. The built-in
 * roles (Catalog Administrator, Publisher, Producer, Editor, Reader) cannot be created
 * or deleted; any other role is custom. Roles are equal when their names are equal,
 * ignoring case.
 */
public class Role {

	/** The role that memberships of a deleted role fall back to. */
	public static final String DEMOTED_ROLE_LEVEL = "Reader";

	private static final Set<String> BUILT_IN_ROLE_NAMES = new HashSet<String>(Arrays.asList(
			"catalog administrator", "publisher", "producer", "editor", "reader"));

	private String uuid;
	private String name;
	private Set<UserPermission> enabledPerms = new HashSet<UserPermission>();

	public Role() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The permissions the role grants; the set is the role's own.
	 */
	public Set<UserPermission> getEnabledPerms() {
		return enabledPerms;
	}

	public void setEnabledPerms(Collection<UserPermission> enabledPerms) {
		this.enabledPerms = new HashSet<UserPermission>();
		if (null != enabledPerms) {
			this.enabledPerms.addAll(enabledPerms);
		}
	}

	public void enablePermission(UserPermission permission) {
		if (null != permission) {
			enabledPerms.add(permission);
		}
	}

	/**
	 * True for a role name that is not one of the built-in roles.
	 */
	public static boolean isRoleCustom(String roleName) {
		if (null == roleName || roleName.trim().isEmpty()) {
			return false;
		}
		return !BUILT_IN_ROLE_NAMES.contains(roleName.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Checks a role to be created (a name that is not a built-in role's) and gives it
	 * a new uuid.
	 */
	public static void validateAndStampForCreate(Role role) throws DamEspException {
		ValidationUtils.checkNullParameter(role, "role");
		ValidationUtils.checkNullOrEmptyParameter(role.getName(), "name");

		String roleName = role.getName().trim();
		if (roleName.isEmpty()) {
			throw new DamEspException(FaultCode.InvalidParameters, "role name required when creating a role.");
		}
		if (!isRoleCustom(roleName)) {
			throw new DamEspException(FaultCode.AlreadyExists, "role '" + roleName + "' is a built-in role.");
		}

		role.setName(roleName);
		role.setUuid(UUID.randomUUID().toString().toUpperCase());
	}

	/**
	 * Only custom roles can be deleted.
	 */
	public static void validateForDelete(String roleName) throws DamEspException {
		ValidationUtils.checkNullOrEmptyParameter(roleName, "roleName");
		if (!isRoleCustom(roleName)) {
			throw new DamEspException(FaultCode.NotAllowed, "built-in role '" + roleName + "' cannot be deleted.");
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Role)) {
			return false;
		}
		return Objects.equals(nameKey(), ((Role) o).nameKey());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(nameKey());
	}

	private String nameKey() {
		return (null == name) ? null : name.toLowerCase(Locale.ROOT);
	}
}
