/*
 * Turns an AssetVersionDiff into a map with up to three keys: additions, deletions and
 * modifications. Each key is included only when its map is non-empty, so a diff with no changes
 * gives an empty map.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import com.google.common.collect.MapDifference;

import dalveza.portfolio.server.dto.AssetVersionDiff;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.HashMap;
import java.util.Map;

public class AssetVersionDiffMapper implements JSONMapper<AssetVersionDiff,Map<String,Object>> {

	@Override
	public Map<String, Object> map(AssetVersionDiff diff) throws Exception {
		
		String DIFF_KEY_ADDITIONS = "additions";
		String DIFF_KEY_DELETIONS = "deletions";
		String DIFF_KEY_MODIFICATIONS = "modifications";
		
		Map<String,Object> results = new HashMap<String,Object>();
		Map<String,Object> addedAttrs = diff.getAdditions();
		Map<String,Object> deletedAttrs = diff.getRemovals();
		// Modifications keep Guava ValueDifference objects, each holding left and right values,
		// not plain values.
		Map<String,MapDifference.ValueDifference<Object>> updatedAttrs = diff.getModfications();
		
		// size() is called without null checks, so the diff getters must return non-null maps.
		if(addedAttrs.size() > 0) {
			results.put(DIFF_KEY_ADDITIONS, addedAttrs);
		}
		if(deletedAttrs.size() > 0) {
			results.put(DIFF_KEY_DELETIONS, deletedAttrs);
		}
		if(updatedAttrs.size() > 0) {
			results.put(DIFF_KEY_MODIFICATIONS, updatedAttrs);
		}
		
		return results;
		
	}

}
