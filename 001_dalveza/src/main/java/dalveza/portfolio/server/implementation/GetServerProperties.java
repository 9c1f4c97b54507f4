/*
 * Builds a ServerProperties result holding only the property kinds the caller asks for. invoke
 * walks the requested set and fills one section per kind. Server features and system information
 * need a valid session, while reachout messages and the audio and video extension lists are filled
 * without one. The session check runs lazily through validateSessionId and at most once per
 * instance.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.dto.ServerProperties;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ReachoutMessagesManager;
import dalveza.portfolio.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class GetServerProperties implements Invocable<ServerProperties>
{
	private String sessionId;
	private Set<ServerProperties.PropertyType> propertyTypes;
	/**
	 * Set after the first successful session check, so a request for both features and system
	 * information checks the session only once.
	 */
	private boolean sessionIdValidated = false;
	
	public GetServerProperties(String sessionId, Set<ServerProperties.PropertyType> propertyTypes)
	{
		this.sessionId = sessionId;
		this.propertyTypes = propertyTypes;
	}
	
	@Override
	public ServerProperties invoke() throws DamEspException
	{
		ValidationUtils.checkNullParameter(propertyTypes, "propertyTypes");
		
		ServerProperties result = new ServerProperties();
		for (ServerProperties.PropertyType prop: propertyTypes)
		{
			switch (prop)
			{
				case serverFeatures:
					validateSessionId();
					result.setServerFeatures(ImplementationUtils.getServerFeatures());
					break;
				
				case systemInformation:	
					validateSessionId();
					result.setSystemInformation(ImplementationUtils.getServerSystemInformation());
					break;
					
				case reachoutMessages:
					// Reachout messages are fetched only for the portfolio-client target
					// application.
					List<String> targetApps = Arrays.asList("portfolio-client");
					result.setReachoutMessages(ReachoutMessagesManager.instance().getReachoutMessages(targetApps));
					break;
					
				case audioExtensions:
					result.setAudioExtensions(Arrays.asList(MediaTypes.getAudioExtensions()));
					break;
					
				case videoExtensions:
					result.setVideoExtensions(Arrays.asList(MediaTypes.getVideoExtensions()));
					break;
			}
		}
		
		return result;
	}
	
	private void validateSessionId() throws DamEspException
	{
		if (!sessionIdValidated)
		{
			ImplementationUtils.checkSessionId(sessionId, null /*catalogId*/);
			sessionIdValidated = true;
		}
	}
}
