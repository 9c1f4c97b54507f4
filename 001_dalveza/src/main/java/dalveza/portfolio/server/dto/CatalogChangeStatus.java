package dalveza.portfolio.server.dto;

import java.util.Objects;

/**
 * The change numbers of one catalog (name = change kind, value = number), which clients poll
 * to learn what to refresh. There is one per catalog, so instances are equal when their
 * catalog ids are equal.
 */
public class CatalogChangeStatus {

	private String catalogId;
	private Attribute[] changeNumbers;

	public CatalogChangeStatus() {
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public Attribute[] getChangeNumbers() {
		return changeNumbers;
	}

	public void setChangeNumbers(Attribute[] changeNumbers) {
		this.changeNumbers = changeNumbers;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CatalogChangeStatus)) {
			return false;
		}
		return Objects.equals(catalogId, ((CatalogChangeStatus) o).catalogId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(catalogId);
	}
}
