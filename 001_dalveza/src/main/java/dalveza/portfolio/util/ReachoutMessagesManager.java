/*
 * A single shared instance caches the messages and hands each caller only those addressed to its
 * applications. getReachoutMessages is synchronized, so the cache fields are checked and replaced
 * under one lock and at most one fetch runs at a time. fetchMessages is static and touches no
 * instance state; it builds a fresh list that the caller swaps in whole. Each call returns a new
 * list of matches, never the cached list itself.
 */
package dalveza.portfolio.util;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.dto.ServerProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The reach-out messages (notices for the users of the client and admin applications).
 * They are fetched from the URL in the preference {@value #PREF_URL} (default
 * {@value #DEFAULT_URL}) and kept for an hour; an unreachable source gives no messages
 * until the next try. The source answers a JSON array of
 * {@code {"id", "title", "message", "url", "targetApps": [...]}}.
 */
public class ReachoutMessagesManager
{
    private static final Logger log = LoggerFactory.getLogger(ReachoutMessagesManager.class);

    public static final String PREF_URL = "reachout.messages.url";
    public static final String DEFAULT_URL = "http://localhost:8090/reachout/messages.json";

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long REFRESH_INTERVAL_MS = 60L * 60 * 1000;
    /**
     * Applied both to connecting and to waiting for data. The fetch runs while the lock in
     * getReachoutMessages is held, so other callers wait for it, but only for a bounded time per
     * phase.
     */
    private static final int TIMEOUT_MS = 5000;

    private static final ReachoutMessagesManager INSTANCE = new ReachoutMessagesManager();

    /**
     * Starts empty and is only ever replaced by a new list, never modified in place.
     */
    private List<ServerProperties.ReachoutMessage> messages = Collections.emptyList();
    /**
     * Zero means never fetched, which forces a fetch on the first call whatever the clock says.
     */
    private long lastFetched = 0;

    private ReachoutMessagesManager()
    {
    }

    public static ReachoutMessagesManager instance()
    {
        return INSTANCE;
    }

    /**
     * @return the messages meant for any of the given applications (such as "portfolio-client")
     */
    public synchronized List<ServerProperties.ReachoutMessage> getReachoutMessages(List<String> targetApps)
    {
        long now = System.currentTimeMillis();
        // Example: fetched at t=1,000,000 ms, a call at t=4,600,000 gives a difference of
        // 3,600,000, equal to the interval, so it fetches again.
        if (lastFetched == 0 || now - lastFetched >= REFRESH_INTERVAL_MS)
        {
            // The time is recorded before fetching and kept even when the fetch fails, so a
            // failing source is tried again only after another hour, not on every call.
            lastFetched = now;
            messages = fetchMessages();
        }

        List<ServerProperties.ReachoutMessage> result = new ArrayList<>();
        for (ServerProperties.ReachoutMessage message : messages)
        {
            // A message matches when it shares at least one app name with the request. A message
            // with no target apps matches nothing, and an empty targetApps argument gives an empty
            // result.
            if (!Collections.disjoint(message.getTargetApps(), targetApps))
            {
                result.add(message);
            }
        }
        return result;
    }

    private static List<ServerProperties.ReachoutMessage> fetchMessages()
    {
        // The URL is read on every fetch, not once at start-up.
        String url = new PreferencesManager().getDefaultPreference(PREF_URL, DEFAULT_URL);
        List<ServerProperties.ReachoutMessage> result = new ArrayList<>();
        try
        {
            HttpGet request = new HttpGet(url);
            request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build());
            HttpUtils.TextResponseHandler handler = new HttpUtils.TextResponseHandler();
            HttpUtils.executeRequest(request, handler);
            // A non-success status gives an empty list, which is then cached for the hour like
            // real data.
            if (!HttpUtils.isSuccess(handler.httpStatus))
            {
                log.debug("No reach-out messages from " + url + ": " + handler);
                return result;
            }

            JSONArray array = new JSONArray(handler.textResponse);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                ServerProperties.ReachoutMessage message = new ServerProperties.ReachoutMessage();
                // With a null default, an absent field stays null in the message.
                message.setId(o.optString("id", null));
                message.setTitle(o.optString("title", null));
                message.setMessage(o.optString("message", null));
                message.setUrl(o.optString("url", null));
                List<String> apps = new ArrayList<>();
                // A missing or non-array targetApps gives an empty app list, so the message is
                // kept but never matches a request.
                JSONArray targetApps = o.optJSONArray("targetApps");
                if (targetApps != null)
                {
                    for (int j = 0; j < targetApps.length(); j++)
                    {
                        apps.add(targetApps.getString(j));
                    }
                }
                message.setTargetApps(apps);
                result.add(message);
            }
        }
        catch (Exception e)
        {
            log.debug("Unable to fetch reach-out messages from " + url + ": " + e.getMessage());
            // A failure part-way, such as a malformed element, discards any messages already
            // parsed, so the result is all or nothing.
            result.clear();
        }
        return result;
    }
}
