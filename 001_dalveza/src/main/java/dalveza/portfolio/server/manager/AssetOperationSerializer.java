/*
 * Keeps a shared set of keys for operations in progress, so that one caller at a time holds a
 * given operation on a given catalog record. Callers get the single instance from instanceOf and
 * call startOperation, which retries every half second until the key is free or the timeout in
 * seconds has passed. They must pass the returned key to endOperation when done; until then, any
 * other start on the same key waits and then fails with OperationTimedOut.
 */
package dalveza.portfolio.server.manager;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;

import java.util.HashSet;
import java.util.Set;

public class AssetOperationSerializer
{
  
	public static final String kOperation_UpdateAssetProperties = "updateAssetProperties";
	/**
	 * Timeout in seconds used by the three-argument startOperation.
	 */
	public static final int kDefaultTimeout = 120;
	
  /**
   * Creates the single instance the first time it is called.
   */
  public static AssetOperationSerializer instanceOf()
  {
  	if (inst_ == null)
  		inst_ = new AssetOperationSerializer();
  	return inst_;
  }
  
  private AssetOperationSerializer()
  {
  	// empty ctor so that nobody can construct us but the class method
  }
  
  /**
   * Being synchronized makes the contains check and the add one step, so only the caller that
   * inserted the key gets true.
   */
  private synchronized boolean addOperation(String key)
  {
  	// attempt to atomically register the operation
  	if (false == operations_.contains(key))
  		{
  			operations_.add(key);
  			return true;
  		}
  	else
  		return false;
  }
  
  /**
   * With timeout 1, attempts happen at elapsed 0, 0.5 and 1.0, with two half-second sleeps; the
   * attempt at elapsed equal to the timeout breaks without sleeping. A timeout of 0 tries once,
   * and a negative timeout never enters the loop and throws.
   */
  public String startOperation(String catalog, long rid, String operationName, int timeout)
  	throws DamEspException
  {  	
  	// implement a spinlock by sleeping. 
  	String key = makeKey(catalog, rid, operationName);
  	String result = null;
  	
  	// try at least once, then retry every half second until the timeout
  	float elapsed = 0;
  	while (elapsed <= timeout)
  		{
  		if (addOperation(key))
  			{
  			result = key;
  			break;
  			}
  		else
  			{
  			if (elapsed >= timeout)
  				break;	// no point sleeping
  			else
  				{
  				try
  					{
  					// An interrupt only cuts this sleep short; elapsed still grows by 0.5.
  					Thread.sleep(500);
  					}
  				catch (InterruptedException ex)
  					{
  					}
  				}
  			}
  		elapsed += 0.5;
  		}  
  	
  	if (result == null)
  		throw new DamEspException(FaultCode.OperationTimedOut, "couldn't start operation " + operationName + " within " + timeout + " seconds");
  	else
  		return result;  
  }
  
  public String startOperation(String catalog, long rid, String operationName)
  	throws DamEspException
  {
  	return startOperation(catalog, rid, operationName, kDefaultTimeout);
  }
    
  /**
   * A null key is ignored, and removing a key that is not held does nothing.
   */
  public synchronized void endOperation(String key)
  {
  	if (key != null)
  		operations_.remove(key);
  }
  
  /**
   * For example, ("cat1", 42, "updateAssetProperties") gives "cat1/42/updateAssetProperties".
   */
  private String makeKey(String catalog, long rid, String operationName)
  {
  	StringBuilder sb = new StringBuilder(128);
  	sb.append(catalog);
  	sb.append("/");
  	sb.append(rid);
  	sb.append("/");
  	sb.append(operationName);
  	return sb.toString();
  }
  
  /**
   * Read and changed only inside the synchronized addOperation and endOperation.
   */
  private Set<String> operations_ = new HashSet<String>();
  private static AssetOperationSerializer inst_ = null;

}
