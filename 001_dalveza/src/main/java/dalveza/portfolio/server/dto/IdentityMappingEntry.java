package dalveza.portfolio.server.dto;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One line of an identity mapping: a directory object (by DN) whose users are mapped
 * to the mapping's catalog, optionally with a role of its own. The source type says
 * what the DN is: 1 an OU, 2 a group, 3 a user, 4 a user excluded from the mapping.
 * Two entries are equal when they name the same DN with the same source type.
 */
public class IdentityMappingEntry {

	private Long id;
	private String sourceDN;
	private Integer sourceType;
	private String roleOverrideGuid;
	private Integer mappingOrder;
	private IdentityMapping mapping;

	public IdentityMappingEntry() {
	}

	/**
	 * A copy of the given entry (without the link to the mapping that holds it).
	 */
	public IdentityMappingEntry(IdentityMappingEntry other) {
		this.id = other.getId();
		this.sourceDN = other.getSourceDN();
		this.sourceType = other.getSourceType();
		this.roleOverrideGuid = other.getRoleOverrideGuid();
		this.mappingOrder = other.getMappingOrder();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSourceDN() {
		return sourceDN;
	}

	public void setSourceDN(String sourceDN) {
		this.sourceDN = sourceDN;
	}

	public Integer getSourceType() {
		return sourceType;
	}

	public void setSourceType(Integer sourceType) {
		this.sourceType = sourceType;
	}

	public String getRoleOverrideGuid() {
		return roleOverrideGuid;
	}

	public void setRoleOverrideGuid(String roleOverrideGuid) {
		this.roleOverrideGuid = roleOverrideGuid;
	}

	public Integer getMappingOrder() {
		return mappingOrder;
	}

	public void setMappingOrder(Integer mappingOrder) {
		this.mappingOrder = mappingOrder;
	}

	/**
	 * Links the entry to the mapping it belongs to (not sent over the wire).
	 */
	@JsonIgnore
	public void setMapping(IdentityMapping mapping) {
		this.mapping = mapping;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IdentityMappingEntry)) {
			return false;
		}
		IdentityMappingEntry other = (IdentityMappingEntry) o;
		return Objects.equals(sourceDN, other.sourceDN) && Objects.equals(sourceType, other.sourceType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceDN, sourceType);
	}
}
