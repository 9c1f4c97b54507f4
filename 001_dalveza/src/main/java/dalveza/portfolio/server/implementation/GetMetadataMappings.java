/*
 * Returns the metadata mappings of one catalog to a session that is allowed in that catalog.
 * invoke validates the catalog guid, checks the session against it, resolves the guid to the
 * catalog's internal id through Cache, and copies the DB rows into a HashSet.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetMetadataMappings implements Invocable<Set<MetadataMapping>> {

    private static final Logger log = LoggerFactory.getLogger(GetMetadataMappings.class);

    String sessionId;
    String catalogGuid;

    public GetMetadataMappings(final String sessionId, final String catalogGuid) {
        this.sessionId = sessionId;
        this.catalogGuid = catalogGuid;
    }

    public Set<MetadataMapping> invoke() throws DamEspException {
        log.debug("GetMetadataMappings.invoke");

        // The guid is checked before the session, so a null or empty guid fails as a parameter
        // error before the session check uses it.
        ValidationUtils.checkNullOrEmptyParameter(catalogGuid, "catalogGuid");

        ImplementationUtils.checkSessionId(sessionId, catalogGuid);

        Set<MetadataMapping> result = new HashSet<MetadataMapping>();
        
        try {
            // Any exception here, including a failure to resolve the catalog through Cache, is
            // rethrown as a DamEspException; rows that are equal as MetadataMapping collapse into
            // one set entry.
            List<MetadataMapping> list = new DB().getMetadataMappings(Cache.getCachedCatalogInfo(catalogGuid).internalId);
            
            for (MetadataMapping mm : list) {
                result.add(mm);
            }

        } catch(Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
		return(result);
    }

} // GetMetadataMappings
