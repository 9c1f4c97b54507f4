package dalveza.portfolio.server.dto;

import java.util.List;

/**
 * A user's view settings for a catalog: the sort field and order, and the favorite
 * organizers (ids).
 */
public class CatalogViewSettings {

	private String sortField;
	private boolean isAscending;
	private List<String> favoriteOrganizers;

	public CatalogViewSettings() {
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public boolean getIsAscending() {
		return isAscending;
	}

	public void setIsAscending(boolean isAscending) {
		this.isAscending = isAscending;
	}

	public List<String> getFavoriteOrganizers() {
		return favoriteOrganizers;
	}

	public void setFavoriteOrganizers(List<String> favoriteOrganizers) {
		this.favoriteOrganizers = favoriteOrganizers;
	}
}
