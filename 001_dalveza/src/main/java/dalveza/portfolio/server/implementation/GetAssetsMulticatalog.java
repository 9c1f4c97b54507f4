/*
 * Runs one asset query across every catalog that GetCatalogs returns for the session. Each catalog
 * id is collected and the query is validated against it first, so one failing catalog aborts the
 * search. The ids then go to Elasticsearch as an array in a single multicatalog call.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implementation of an Operation for getting an item list across all catalogs.
 *
 */
public class GetAssetsMulticatalog implements Invocable<AssetQueryResults>
{

  private String                   sessionId;
  private AssetQuery              assetQuery;
  private AssetQueryResultOptions resultOptions;
  private boolean                 validateQuery;

  public GetAssetsMulticatalog( String sessionId, AssetQuery assetQuery, AssetQueryResultOptions resultOptions )
  {
    this( sessionId, assetQuery, resultOptions, false );
  }

  public GetAssetsMulticatalog( String sessionId, AssetQuery assetQuery, AssetQueryResultOptions resultOptions, boolean validateQuery )
  {
    this.sessionId      = sessionId;
    this.assetQuery     = assetQuery;
    this.resultOptions  = resultOptions;
    this.validateQuery  = validateQuery;
  }

  @Override
  public AssetQueryResults invoke() throws DamEspException
  {
    // Exceptions from GetCatalogs and checkValidQuery propagate unchanged; only the search call
    // below is converted with damEspExceptionForException.
    Set<Catalog> catalogs = new GetCatalogs( sessionId ).invoke();

    List<String> catalogIds = new ArrayList<>();
    for (Catalog catalog : catalogs)
    {
      catalogIds.add( catalog.getCatalogId() );
      ImplementationUtils.checkValidQuery( catalog.getCatalogId(), assetQuery, validateQuery );
    }

    try
    {
      // An empty catalog set yields an empty id array.
      AssetQueryResults results = ElasticSearchServer.getMulticatalogAssetQueryResults( catalogIds.toArray( new String[catalogIds.size()] ),
                                                                                        assetQuery, resultOptions );
      return results;
    }
    catch( Exception e )
    {
      throw DamEspException.damEspExceptionForException( e );
    }
  }

}
