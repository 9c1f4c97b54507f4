package dalveza.portfolio.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of system fields that a search cannot simply ask Elasticsearch for.
 */
public class SystemFields {

	/**
	 * Fields whose values are not in the asset documents of Elasticsearch: the server fills them in
	 * after the search (thumbnails from the database, check-out and lock state, the catalog id, the
	 * disk preview and its status, pending metadata changes).
	 */
	public static final Set<String> nonElasticSearchFields = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"Thumbnail",
			"com.dalveza.portfolio.catalogId",
			"com.dalveza.portfolio.checkoutStatus",
			"com.dalveza.portfolio.lockStatus",
			"com.dalveza.portfolio.hasUnembeddedMetadataChanges",
			"com.dalveza.portfolio.Preview",
			"com.dalveza.portfolio.stillPreviewStatus")));

	/**
	 * Fields that are in Elasticsearch but not stored separately there (geo shapes and points), so
	 * they are fetched from the document source.
	 */
	public static final Set<String> sourceFilterSearchFields = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"Geometry",
			"Centroid")));

	private SystemFields() {
	}
}
