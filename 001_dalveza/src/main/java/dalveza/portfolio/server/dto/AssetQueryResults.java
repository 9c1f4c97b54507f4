package dalveza.portfolio.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;

/**
 * The results of an asset query: one page of assets, the total number of matching assets and,
 * when clustering was asked for, the clusters standing in for groups of geo-located assets.
 */
public class AssetQueryResults {

	private Asset[] assets = new Asset[0];
	private int totalNumberOfAssets;
	private Cluster[] clusters;

	public AssetQueryResults() {
	}

	/**
	 * @return the assets of the page; never null
	 */
	public Asset[] getAssets() {
		return assets;
	}

	public void setAssets(Asset[] assets) {
		this.assets = (null == assets) ? new Asset[0] : assets;
	}

	public int getTotalNumberOfAssets() {
		return totalNumberOfAssets;
	}

	public void setTotalNumberOfAssets(int totalNumberOfAssets) {
		this.totalNumberOfAssets = totalNumberOfAssets;
	}

	public Cluster[] getClusters() {
		return clusters;
	}

	public void setClusters(Cluster[] clusters) {
		this.clusters = clusters;
	}

	/**
	 * @return the number of assets the clusters stand for
	 */
	@JsonIgnore
	public int getTotalNumberOfClusteredAssets() {
		int total = 0;
		if (null != clusters) {
			for (Cluster c : clusters) {
				total += c.getCount();
			}
		}
		return total;
	}

	/**
	 * Appends an asset to the page.
	 */
	public void addAsset(Asset asset) {
		assets = Arrays.copyOf(assets, assets.length + 1);
		assets[assets.length - 1] = asset;
	}

	/**
	 * Replaces the asset with the same id as the given one, or appends it when there is none.
	 */
	public void replaceOrAddAsset(Asset asset) {
		int i = indexOf(asset);
		if (i >= 0) {
			assets[i] = asset;
		} else {
			addAsset(asset);
		}
	}

	/**
	 * Replaces, in place, each asset that has the same id as one of the given assets (for
	 * example by its latest interim version); the other assets and the order stay.
	 */
	public void replaceAssets(List<Asset> replacements) {
		for (Asset replacement : replacements) {
			int i = indexOf(replacement);
			if (i >= 0) {
				assets[i] = replacement;
			}
		}
	}

	private int indexOf(Asset asset) {
		for (int i = 0; i < assets.length; i++) {
			if (asset.equals(assets[i])) {
				return i;
			}
		}
		return -1;
	}
}
