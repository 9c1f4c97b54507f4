package dalveza.portfolio.server.dto;

/**
 * What an asset query returns: the fields to fetch ("*" for all), the page (starting index and
 * page size) and whether geo-located results are clustered.
 */
public class AssetQueryResultOptions {

	private String[] fieldNames;
	private int pageSize;
	private int startingIndex;
	private ClusterOptions clusterOptions;

	public AssetQueryResultOptions() {
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getStartingIndex() {
		return startingIndex;
	}

	public void setStartingIndex(int startingIndex) {
		this.startingIndex = startingIndex;
	}

	public ClusterOptions getClusterOptions() {
		return clusterOptions;
	}

	public void setClusterOptions(ClusterOptions clusterOptions) {
		this.clusterOptions = clusterOptions;
	}
}
