/*
 * Writes usage records at info level to the logger named by CORESERVICE_LOG_IDENTIFIER, each as
 * "label: json". A null object or array is skipped without writing a line.
 */
package dalveza.portfolio.server.usage;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageLog 
{
    private static final String CORESERVICE_LOG_IDENTIFIER = "dalveza.usage";
    /**
     * Using a named logger instead of a class logger lets logging configuration send usage lines
     * to their own place.
     */
    private static final Logger log = LoggerFactory.getLogger (CORESERVICE_LOG_IDENTIFIER);

    public static void log (String msg) 
    {
        log.info(msg);
    }

    public static void log (String label, JSONObject o) 
    {
    	if (o != null)
    	{
	    	String msg = o.toString();
	        log (label + ": " + msg);
    	}
    }
    
    public static void log (String label, JSONArray o) 
    {
    	if (o != null)
    	{
	    	String msg = o.toString();
	        log (label + ": " + msg);
    	}
    }

}
