/*
 * Forwards a client-supplied event to the RTI tracking calls after validating the session without
 * a catalog. The first non-null payload, checked in the order string, number, list, picks the send
 * method. An event with no payload is sent as a plain track event.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.RTI.RTI_Events;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.RtiEvent;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostRtiEvent implements Invocable<Void>
{
	private String sessionId;
	private RtiEvent event;


	public PostRtiEvent(String sessionId, RtiEvent event)
	{
		this.sessionId = sessionId;
		this.event = event;
	}


	@Override
	public Void invoke() throws DamEspException
	{
		ImplementationUtils.checkSessionId(sessionId, null);

		if (event.getStringData() != null)
		{
			RTI_Events.sendRTITextTrackEvent(event.getCategory(), event.getName(), event.getStringData());
		}
		else if (event.getNumberData() != null)
		{
			RTI_Events.sendRTINumericTrackEvent(event.getCategory(), event.getName(), event.getNumberData());
		}
		else if (event.getListData() != null)
		{
			RTI_Events.sendRTIListTrackEvent(event.getCategory(), event.getName(), attributeArrayToListOfMaps(event.getListData()));
		}
		else
		{
			RTI_Events.sendRTITrackEvent(event.getCategory(), event.getName());
		}

		return null;
	}


	/**
	 * Each attribute becomes its own single-entry map keyed by its name, so duplicate names stay
	 * as separate entries. For example, [(a,1),(b,2)] gives [{a=1},{b=2}].
	 */
	private static List<Map<String, String>> attributeArrayToListOfMaps(Attribute[] aa)
	{
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Attribute a : aa)
		{
			Map<String, String> o = new HashMap<String, String>();
			o.put(a.getName(), a.getValue());
			result.add(o);
		}
		return result;
	}
}
