/*
 * Adds every asset matched by a query to a gallery. invoke validates the catalog, gallery id and
 * query, and checks the session and gallery permissions. addGalleryUnchecked then streams the
 * matched assets through Elasticsearch bulk processing, where the nested reader writes one upsert
 * per asset linking it to the gallery. Finally it dispatches a gallery-changed event that carries
 * the asset count.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.trigger.event.GalleryChangedEvent;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddItemsToGallery implements Invocable<Void> {

    private static final Logger log = LoggerFactory.getLogger(AddItemsToGallery.class);

    private String sessionId;
    private String catalogId;
    private String galleryId;
    private AssetQuery assetQuery;
    /**
     * Passed to checkValidQuery; the four-argument constructor sets it to false.
     */
    private boolean validateQuery;

    public AddItemsToGallery(String sessionId, String catalogId, String galleryId, AssetQuery assets) {
        this(sessionId, catalogId, galleryId, assets, false);
    }

    public AddItemsToGallery(String sessionId, String catalogId, String galleryId, AssetQuery assets, boolean validateQuery) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.galleryId = galleryId;
        this.assetQuery = assets;
        this.validateQuery = validateQuery;
    }

    @Override
    public Void invoke() throws DamEspException {
        ImplementationUtils.checkValidCatalog(catalogId);
        ValidationUtils.checkNullOrEmptyParameter(galleryId, "galleryId");
        ValidationUtils.checkNullParameter(assetQuery, "assetQuery");

        final SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkGalleryPermissions(session, catalogId, galleryId);

        // validate query
        ImplementationUtils.checkValidQuery(catalogId, assetQuery, validateQuery);

        addGalleryUnchecked();
        return null;
    }

    // adds the items without session or permission checks
    public void addGalleryUnchecked() throws DamEspException {
        boolean success = false;
        GalleryAdderReader dataReader = null;
        try {
            dataReader = new GalleryAdderReader(catalogId, galleryId);
            ElasticSearchServer.processAssets(catalogId, assetQuery, null, dataReader);
            success = true;
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        } finally {
            // Placed in finally but guarded by success; a failure to dispatch is logged and
            // swallowed, so it cannot turn a completed addition into an error.
            if (success) {
                try {
                    (new GalleryChangedEvent(catalogId, galleryId, true, assetQuery, dataReader.numberOfAssets)).dispatch();
                } catch (Exception e) {
                    log.error("Error sending notification: ", e);
                }
            }
        }
    }

    /**
     * Turns each asset id that processAssets passes in into a bulk update on the catalog's index;
     * numberOfAssets, read for the event, comes from the base class.
     */
    private static class GalleryAdderReader extends ElasticSearch.BulkProcessReader {
        private final String galleryId;

        public GalleryAdderReader(String catalogId, String galleryId) throws Exception {
            super(ElasticSearch.indexNameFromCatalogId(Cache.getCachedCatalogInfo(catalogId).internalId));
            this.galleryId = galleryId;
        }

        @Override
        protected void writeBulkEntry(Object value) throws IOException {
            // Each gallery membership is its own child document of the asset with id
            // galleryId_assetId. For example, gallery "12" and asset "345" give "12_345", so
            // adding the same asset twice updates one document.
            String collectionId = galleryId + "_" + value;
            String actionLine = "{\"update\":{\"_id\":\"" + collectionId + "\",\"_type\":\"collection\",\"_index\":\"" + this.indexName + "\",\"_parent\":\"" + value + "\"}}\n";
            out.write(actionLine.getBytes("UTF-8"));
            // doc_as_upsert creates the membership document when it does not exist yet, and
            // otherwise just sets collection_id again.
            String sourceLine = "{\"doc\":{\"collection_id\":\"" + galleryId + "\"},\"doc_as_upsert\":true}\n";
            out.write(sourceLine.getBytes("UTF-8"));
        }
    }
}
