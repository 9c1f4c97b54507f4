/*
 * Creates or updates the single directory service description for an admin session. invoke
 * validates the description and rejects a create when any service already exists. It assigns a new
 * upper-case UUID on create, then verifies reachability and LDAP credentials before saving through
 * a database transaction. When credential caching is off, login DN and credential are cleared
 * before the save, and the caller's values are put back on the returned object afterwards. If
 * auto-update is set with a positive interval, the scheduler's interval is changed.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.directoryservices.DirectoryServicesScheduler;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates or updates the directory service.
 */
public class AddOrUpdateDirectoryService implements Invocable<DirectoryServiceDescription>
{
  private String sessionId;
  private DirectoryServiceDescription directoryService;
  /**
   * True selects creation rules: the existing-service check and a fresh UUID.
   */
  private boolean isCreate = false;
  
  public AddOrUpdateDirectoryService(String sessionId, DirectoryServiceDescription directoryService, boolean isCreate)
  {
    this.sessionId = sessionId;
    this.directoryService = directoryService;
    this.isCreate = isCreate;
  }
  
  private static final Logger log = LoggerFactory.getLogger(AddOrUpdateDirectoryService.class);
  
  public DirectoryServiceDescription invoke() throws DamEspException
  {
    // verify admin session
    ImplementationUtils.checkIfAdmin(sessionId, false);
    
    ValidationUtils.checkNullParameter(directoryService, "service description");
    DirectoryServiceDescription.validateForCreateOrUpdate(directoryService);
    
    // enforce singular instance of the service
    List<DirectoryServiceDescription> services = new DB().listDirectoryServices();
    // A null or empty list means no service exists yet; updates skip this check entirely.
    if (isCreate && null != services && !services.isEmpty())
    {
      throw new DamEspException(FaultCode.AlreadyExists, "directoryServiceAlreadyExists");
    }
    
    // Captured here because the uncached branch nulls both fields and the saved object later
    // replaces directoryService.
    String originalLoginDN = directoryService.getLoginDN();
    String originalCredential = directoryService.getCredential();
    
    // check for reachability and verify settings
    // generate the uuid before verification
    if (isCreate)
    {
      // Only on create; an update keeps the UUID the caller supplied.
      directoryService.setUuid(UUID.randomUUID().toString().toUpperCase());
    }
    
    DirectoryServiceUtils.verifyAndResolveIdentityService(directoryService);
    
    DirectoryServiceUtils.verifyLdapCredentialsValid(directoryService);
    
    // Without caching, the transaction receives null for both login DN and credential.
    if (!directoryService.isCacheCredentials())
    {
      directoryService.setCredential(null);
      directoryService.setLoginDN(null);
    }
    
    // add or update the service
    try
    {
      // The description returned by the database replaces the local reference, so later steps work
      // on the saved object.
      directoryService = new CreateOrUpdateDirectoryServiceTransaction(directoryService).execute();
    }
    catch (Exception e)
    {
      log.error("Unable to create identity service", e);
      throw DamEspException.damEspExceptionForException(e);
    }
        
    // Only non-null originals are restored, so the caller gets back the values it sent even when
    // they were cleared for the save.
    if (null != originalLoginDN)
    {
      directoryService.setLoginDN(originalLoginDN);
    }
    
    if (null != originalCredential)
    {
      directoryService.setCredential(originalCredential);
    }
    
    if (directoryService.isAutoUpdate())
    {
      int interval = directoryService.getUpdateInterval();
      // A zero or negative interval leaves the scheduler unchanged.
      if (interval > 0)
      {
        DirectoryServicesScheduler.changeTimeInterval(interval);
      }
    }
    
    return directoryService;
  }
  
  private static class CreateOrUpdateDirectoryServiceTransaction extends DB.Transaction<DirectoryServiceDescription>
  {
    public CreateOrUpdateDirectoryServiceTransaction(DirectoryServiceDescription directoryService)
    {
      super(new DB());
      this.service = directoryService;
    }
    
    private DirectoryServiceDescription service;
    
    @Override
    public DirectoryServiceDescription runDatabaseCommands() throws Exception
    {
      return db.addOrUpdateDirectoryService(service);
    }
  };
}
