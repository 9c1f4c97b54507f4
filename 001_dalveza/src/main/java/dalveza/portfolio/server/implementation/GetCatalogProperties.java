/*
 * Returns a CatalogProperties object in which only the requested properties are filled in. invoke
 * checks the session against the catalog, looks up the catalog's internal id in the cache, and
 * opens one DB. Each requested property is then fetched through that DB, or through
 * GetCatalogDetails for catalog details. Any exception is rethrown as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogProperties;
import dalveza.portfolio.server.implementation.identity.GetCatalogDetails;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetCatalogProperties implements Invocable<CatalogProperties>
{
	private String							sessionId;
	private String							catalogId;
	/**
	 * Properties to fetch. An empty array gives an empty result; fields not asked for stay unset.
	 */
	private CatalogProperties.Property[]	properties;

	public GetCatalogProperties(String sessionId,  String catalogId, CatalogProperties.Property[] properties)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.properties = properties;
	}

	public CatalogProperties invoke()
		throws DamEspException
	{
		// The session check runs before the try, so its failures are not converted by the catch
		// below.
		ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		CatalogProperties result = new CatalogProperties();
		try
	    {
			// The database calls take the catalog's numeric internal id, not the catalog id string
			// passed in.
			long internalCatId = Cache.getCachedCatalogInfo(catalogId).internalId;
    	    // One DB instance is shared by every property fetched in this call.
    	    DB db = new DB();

			// for efficency, we should know which props to retrieve.
			// this 'for' loop and 'switch' statement isn't really very efficient, its just simple.
			// all though it should be no probloma.

			for (CatalogProperties.Property property : properties)
			{
				// A property listed twice is fetched twice, and the second value overwrites the
				// first.
				switch (property)
				{
					case catalogDetails:
					{
						Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);
						String catName = catInfo.catalogName;
					    // The fixed set of detail tokens filled in for catalogDetails; other
					    // detail kinds are not requested.
					    CatalogDetail[] tokens =
					    { CatalogDetail.assetCount, CatalogDetail.status, CatalogDetail.storageType,
					    CatalogDetail.numberOfMembers, CatalogDetail.numberOfUsersConnected, CatalogDetail.creationDate };
					    result.catalogDetails = GetCatalogDetails.GetCatalogDetailsTransaction.getDetails(catName,tokens,catInfo,db);
						break;
					}

					case smartKeywordsSettings:
					result.smartKeywordsSettings = db.getSmartKeywordsSettings(internalCatId);
					break;

					case exclusionInfo:
					result.exclusionInfo = db.getExclusionInfo(internalCatId);
					break;

					case catalogingOptions:
					result.catalogingOptions = db.getCatalogingOptions(internalCatId);
					break;

					case diskPreviewInfo:
					result.diskPreviewInfo = db.getDiskPreviewInfo(internalCatId);
					break;

					case ingestConfig:
					case ingestConfig_predef:
					// Both ingest properties write the same field, and only ingestConfig_predef
					// sets the flag to true. If both are requested, the one later in the array
					// wins.
					result.ingestConfig = db.getIngestConfig(internalCatId, (property == CatalogProperties.Property.ingestConfig_predef));
					break;
				}
			}

			return result;
	    }
		catch (Exception e)
	    {
		    // Every failure, including database errors, is wrapped in a DamEspException.
		    throw DamEspException.damEspExceptionForException(e);
	    }
	}
}
