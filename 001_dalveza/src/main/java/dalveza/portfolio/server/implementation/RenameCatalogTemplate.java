/*
 * Renames a custom catalog template by rewriting the Name entry in the template's
 * CatalogProperties.plist. invoke requires all three arguments to be non-empty, a session for a
 * server administrator, and a UUID template id. It then finds the template directory under the
 * custom templates directory, loads the plist into a map, replaces Name and stores the map back
 * over the same file.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class RenameCatalogTemplate implements Invocable<Void>
{
	private static final Logger log = LoggerFactory.getLogger(RenameCatalogTemplate.class);

	private String sessionId;
	private String templateId;
	private String newName;

	public RenameCatalogTemplate(String sessionId, String templateId, String newName)
	{
		this.sessionId = sessionId;
		this.templateId = templateId;
		this.newName = newName;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
		ValidationUtils.checkNullOrEmptyParameter(templateId, "templateId");
		ValidationUtils.checkNullOrEmptyParameter(newName, "newName");
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
		ImplementationUtils.isServerAdministrator(session);
		// The template id becomes a directory name below, so it must pass the UUID check before
		// any path is built from it.
		ValidationUtils.checkUUIDParameter(templateId);
		File customTemplatesDir = Manifest.getCustomTemplatesDirectory();
		File templateDir = new File(customTemplatesDir + File.separator + templateId);
		// A missing template directory is reported as FileNotFound, unlike the UnexpectedError
		// used for load and store failures below.
		if(!templateDir.exists())
		{
			log.error("template directory " + templateId + " does not exist");
			throw new DamEspException(FaultCode.FileNotFound, "template directory " + templateId + " does not exist");
		}
		File catalogPropertiesFile = new File(templateDir.getAbsolutePath() + File.separator + "CatalogProperties.plist");
		try
		{
			// Every other key loaded from the file is written back unchanged; Map.put overwrites
			// Name, or adds it if the file had none.
			Map<String, Object> propertiesMap = Plist.load(catalogPropertiesFile);
			propertiesMap.put("Name", newName);
			Plist.store(propertiesMap, catalogPropertiesFile);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
		}
		catch(XmlParseException e)
		{
			log.error("unable to parse catalog properties file", e);
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
		}
		return null;
	}
}
