package dalveza.portfolio.server.dto;

/**
 * Asks an asset query to group geo-located results into clusters: the geohash precision,
 * the size from which a cluster is returned instead of its assets, and the search URI
 * the clustering request is sent to (filled in by the query).
 */
public class ClusterOptions {

	private int precision;
	private int expansionThreshold;
	private String queryURI;

	public ClusterOptions() {
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getExpansionThreshold() {
		return expansionThreshold;
	}

	public void setExpansionThreshold(int expansionThreshold) {
		this.expansionThreshold = expansionThreshold;
	}

	public String getQueryURI() {
		return queryURI;
	}

	public void setQueryURI(String queryURI) {
		this.queryURI = queryURI;
	}
}
