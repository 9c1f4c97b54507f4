package dalveza.portfolio.server.dto;

import com.google.common.collect.MapDifference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The difference between the metadata of two versions of an asset, field name to values:
 * fields only the left (newer) version has, fields only the right one has, and fields whose
 * values differ.
 */
public class AssetVersionDiff {

	private Map<String, Object> additions = new HashMap<String, Object>();
	private Map<String, Object> removals = new HashMap<String, Object>();
	private Map<String, MapDifference.ValueDifference<Object>> modifications =
			new HashMap<String, MapDifference.ValueDifference<Object>>();

	public AssetVersionDiff() {
	}

	public Map<String, Object> getAdditions() {
		return additions;
	}

	public void setAdditions(Map<String, Object> additions) {
		this.additions = additions;
	}

	public Map<String, Object> getRemovals() {
		return removals;
	}

	public void setRemovals(Map<String, Object> removals) {
		this.removals = removals;
	}

	public Map<String, MapDifference.ValueDifference<Object>> getModfications() {
		return modifications;
	}

	public void setModifications(Map<String, MapDifference.ValueDifference<Object>> modifications) {
		this.modifications = modifications;
	}

	/**
	 * @return the names of all fields the diff touches: added, removed or modified
	 */
	public Set<String> getEditedFieldDefs() {
		Set<String> result = new TreeSet<String>();
		if (null != additions) {
			result.addAll(additions.keySet());
		}
		if (null != removals) {
			result.addAll(removals.keySet());
		}
		if (null != modifications) {
			result.addAll(modifications.keySet());
		}
		return result;
	}
}
