package dalveza.portfolio.server.dto;

/**
 * A query for assets of a catalog: a query term, optionally restricted to a gallery, and sort options.
 */
public class AssetQuery {

	private AssetQueryTerm queryTerm;
	private String galleryId;
	private SortOptions sortOptions;

	public AssetQuery() {
	}

	public AssetQueryTerm getQueryTerm() {
		return queryTerm;
	}

	public void setQueryTerm(AssetQueryTerm queryTerm) {
		this.queryTerm = queryTerm;
	}

	public String getGalleryId() {
		return galleryId;
	}

	public void setGalleryId(String galleryId) {
		this.galleryId = galleryId;
	}

	public SortOptions getSortOptions() {
		return sortOptions;
	}

	public void setSortOptions(SortOptions sortOptions) {
		this.sortOptions = sortOptions;
	}
}
