/*
 * Deletes a custom catalog template folder when asked by a server administrator session. invoke
 * validates both ids, checks the session and admin rights, and requires the template id to pass
 * the UUID check. It then removes the matching folder under the custom templates directory and
 * returns null.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteCatalogTemplate implements Invocable<Void>
{
	private static final Logger log = LoggerFactory.getLogger(DeleteCatalogTemplate.class);
	
	private String sessionId;
	private String templateId;
	
	public DeleteCatalogTemplate(String theSessionId, String theTemplateId)
	{
		sessionId = theSessionId;
		templateId = theTemplateId;
	}

	@Override
	public Void invoke() throws DamEspException 
	{
		// Validate parameters
		ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
		ValidationUtils.checkNullOrEmptyParameter(templateId, "templateId");
		
		// Validate the session
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
		
		// Check admin
		ImplementationUtils.isServerAdministrator(session);
		
		// The id is checked here before it is joined onto the templates directory path below.
		ValidationUtils.checkUUIDParameter(templateId);
		File customTemplatesDir = Manifest.getCustomTemplatesDirectory();
		File templateDir = new File(customTemplatesDir+File.separator+templateId);
		// A missing folder is logged and reported as FileNotFound instead of being treated as
		// already deleted.
		if(!templateDir.exists()) {
			log.error("template directory " + templateId + " does not exist");
			throw new DamEspException(FaultCode.FileNotFound, "template directory " + templateId + " does not exist");
		}
		FileUtils.deleteFolderStructure(templateDir);
		return null;
	}

}
