/*
 * Tests how AssetQueryResults replaces assets by id and counts clustered assets. assertArrayEquals
 * compares fresh assets with the same ids using Asset's equals, while assertSame shows which
 * instance was kept.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class AssetQueryResultsTest {

	private static Asset asset(String id) {
		Asset a = new Asset();
		a.setAssetId(id);
		return a;
	}

	@Test
	public void assetsAreReplacedByIdInPlace() {
		AssetQueryResults results = new AssetQueryResults();
		results.addAsset(asset("1"));
		results.addAsset(asset("2"));
		results.addAsset(asset("3"));

		Asset interim2 = asset("2");
		// Only ids already present are replaced, each in its own position: 2 is swapped for
		// interim2, and 9 has no match, so it is not added.
		results.replaceAssets(Arrays.asList(interim2, asset("9")));
		assertArrayEquals(new Asset[] { asset("1"), asset("2"), asset("3") }, results.getAssets());
		assertSame(interim2, results.getAssets()[1]);

		Asset other3 = asset("3");
		results.replaceOrAddAsset(other3);
		// Id 3 is replaced at index 2 and id 4 is appended at the end, giving four assets.
		results.replaceOrAddAsset(asset("4"));
		assertSame(other3, results.getAssets()[2]);
		assertEquals(4, results.getAssets().length);
		assertEquals("4", results.getAssets()[3].getAssetId());
	}

	@Test
	public void clusteredAssetsAreCountedFromTheClusters() {
		AssetQueryResults results = new AssetQueryResults();
		assertEquals(0, results.getTotalNumberOfClusteredAssets());
		results.setClusters(new Cluster[] { new Cluster("u0", 12), new Cluster("u1", 5) });
		// The total is the sum of the cluster counts, 12 + 5 = 17, and 0 when no clusters are set.
		assertEquals(17, results.getTotalNumberOfClusteredAssets());
	}
}
