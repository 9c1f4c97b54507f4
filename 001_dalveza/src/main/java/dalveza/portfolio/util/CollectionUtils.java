package dalveza.portfolio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collections that stand in for a missing (null) array or list.
 */
public class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @return the elements of the array as a list, or an empty list for null
	 */
	public static List<String> emptyListIfNull(String[] values) {
		if (values == null) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(Arrays.asList(values));
	}

	/**
	 * @return the distinct elements of the list in their order, or an empty set for null
	 */
	public static Set<String> emptySetIfNull(List<String> values) {
		if (values == null) {
			return new LinkedHashSet<String>();
		}
		return new LinkedHashSet<String>(values);
	}
}
