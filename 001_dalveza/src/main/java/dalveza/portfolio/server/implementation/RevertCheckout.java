/*
 * Reverts checkouts for a list of asset ids in one catalog and reports the ids that could not be
 * reverted. invoke checks the catalog, the session and modify-contents permission, builds an
 * assetsById query and finds out whether the user administers the catalog. It then passes these to
 * the static revertCheckoutForAssetQuery, which reads each asset's checkout status from
 * Elasticsearch. For each asset the user may revert, it deletes the interim version, clears the
 * database checkout flag and deletes the checkout record in the index. The result map holds only
 * failures, under the key "failures", keyed by asset id with a Result name as value.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevertCheckout implements Invocable<Map<String, Object>>
{
	private static final Logger log = LoggerFactory.getLogger(RevertCheckout.class);
	
	/**
	 * The names of these constants are the strings stored as failure values; SUCCESS is never
	 * stored.
	 */
	private enum Result
	{
		ASSET_NOT_CHECKED_OUT,
		ASSET_CHECKED_OUT_BY_ANOTHER_USER,
		NOT_FOUND,
		SUCCESS,
		UNEXPECTED_ERROR
	};
	
	private final String catalogId;
	private final String sessionId;
	private String[] assetIds;
	
	public RevertCheckout(String sessionId, String catalogId, String[] assetIds)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.assetIds = assetIds;
	}
	
	@Override
	public Map<String, Object> invoke() throws DamEspException
	{
		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.modifyAssetContents);
		
		AssetQuery assetQuery = new AssetQuery();
		AssetQueryTerm aqt = new AssetQueryTerm();
		aqt.setOperator(QueryOperator.assetsById);
		aqt.setValues(assetIds);
		assetQuery.setQueryTerm(aqt);
		String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
		Boolean userIsCatalogAdmin = false;
		try
		{
			// If permissions cannot be read, the failure is only logged and userIsCatalogAdmin
			// stays false, so the user can revert only checkouts whose status matches their own
			// id.
			userIsCatalogAdmin = session.hasPermission(catalogId, UserPermission.canAdministerCatalog);
		}
		catch(EspException ex)
		{
			log.warn("Could not retrieve permissions for user " + session.getUsernameLowerCase() + " for catalog " + catalogId);
		}
		Map<String, String> failures = revertCheckoutForAssetQuery(catalogId, userName, assetQuery, getResultOptions(), userIsCatalogAdmin);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("failures", failures);
		return result;
	}
	
	public static Map<String, String> revertCheckoutForAssetQuery(String catalogId, String userName, AssetQuery assetQuery, AssetQueryResultOptions resultOptions, Boolean userIsCatalogAdmin) throws DamEspException
	{
		Map<String, Object> user = new DB().getUserForUserName(userName);
		Integer userId = (Integer)user.get("id");
		Map<String, String> allResults = new HashMap<>();
		Map<String, String> failures = new HashMap<>();
		AssetQueryResults assets = ElasticSearchServer.getAssets(catalogId, assetQuery, resultOptions, null);
		String[] assetIds = assetQuery.getQueryTerm().getValues();
		for(Asset asset : assets.getAssets())
		{
			String assetId = asset.getAssetId();
			// A null value means the asset has no checkout status, so it is treated as not checked
			// out.
			String[] values = asset.getMultiValuesForName("com.dalveza.portfolio.checkoutStatus");
			if(null == values)
			{
				failures.put(assetId, Result.ASSET_NOT_CHECKED_OUT.name());
				allResults.put(assetId, Result.ASSET_NOT_CHECKED_OUT.name());
			}
			else if(values.length < 1)
			{
				failures.put(assetId, Result.UNEXPECTED_ERROR.name());
				allResults.put(assetId, Result.UNEXPECTED_ERROR.name());
			}
			else if(!values[0].equals(userId.toString()) && !userIsCatalogAdmin)
			{
				failures.put(assetId, Result.ASSET_CHECKED_OUT_BY_ANOTHER_USER.name());
				allResults.put(assetId, Result.ASSET_CHECKED_OUT_BY_ANOTHER_USER.name());
			}
			else
			{
				try
				{
					ElasticSearchServer.deleteInterimVersion(catalogId, assetId);
					long asset_id = Long.valueOf(assetId);
					DB db = new DB();
					// The database flag is cleared before the index checkout is deleted. If that
					// delete fails, the flag is set back to true, so the database still marks the
					// asset as checked out.
					db.setIsCheckedOut(asset_id, false);
					try
					{
						ElasticSearchServer.deleteCheckout(catalogId, assetId);
					}
					catch(Exception e)
					{
						db.setIsCheckedOut(asset_id, true);
						throw new Exception("Unable to update checkout status");
					}
				}
				catch(Exception e)
				{
					// Any failure here ends the whole call with an exception. Assets reverted
					// earlier in the loop stay reverted, and no failure map is returned.
					throw new DamEspException(FaultCode.InvalidOperation, "Database error: " + e);
				}
			}
		}
		// The index is refreshed once if at least one asset matched; a refresh failure is only
		// logged and does not change the result.
		if(assets.getAssets().length > 0)
		{
			try
			{
				ElasticSearchServer.refreshIndexForCatalog(catalogId);
			}
			catch(Exception e)
			{
				log.warn("refresh index failed", e);
			}
		}
		// Example: ids {"1","2","3"} with only 1 and 2 found give a total of 2, not 3, so "3" gets
		// NOT_FOUND. Duplicate input ids also make the counts differ, but removing the ids already
		// seen then leaves nothing to add.
		if(assets.getTotalNumberOfAssets() != assetIds.length)
		{
			/* there were assetIds that did not match anything */
			Set<String> notFoundIds = new HashSet<>(Arrays.asList(assetIds));
			notFoundIds.removeAll(allResults.keySet());
			for(String id : notFoundIds)
			{
				allResults.put(id, Result.NOT_FOUND.name());
				failures.put(id, Result.NOT_FOUND.name());
			}
		}
		return failures;
	}
	
	private static AssetQueryResultOptions getResultOptions()
	{
		AssetQueryResultOptions options = new AssetQueryResultOptions();
		// Only the checkout status field is requested, since the loop reads nothing else from each
		// asset except its id.
		options.setFieldNames(new String[]{"com.dalveza.portfolio.checkoutStatus"});
		return options;
	}
}
