/*
 * Tests the natural order of AssetVersionSummary, the one that Collections.sort uses.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class AssetVersionSummaryTest {

	/**
	 * A null time leaves the timestamp null rather than setting a date.
	 */
	private static AssetVersionSummary version(String id, Long time) {
		AssetVersionSummary v = new AssetVersionSummary();
		v.setVersionId(id);
		v.setTimestamp(null == time ? null : new Date(time));
		return v;
	}

	@Test
	public void sortsOldestFirstThenByVersionId() {
		// Expected order: the null timestamp first (z), then 1000 (b), then 2000 (x), then the two
		// 3000 versions by id, a before c.
		List<AssetVersionSummary> versions = new ArrayList<AssetVersionSummary>(Arrays.asList(
				version("c", 3000L), version("b", 1000L), version("z", null), version("a", 3000L), version("x", 2000L)));
		Collections.sort(versions);
		List<String> ids = new ArrayList<String>();
		for (AssetVersionSummary v : versions) {
			ids.add(v.getVersionId());
		}
		assertEquals(Arrays.asList("z", "b", "x", "a", "c"), ids);
	}
}
