/*
 * Returns server-wide figures as name/value attributes, for an admin or catalog admin session
 * only. The figures are the search server's asset count with no catalog given and the session
 * factory's seat count.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetGlobalStatistics implements Invocable<Attribute[]>
{
  private static final Logger log = LoggerFactory.getLogger(GetGlobalStatistics.class);

  public GetGlobalStatistics(String sessionId)
  {
    this.sessionId = sessionId;
  }

  @Override
  public Attribute[] invoke() throws DamEspException
  {
    ImplementationUtils.checkSessionId(sessionId, null);
    ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
    
    List<Attribute> result = new ArrayList<>();
    
    try
    {
      long total = ElasticSearchServer.countAssets(null);
      result.add(new Attribute("totalAssetCount", String.valueOf(total)));
      
      int seatCount = SessionFactory.getInstance().getSeatCount();
      result.add(new Attribute("seatCount", String.valueOf(seatCount)));
    }
    catch (Exception e)
    {
      log.error("unable to retrieve global status.", e);
    }
    
    return result.toArray(new Attribute[0]);
  }

  private String sessionId;
}
