/*
 * Lists the version summaries of one asset from Elasticsearch after checking the session and that
 * the catalog is valid. Lookup failures are converted with
 * DamEspException.damEspExceptionForException, while validation failures propagate unchanged.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

/**
 * Implementation of an Operation for getting version summaries for an asset.
 *
 */
public class GetAssetVersionSummaries implements Invocable<List<AssetVersionSummary>>
{

  private final String sessionId;
  private final String catalogId;
  private final String assetId;


  public GetAssetVersionSummaries( String sessionId, String catalogId, String assetId )
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.assetId   = assetId;
  }

  @Override
  public List<AssetVersionSummary> invoke() throws DamEspException
  {
    // The session is checked before catalog validity, so an invalid session is the fault reported
    // first.
    ImplementationUtils.checkSessionId( sessionId, catalogId );
    ImplementationUtils.checkValidCatalog( catalogId );

    try
    {
      List<AssetVersionSummary> versions =  ElasticSearchServer.getAssetVersionSummaries( catalogId, assetId, true );
      return versions;
    }
    catch( Exception e )
    {
      throw DamEspException.damEspExceptionForException( e );
    }
  }

}
