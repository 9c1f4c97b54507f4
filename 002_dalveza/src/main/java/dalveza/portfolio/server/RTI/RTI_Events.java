package dalveza.portfolio.server.RTI;

import dalveza.esp.license.License;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ISO8601;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends usage (RTI) events to the usage-info service, which runs on this machine
 * beside the server. Nothing is sent unless the preference {@value #PREF_ENABLED} is
 * "true" (the admin server's RTI switch). Events go to the URL in the preference
 * {@value #PREF_URL} (default {@value #DEFAULT_URL}) as one JSON object per HTTP POST:
 * <pre>
 * {"type":"track", "category":..., "name":..., "timestamp":ISO 8601,
 *  and at most one of "text":String, "number":Number, "boolean":Boolean, "list":[{key:value}...]}
 * {"type":"license", "action":"setlicensekey"|"checklicensekey"|"deletelicensekey", "timestamp":..., "license":{...}}
 * </pre>
 * Sending happens on a background thread so that callers never wait for it; events that
 * cannot be sent (service down, queue full) are dropped.
 */
public class RTI_Events
{
	private static final Logger log = LoggerFactory.getLogger(RTI_Events.class);

	public static final String PREF_ENABLED = "rti.enabled";
	public static final String PREF_URL = "rti.url";
	public static final String DEFAULT_URL = "http://localhost:8089/usageinfo/events";

	private static final int CONNECT_TIMEOUT_MS = 2000;
	private static final int READ_TIMEOUT_MS = 5000;
	private static final int MAX_QUEUED_EVENTS = 1000;

	private static final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<Runnable>(MAX_QUEUED_EVENTS), r -> {
				Thread t = new Thread(r, "RTI event sender");
				t.setDaemon(true);
				return t;
			}, new ThreadPoolExecutor.DiscardPolicy());

	public static void sendRTITrackEvent(String category, String name)
	{
		send(trackEvent(category, name));
	}

	/**
	 * A track event carrying a boolean value, such as ("RTI", "Disabled", true).
	 */
	@SuppressWarnings("unchecked")
	public static void sendRTITrackEvent(String category, String name, boolean value)
	{
		JSONObject event = trackEvent(category, name);
		event.put("boolean", value);
		send(event);
	}

	@SuppressWarnings("unchecked")
	public static void sendRTITextTrackEvent(String category, String name, String text)
	{
		JSONObject event = trackEvent(category, name);
		event.put("text", sanitizeCustomTextValue(text));
		send(event);
	}

	@SuppressWarnings("unchecked")
	public static void sendRTINumericTrackEvent(String category, String name, Number number)
	{
		JSONObject event = trackEvent(category, name);
		event.put("number", number);
		send(event);
	}

	@SuppressWarnings("unchecked")
	public static void sendRTIListTrackEvent(String category, String name, List<Map<String, String>> list)
	{
		JSONArray items = new JSONArray();
		if (list != null)
		{
			for (Map<String, String> entry : list)
			{
				JSONObject item = new JSONObject();
				item.putAll(entry);
				items.add(item);
			}
		}
		JSONObject event = trackEvent(category, name);
		event.put("list", items);
		send(event);
	}

	/**
	 * @param license the licence as {@link #licenseToJSON(License)} describes it
	 * @param action  what happened to it: "setlicensekey", "checklicensekey" or "deletelicensekey"
	 */
	@SuppressWarnings("unchecked")
	public static void sendRTILicenseEvent(JSONObject license, String action)
	{
		JSONObject event = new JSONObject();
		event.put("type", "license");
		event.put("action", action);
		event.put("timestamp", ISO8601.dateToString(new Date()));
		event.put("license", license);
		send(event);
	}

	public static void setLicenseKey(License license)
	{
		sendRTILicenseEvent(new SetLicense(license).toJSON(), "setlicensekey");
	}

	public static void deleteLicenseKey(License license)
	{
		new DeleteLicense(license);
	}

	/**
	 * The licence facts an RTI licence event reports. The serial number itself is not sent.
	 */
	@SuppressWarnings("unchecked")
	static JSONObject licenseToJSON(License license)
	{
		JSONObject result = new JSONObject();
		result.put("productId", license.getProductId().name());
		result.put("productCode", license.getProductId().productIdCode());
		result.put("version", license.getVersion());
		result.put("numSeats", license.getNumSeats());
		result.put("isDemoMode", license.isDemoMode());
		if (license.isDemoMode())
		{
			result.put("daysRemaining", license.getDaysRemaining());
		}
		result.put("dateAdded", ISO8601.dateToString(license.getDateAdded()));
		return result;
	}

	/**
	 * The usage-info service logs each event as one line with semicolon-separated
	 * fields, so free text must not hold line breaks or semicolons.
	 *
	 * @return the text with line breaks and semicolons replaced by spaces and commas, or null for null
	 */
	public static String sanitizeCustomTextValue(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace(';', ',');
	}

	@SuppressWarnings("unchecked")
	private static JSONObject trackEvent(String category, String name)
	{
		JSONObject event = new JSONObject();
		event.put("type", "track");
		event.put("category", category);
		event.put("name", name);
		event.put("timestamp", ISO8601.dateToString(new Date()));
		return event;
	}

	private static void send(JSONObject event)
	{
		sender.execute(() -> post(event));
	}

	private static void post(JSONObject event)
	{
		PreferencesManager prefs = new PreferencesManager();
		if (!Boolean.parseBoolean(prefs.getDefaultPreference(PREF_ENABLED)))
		{
			return;
		}
		String url = prefs.getDefaultPreference(PREF_URL, DEFAULT_URL);
		HttpURLConnection conn = null;
		try
		{
			byte[] body = event.toJSONString().getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = conn.getOutputStream())
			{
				os.write(body);
			}
			int status = conn.getResponseCode();
			if (status >= 300)
			{
				log.debug("RTI service at " + url + " answered " + status + " to event " + event.get("type"));
			}
		}
		catch (IOException e)
		{
			log.debug("Unable to send RTI event to " + url + ": " + e.getMessage());
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
