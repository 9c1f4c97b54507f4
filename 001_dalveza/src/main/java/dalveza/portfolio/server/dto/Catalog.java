package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog: its id (a GUID), its name and details, each detail an attribute named by the
 * CatalogDetail token. Two catalogs are equal when they have the same catalog id.
 */
public class Catalog {

	private String catalogId;
	private String name;
	private Attribute[] details = new Attribute[0];
	private boolean wereUsersImported;

	public Catalog() {
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the details of the catalog; never null
	 */
	public Attribute[] getDetails() {
		return details;
	}

	public void setDetails(Attribute[] details) {
		this.details = (null == details) ? new Attribute[0] : details;
	}

	public boolean getWereUsersImported() {
		return wereUsersImported;
	}

	public void setWereUsersImported(boolean wereUsersImported) {
		this.wereUsersImported = wereUsersImported;
	}

	/**
	 * @return the value of the detail, or null when the catalog lacks it
	 */
	public String getDetail(CatalogDetail detail) {
		for (Attribute a : details) {
			if (detail.token().equals(a.getName())) {
				return a.getValue();
			}
		}
		return null;
	}

	/**
	 * Sets the value of a detail, replacing an earlier value; a null value removes the detail.
	 */
	public void setDetail(CatalogDetail detail, String value) {
		List<Attribute> result = new ArrayList<Attribute>();
		boolean replaced = false;
		for (Attribute a : details) {
			if (detail.token().equals(a.getName())) {
				if (null != value && !replaced) {
					result.add(new Attribute(detail.token(), value));
					replaced = true;
				}
			} else {
				result.add(a);
			}
		}
		if (null != value && !replaced) {
			result.add(new Attribute(detail.token(), value));
		}
		details = result.toArray(new Attribute[result.size()]);
	}

	/**
	 * Validates a catalog to create: it needs a name; details given without a value (blank)
	 * are dropped so that their defaults apply; a storage type must name a CatalogStorageType
	 * and isVersioningEnabled must be true or false.
	 */
	public static void validateForCreate(Catalog catalog) throws DamEspException {
		ValidationUtils.checkNullParameter(catalog, "no catalog specified to create.");
		ValidationUtils.checkNullOrEmptyParameter(catalog.getName(), "catalog name required when creating a catalog.");

		List<Attribute> given = new ArrayList<Attribute>();
		for (Attribute a : catalog.getDetails()) {
			if (null != a && null != a.getValue() && !a.getValue().trim().isEmpty()) {
				given.add(a);
			}
		}
		catalog.setDetails(given.toArray(new Attribute[given.size()]));

		String storageType = catalog.getDetail(CatalogDetail.storageType);
		if (null != storageType) {
			try {
				CatalogStorageType.valueOf(storageType);
			} catch (IllegalArgumentException e) {
				throw new DamEspException(FaultCode.InvalidParameters, "unknown catalog storage type: " + storageType);
			}
		}

		String isVersioningEnabled = catalog.getDetail(CatalogDetail.isVersioningEnabled);
		if (null != isVersioningEnabled
				&& !"true".equalsIgnoreCase(isVersioningEnabled)
				&& !"false".equalsIgnoreCase(isVersioningEnabled)) {
			throw new DamEspException(FaultCode.InvalidParameters, "isVersioningEnabled must be true or false: " + isVersioningEnabled);
		}

		// the new catalog's guid, which CreateCatalog stores and hands back
		catalog.setCatalogId(java.util.UUID.randomUUID().toString().toUpperCase());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Catalog)) {
			return false;
		}
		String otherId = ((Catalog) o).catalogId;
		return (null == catalogId) ? null == otherId : catalogId.equals(otherId);
	}

	@Override
	public int hashCode() {
		return (null == catalogId) ? 0 : catalogId.hashCode();
	}
}
