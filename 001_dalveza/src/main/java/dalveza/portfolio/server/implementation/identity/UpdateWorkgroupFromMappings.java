/*
 * Starts an immediate directory-service synchronization for an administrator session unless one is
 * already running. It requires a non-empty identity service guid but does not pass it on, so the
 * sync is not limited to that service.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.directoryservices.DirectoryServicesScheduler;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class UpdateWorkgroupFromMappings implements Invocable<Void>
{
    public UpdateWorkgroupFromMappings(String sessionId, String identityServiceGuid){
        this.sessionId = sessionId;
        this.identityServiceGuid = identityServiceGuid; // not used for anything
    }

    @Override
    public Void invoke() throws DamEspException
    {
        ImplementationUtils.checkIfAdmin(sessionId, false);
        ValidationUtils.checkNullOrEmptyParameter(identityServiceGuid, "identity service guid.");

        // When a sync is already in progress, the call returns without waiting for it to finish.
        if (!DirectoryServicesScheduler.getInstance().inProgress()){
        	DirectoryServicesScheduler.getInstance().syncNow();
        }
        
        return null;
    }
    
    private String sessionId;
    private String identityServiceGuid;
}
