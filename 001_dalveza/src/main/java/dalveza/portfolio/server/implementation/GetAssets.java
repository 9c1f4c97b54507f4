/*
 * Runs a single-catalog asset search in Elasticsearch for the session's user. invoke validates
 * catalog, session and query in that order, then rewrites null and not-null tests on "Extension
 * Win" in place. It records usage through UsageUtils and then queries with the lower-cased user
 * name. Usage logging failures are logged and ignored so they do not block the search.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.usage.UsageUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an Operation for getting an item list.
 *
 */
public class GetAssets implements Invocable<AssetQueryResults>
{
  private static final Logger log = LoggerFactory.getLogger(GetAssets.class);

  private String                  sessionId;
  private String                  catalogId;
  private AssetQuery              assetQuery;
  private AssetQueryResultOptions resultOptions;
  /**
   * Passed to checkValidQuery; the four-argument constructor sets it to false.
   */
  private boolean                 validateQuery;
  private boolean                 isNetpublish = false;

  public GetAssets( String sessionId, String catalogId, AssetQuery assetQuery, AssetQueryResultOptions resultOptions )
  {
    this( sessionId, catalogId, assetQuery, resultOptions, false );
  }

  public GetAssets( String sessionId, String catalogId, AssetQuery assetQuery, AssetQueryResultOptions resultOptions, boolean validateQuery )
  {
    this.sessionId      = sessionId;
    this.catalogId      = catalogId;
    this.assetQuery     = assetQuery;
    this.resultOptions  = resultOptions;
    this.validateQuery  = validateQuery;
  }

  /**
   * Fluent setter whose value is forwarded to both usage calls; the default is false.
   */
  public GetAssets setIsNetpublish( boolean netpublish )
  {
    isNetpublish = netpublish;
    return this;
   }

  @Override
  public AssetQueryResults invoke() throws DamEspException
  {
    ImplementationUtils.checkValidCatalog( catalogId );
    SessionFactory.Session session = ImplementationUtils.checkSessionId( sessionId, catalogId );

    ImplementationUtils.checkValidQuery( catalogId, assetQuery, validateQuery );

    // Mutates the caller's AssetQuery term tree, so the usage logging and the search both see the
    // rewritten terms.
    fixUpQueryTermForExtension( assetQuery.getQueryTerm() );

    try
    {
      logQueryInfo();
    }
    catch (Exception e)
    {
      log.error( "Unable to log QueryInfo", e );
    }

    // The session returned by checkSessionId supplies the lower-cased username for the search.
    return ElasticSearchServer.getAssets( catalogId, assetQuery, resultOptions, session.getUsernameLowerCase() );
  }

  private void logQueryInfo()
  {
    UsageUtils.logQuery(catalogId, assetQuery, resultOptions, isNetpublish);
    UsageUtils.recordSearchValues( catalogId, assetQuery, QueryOperator.matchUnparsedQueryString, isNetpublish );
  }

  /**
   * Expands null / not-null queries on the file extension so that empty extensions are treated as null too.
   *
   */
  private static void fixUpQueryTermForExtension( AssetQueryTerm term )
  {
    if( term == null )
    {
      return;
    }

    QueryOperator operator = term.getOperator();
    // A nullValue term becomes an OR group with no field whose subqueries are nullValue on the
    // field and equalValue ""; a notNullValue term becomes an AND of notNullValue and
    // notEqualValue "". Existing subqueries of a rewritten term are replaced, and the new terms
    // are not recursed into.
    if( "Extension Win".equals( term.getFieldName() ) &&
            (operator == QueryOperator.nullValue || operator == QueryOperator.notNullValue) )
    {
      boolean isForNull = (operator == QueryOperator.nullValue);
      term.setOperator( isForNull ? QueryOperator.operatorOr  : QueryOperator.operatorAnd );

      term.setFieldName( null );
      // The new null test keeps the original operator, so it matches the meaning of the term being
      // replaced.
      AssetQueryTerm forNull = new AssetQueryTerm( operator, "Extension Win", null, null );
      AssetQueryTerm forEmpty = new AssetQueryTerm( isForNull ? QueryOperator.equalValue : QueryOperator.notEqualValue,
                                                    "Extension Win", new String[] {""}, null );

      term.setSubqueries( new AssetQueryTerm[] { forNull, forEmpty } );
    } else if ( term.getSubqueries() != null )
    {
      // Only terms that were not rewritten are searched recursively; a null term ends the
      // recursion.
      for (AssetQueryTerm subterm : term.getSubqueries())
      {
        fixUpQueryTermForExtension( subterm );
      }
    }
  }
}
