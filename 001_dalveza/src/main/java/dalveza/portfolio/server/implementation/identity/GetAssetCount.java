/*
 * Returns how many assets a named catalog holds, for an administrator or catalog administrator. It
 * looks the catalog up in the cache by name and asks ElasticSearchServer to count assets for its
 * GUID.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetAssetCount implements Invocable<Integer>
{
  private String sessionId;
  private String catalogName;

  public GetAssetCount(String sessionId, String catalogName)
  {
    this.sessionId = sessionId;
    this.catalogName = catalogName;
  }

  @Override
  public Integer invoke() throws DamEspException
  {
    ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

    try
    {
      Cache.CatalogInfo info = Cache.getCachedCatalogInfoByName(catalogName);
      // An unknown catalog name yields an ItemNotFound fault naming the catalog.
      if (info == null) {
        throw new DamEspException(FaultCode.ItemNotFound, "No catalog found for name: " + catalogName);
      }
      // The cast narrows the count to int.
      return (int) ElasticSearchServer.countAssets(info.catalogGuid);
    }
    catch (DamEspException e)
    {
      // DamEspExceptions, ItemNotFound included, pass through unchanged, so the catch below does
      // not turn them into UnexpectedError.
      throw e;
    }
    catch (Exception e)
    {
      throw new DamEspException(FaultCode.UnexpectedError, "Unable to retrieve asset count", e);
    }
  }

}
