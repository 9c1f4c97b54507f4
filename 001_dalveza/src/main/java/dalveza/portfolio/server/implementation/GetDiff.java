/*
 * Returns the difference between two versions of one asset in a catalog, after checking that the
 * catalog is valid and the session belongs to it. The search server does the comparison, given
 * both version ids in left/right order.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.AssetVersionDiff;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetDiff implements Invocable<AssetVersionDiff>
{
  public GetDiff(String sessionId, String catalogId, String assetId, String assetVersionIdLeft, String assetVersionIdRight)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.assetId = assetId;
    this.assetVersionIdLeft = assetVersionIdLeft;
    this.assetVersionIdRight = assetVersionIdRight;
  }
  
  @Override
  public AssetVersionDiff invoke() throws DamEspException
  {
    ImplementationUtils.checkValidCatalog(catalogId);
    ImplementationUtils.checkSessionId(sessionId, catalogId);
    
    AssetVersionDiff diff = null;
    
    try
    {
      // Any failure from the search server, checked or not, is rewrapped as a DamEspException. A
      // null diff from the server is returned as is.
      diff = ElasticSearchServer.getDiffForAssetVersions(catalogId, assetId, assetVersionIdLeft, assetVersionIdRight);
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }
    
    return diff;
  }

  private final String sessionId;
  private final String catalogId;
  private final String assetId;
  private final String assetVersionIdLeft;
  private String assetVersionIdRight;

}
