package dalveza.portfolio.server.dto;

/**
 * The outcome of removing assets from a catalog: how many locked assets were left in place.
 */
public class RemoveAssetsResult {

	private int numberOfLockedAssetsNotRemoved;

	public RemoveAssetsResult() {
	}

	public int getNumberOfLockedAssetsNotRemoved() {
		return numberOfLockedAssetsNotRemoved;
	}

	public void setNumberOfLockedAssetsNotRemoved(int numberOfLockedAssetsNotRemoved) {
		this.numberOfLockedAssetsNotRemoved = numberOfLockedAssetsNotRemoved;
	}
}
