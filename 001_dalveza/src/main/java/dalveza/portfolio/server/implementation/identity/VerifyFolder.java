/*
 * Lets an administrator or catalog administrator check a folder path by delegating to
 * ImplementationUtils.verifyFolder. It passes doCreate and doReturnInternalPath through unchanged
 * and returns whatever string that call produces.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class VerifyFolder implements Invocable<String>
{
	public VerifyFolder(String sessionId, String path, boolean doCreate, boolean doReturnInternalPath){
		this.sessionId = sessionId;
		this.path = path;
		this.doCreate = doCreate;
		this.doReturnInternalPath = doReturnInternalPath;
	}

	@Override
	public String invoke() throws DamEspException
	{
		// Permission is checked before the path is touched, so an unauthorized call never reaches
		// creation.
		ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
		
		return ImplementationUtils.verifyFolder(path, doCreate, doReturnInternalPath);
	}

	private String sessionId;
	private String path;
	private boolean doCreate;
	private boolean doReturnInternalPath;
}
