package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.annotation.XmlTransient;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Maps objects of a directory service (OUs, groups, users; see {@link IdentityMappingEntry})
 * to a target catalog, or to one of the two pseudo workgroups "all catalogs" and "no catalog".
 * The entries are kept once each, in the order they were added.
 */
public class IdentityMapping {

	private static final String ALL_WORKGROUPS_GUID = "9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0";
	private static final String NO_WORKGROUP_GUID = "8B63F84B-5139-4a33-841B-5CAA6052743E";

	private static final int SOURCE_TYPE_OU = 1;
	private static final int SOURCE_TYPE_EXCLUDED_USER = 4;

	private String uuid;
	private String identityServiceUuid;
	private String targetGroupGuid;
	private Set<IdentityMappingEntry> entries = new LinkedHashSet<IdentityMappingEntry>();

	public IdentityMapping() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * The uuid of the directory service the entries come from.
	 */
	public String getIdentityServiceUuid() {
		return identityServiceUuid;
	}

	public void setIdentityServiceUuid(String identityServiceUuid) {
		this.identityServiceUuid = identityServiceUuid;
	}

	/**
	 * The guid of the target catalog, or of a pseudo workgroup.
	 */
	public String getTargetGroupGuid() {
		return targetGroupGuid;
	}

	public void setTargetGroupGuid(String targetGroupGuid) {
		this.targetGroupGuid = targetGroupGuid;
	}

	/**
	 * The entries of the mapping; the collection is the mapping's own and may be added to.
	 */
	public Collection<IdentityMappingEntry> getEntries() {
		return entries;
	}

	public void setEntries(Collection<IdentityMappingEntry> entries) {
		this.entries = new LinkedHashSet<IdentityMappingEntry>();
		if (null != entries) {
			this.entries.addAll(entries);
		}
	}

	/**
	 * A new list of the entries, ordered by their mapping order (entries without one last).
	 */
	@JsonIgnore
	@XmlTransient
	public List<IdentityMappingEntry> getEntriesAsList() {
		List<IdentityMappingEntry> result = new ArrayList<IdentityMappingEntry>(entries);
		result.sort(Comparator.comparing(IdentityMappingEntry::getMappingOrder,
				Comparator.nullsLast(Comparator.<Integer>naturalOrder())));
		return result;
	}

	/**
	 * True for the guids of the two pseudo workgroups, "all catalogs" and "no catalog",
	 * which stand for no real catalog.
	 */
	public static boolean isPseudoWorkgroup(String groupGuid) {
		return ALL_WORKGROUPS_GUID.equalsIgnoreCase(groupGuid) || NO_WORKGROUP_GUID.equalsIgnoreCase(groupGuid);
	}

	/**
	 * Checks new mappings and prepares them for storing: each needs a directory service and
	 * a target, and no two may share a target; a mapping without uuid gets a new one.
	 * The entries are checked and numbered as {@link #validateForUpdate(IdentityMapping)} does.
	 */
	public static void validateAndPrepareForCreate(List<IdentityMapping> mappings) throws DamEspException {
		ValidationUtils.checkNullParameter(mappings, "mappings");
		if (mappings.isEmpty()) {
			throw new DamEspException(FaultCode.InvalidParameters, "no identity mappings specified.");
		}

		Set<String> targets = new HashSet<String>();
		for (IdentityMapping mapping : mappings) {
			ValidationUtils.checkNullParameter(mapping, "mapping");
			validateTargetAndEntries(mapping);

			String target = mapping.getIdentityServiceUuid() + "/" + mapping.getTargetGroupGuid().toUpperCase(Locale.ROOT);
			if (!targets.add(target)) {
				throw new DamEspException(FaultCode.InvalidParameters,
						"more than one identity mapping for target " + mapping.getTargetGroupGuid());
			}

			if (null == mapping.getUuid() || mapping.getUuid().trim().isEmpty()) {
				mapping.setUuid(UUID.randomUUID().toString().toUpperCase());
			}
		}
	}

	/**
	 * Checks a mapping whose entries are to replace the stored ones: it needs its uuid,
	 * a directory service and a target; every entry needs a DN and a source type from 1 to 4.
	 * Empty role guids are cleared and the entries are numbered in order (0, 1, ...),
	 * entries with a mapping order before those without, in the order given.
	 */
	public static void validateForUpdate(IdentityMapping mapping) throws DamEspException {
		ValidationUtils.checkNullParameter(mapping, "mapping");
		ValidationUtils.checkNullOrEmptyParameter(mapping.getUuid(), "uuid");
		validateTargetAndEntries(mapping);
	}

	private static void validateTargetAndEntries(IdentityMapping mapping) throws DamEspException {
		ValidationUtils.checkNullOrEmptyParameter(mapping.getIdentityServiceUuid(), "identityServiceUuid");
		ValidationUtils.checkNullOrEmptyParameter(mapping.getTargetGroupGuid(), "targetGroupGuid");

		for (IdentityMappingEntry entry : mapping.getEntries()) {
			ValidationUtils.checkNullParameter(entry, "entry");
			ValidationUtils.checkNullOrEmptyParameter(entry.getSourceDN(), "sourceDN");
			Integer type = entry.getSourceType();
			if (null == type || type.intValue() < SOURCE_TYPE_OU || type.intValue() > SOURCE_TYPE_EXCLUDED_USER) {
				throw new DamEspException(FaultCode.InvalidParameters,
						"invalid source type " + type + " for identity mapping entry " + entry.getSourceDN());
			}
			if (null != entry.getRoleOverrideGuid() && entry.getRoleOverrideGuid().trim().isEmpty()) {
				entry.setRoleOverrideGuid(null);
			}
		}

		int order = 0;
		for (IdentityMappingEntry entry : mapping.getEntriesAsList()) {
			entry.setMappingOrder(order++);
		}
		mapping.setEntries(mapping.getEntriesAsList());
	}
}
