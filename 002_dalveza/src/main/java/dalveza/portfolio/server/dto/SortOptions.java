package dalveza.portfolio.server.dto;

/**
 * How the results of an asset query are sorted: the field to sort by and the direction.
 */
public class SortOptions {

	private String sortFieldName;
	private boolean sortOrderAscending = true;

	public SortOptions() {
	}

	public String getSortFieldName() {
		return sortFieldName;
	}

	public void setSortFieldName(String sortFieldName) {
		this.sortFieldName = sortFieldName;
	}

	public boolean getSortOrderAscending() {
		return sortOrderAscending;
	}

	public void setSortOrderAscending(boolean sortOrderAscending) {
		this.sortOrderAscending = sortOrderAscending;
	}
}
