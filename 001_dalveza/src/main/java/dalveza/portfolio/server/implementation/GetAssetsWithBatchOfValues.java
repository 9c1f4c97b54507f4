/*
 * Holds a session, a catalog, two AssetQuery objects, result options and a validation flag, and is
 * both a DB.Transaction built over a new DB and an Invocable. Both invoke and runDatabaseCommands
 * throw a DamEspException with FaultCode.UnexpectedError, so neither entry point returns results.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetAssetsWithBatchOfValues extends DB.Transaction<AssetQueryResults>  implements Invocable<AssetQueryResults>
{
  private String                  sessionId;
  private String                  catalogId;
  private AssetQuery              restrictionQuery;
  private AssetQuery              matchingValuesQuery;
  private AssetQueryResultOptions resultOptions;
  private boolean                 validateQuery;

  public GetAssetsWithBatchOfValues( String sessionId, String catalogId, AssetQuery restrictionQuery, AssetQuery matchingValuesQuery,
                                     AssetQueryResultOptions resultOptions, boolean validateQuery )
  {
    // The DB.Transaction base receives a fresh DB for each instance.
    super(new DB());

    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.restrictionQuery = restrictionQuery;
    this.matchingValuesQuery = matchingValuesQuery;
    this.resultOptions = resultOptions;
    this.validateQuery = validateQuery;
  }

  @Override
  public AssetQueryResults invoke() throws DamEspException
  {
    throw new DamEspException(FaultCode.UnexpectedError, "UNIMPLEMENTED METHOD");
  }

  @Override
  public AssetQueryResults runDatabaseCommands() throws Exception
  {
    throw new DamEspException(FaultCode.UnexpectedError, "UNIMPLEMENTED METHOD");
  }
}
