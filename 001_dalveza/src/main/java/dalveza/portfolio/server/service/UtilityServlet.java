/*
 * Serves an admin utility area under /utility/ for viewing and toggling diagnostic logging flags
 * held in public static fields, and for plain-text diagnostics: open DB handle count, thread call
 * stacks, a watch folder listing and a document text truncation. doPost picks a route from the URI
 * suffix, and the logging, watchfolders and truncate-doc-text routes first pass through
 * handleLoginAndValidateSession, which either logs in from form parameters or checks the session
 * cookie. The logging route applies the form parameters to the static flags and to the per-folder
 * autosync options map, then saves or deletes a JSON settings file, then renders the settings page
 * from an HTML template. initialize reloads that file, and newWatchFolder seeds a folder's options
 * from the template kept for new folders.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.identity.Login;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.HtmlContentUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(UtilityServlet.class);

    /**
     * Mirrors the persist_log_settings form field and JSON key: persistLogSettings writes the
     * settings file when this becomes true and deletes it when false, and initialize restores it
     * from the file.
     */
    public static boolean log_persist_settings = false;
    public static boolean log_mediaProcessing_elapsedTime = false;
    /**
     * Milliseconds for periodic logging, parsed from the mp_logPeriod text field with
     * Integer.valueOf; 0 here and whenever the key is absent from the settings file.
     */
    public static int log_mediaProcessing_periodic = 0;
    public static boolean log_mediaProcessing_highLevelStatus = false;
    public static boolean log_mediaProcessing_callstacks = false;
    public static boolean log_mediaProcessing_applicationInfo = false;
    public static boolean log_mediaProcessing_currentElapsedTime = false;
    public static boolean log_sqlCommands = false;
    public static boolean log_netpublish = false;

    /**
     * Mutable pair of flags for one watch folder; instances stored in loggedWatchFolders are
     * edited in place by setAutoSyncLoggingOptions, so every holder of an instance sees the
     * change.
     */
    private static class AutoSyncLogOptions  {
        public boolean log_autosync_basic = false;
        public boolean log_autosync_data = false;
        /**
         * Copies both flags into a fresh instance without Object.clone, so the class needs no
         * Cloneable; newWatchFolder relies on the copy so later edits to the new-folder template
         * leave existing folders untouched.
         */
        public AutoSyncLogOptions clone() {
            AutoSyncLogOptions result = new AutoSyncLogOptions();
            result.log_autosync_basic = log_autosync_basic;
            result.log_autosync_data = log_autosync_data;
            return result;
        }
    }

    /**
     * Template for folders registered through newWatchFolder, addressed as the id "new" in both
     * the form fields and the JSON settings file.
     */
    public static AutoSyncLogOptions log_autosync_new_folder_options = new AutoSyncLogOptions();
    private static final String kFolder_id_new = "new";
    private static final String kJson_token_id = "id";
    private static final String kJson_token_autosync = "autosync";

    /**
     * Maps watch folder id to its options; reads and writes go through the synchronized static
     * accessors below, which lock on the class.
     */
    private static Map<String,AutoSyncLogOptions> loggedWatchFolders = new HashMap<>();
    private static Map<String,String> loggedFileSystemMonitors = new HashMap<>();

    /**
     * doPost requires the request URI to start with this prefix and routes on the remainder, e.g.
     * "/utility/threads/callstacks" leaves "threads/callstacks".
     */
    private static final String kServletUriRoot = "/utility/";
    private static final String kThreadsUriSegment = "threads/";
    private static final String kWatchFoldersUriSegment = "watchfolders";
    private static final String kTruncateDocTextSegment = "truncate-doc-text";

    // cookies
    private static final String kSessionCookieName = "utilitySession";

    private static final long serialVersionUID = 615908856177556595L;

    /**
     * Performs no setup of its own; the persisted log settings are loaded only when initialize is
     * called.
     */
    public void init(final ServletConfig config) throws ServletException {
        super.init();
        // do nothing
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET is handled exactly like POST, so routes and form submissions work with either
        // method.
        doPost(request, response);
    }

    /**
     * Returns true only when a utilitySession cookie is present and
     * ImplementationUtils.checkIfAdmin accepts its value; the first cookie with that name wins. A
     * rejected session maps to false, while a failure outside that check is wrapped in
     * ServletException.
     */
    private boolean checkUtilitySession(HttpServletRequest request) throws ServletException, IOException {
        String sessionId = null;
        try {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (kSessionCookieName.equals(cookie.getName())) {
                        sessionId = cookie.getValue();
                        break;
                    }
                }
            }

            if (sessionId != null) {
                try {
                    // The return value is ignored; only whether the call throws decides if the
                    // session counts as valid.
                    ImplementationUtils.checkIfAdmin(sessionId, false);
                } catch(Exception e) {
                    sessionId = null; // expired or otherwise invalid session cookie
                }
            }
        } catch(Exception e) {
            throw new ServletException(e);
        }
        return (sessionId != null);
    }

    /**
     * Renders the utilitylogin.html resource with the ENDPOINT token replaced by the requested
     * URI, so the login form posts back to the same route; try-with-resources closes the writer
     * before the buffer is flushed.
     */
    private void writeOutLoginPage(HttpServletResponse response, String endpoint) throws IOException {
        try (Writer writer = response.getWriter()) {
            Map<String,String> replace = new HashMap<>();
            replace.put("ENDPOINT", endpoint);
            HtmlContentUtils.writeOutResourceAndReplaceTokens(writer, UtilityServlet.class, "utilitylogin.html", replace);
        }
        response.flushBuffer();
    }

    /**
     * The hidden input named name carries the string "true" or "false" that the setters parse, and
     * the visible checkbox is named cb_ plus name. For example, ("log sql commands",
     * "sql_commands", true, true) yields a hidden value="true" and a checked box cb_sql_commands
     * followed by a line break.
     */
    private String htmlForCheckboxParam(String prompt, String name, boolean isChecked, boolean addBreak) {
        String result = "<input type=\"hidden\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + isChecked + "\">\n";
        result += prompt;
        result += ": <input type=\"checkbox\" id=\"cb_" + name + "\" name=\"cb_" + name + "\" value=\"true\" ";
        if (isChecked) {
            result += "checked ";
        }
        result += ">";
        if (addBreak) {
            result += "<br/>\n";
        }
        return result;
    }

    /**
     * Builds one line such as autosync_folderId=42&amp;autosync_basic=true&amp;autosync_data=false
     * followed by a break tag.
     */
    private String htmlForAutoSyncLoggingEntry(String key, boolean basic, boolean data) throws IOException {
        return "autosync_folderId=" + key + "&amp;" +
                "autosync_basic" +"=" + basic + "&amp;" +
                "autosync_data" + "=" + data + "<br/>\n";
    }

    /**
     * Joins the entries into a bracketed list with each entry in single quotes, e.g. [a, b]
     * becomes ['a','b'] and an empty list becomes [].
     */
    private String stringListToJSONArray(List<String> list) {
        String result = "[";
        boolean first = true;
        for (String s : list) {
            result += (first? "" : ",");
            first = false;
            result += "'" + s + "'";
        }
        result += "]";
        return result;
    }

    /**
     * Uses the template options for "new", otherwise the stored options for the folder, or both
     * flags false when none are stored. Field names get the folder id as a suffix so each folder's
     * fields stay distinct; id "42" yields autosync_basic42, autosync_data42 and a hidden
     * autosync_folderId42 holding "42". setAutoSyncLoggingOptions reverses this by stripping the
     * autosync_folderId prefix. Both checkbox names are appended to the caller's list.
     */
    private String getFolderSettingsContent(String label, String folderId, List<String> checkboxParamTokens ) {
        AutoSyncLogOptions options;
        if (kFolder_id_new.equals(folderId)) {
            options = log_autosync_new_folder_options;
        } else {
            options = getWatchFolderLogOptions(folderId);
        }
        if (options == null) {
            options = new AutoSyncLogOptions();
        }
        String result = "<p>" + label + "</p>\n";

        String paramName = "autosync_basic" + folderId;

        checkboxParamTokens.add(paramName);
        result += htmlForCheckboxParam("basic logging", paramName, options.log_autosync_basic, false);

        paramName = "autosync_data" + folderId;

        checkboxParamTokens.add(paramName);
        result += htmlForCheckboxParam("log data", paramName, options.log_autosync_data, false);

        paramName = "autosync_folderId" + folderId;
        result += "<input type=\"hidden\" value=\"" + folderId + "\" name=\"" + paramName + "\" id=\"" + paramName + "\">\n";

        result += "<br/><br/>\n";
        return result;
    }

    private int getRandomRgbComponent() {
        // Math.random lies in [0,1), so the cast yields 0 to 127, at most half intensity; 0.999
        // gives 127.
        return (int)(128.0 * Math.random()); // truncates
    }

    /**
     * Produces a string such as rgb(12,97,64) for the update notice.
     */
    private String getRandomColor() {
        return "rgb(" + getRandomRgbComponent() + "," + getRandomRgbComponent() + "," + getRandomRgbComponent() + ")";

    }

    /**
     * Fills four template tokens and writes utilitylogsettings.html. forUpdate only controls
     * whether the "Log settings updated." notice appears.
     */
    private void writeOutLogSettingsStatus(HttpServletResponse response, boolean forUpdate) throws ServletException, IOException {
        Map<String,String> replacementText = new HashMap<>();
        List<String> checkboxParamTokens = new ArrayList<String>();
        // Starts with the fixed checkbox names; getFolderSettingsContent appends the per-folder
        // ones. mp_logPeriod is a text field, so it is not in this list.
        checkboxParamTokens.addAll(Arrays.asList("mp_elapsedTime",
                "mp_highLevelStatus",
                "mp_callstacks",
                "mp_applicationInfo",
                "mp_currentElapsedTime",
                "persist_log_settings",
                "sql_commands",
                "netpublish"));

        // An empty replacement removes the notice when the request only views the page.
        replacementText.put("LOG_SETTINGS_UPDATED", (forUpdate? "<p><font color=\"" + getRandomColor() + "\">Log settings updated.</font></p>\n" : ""));
        String generalSettings = htmlForCheckboxParam("persist log settings", "persist_log_settings", log_persist_settings, true);
        generalSettings += htmlForCheckboxParam("log sql commands", "sql_commands", log_sqlCommands, true);
        generalSettings += htmlForCheckboxParam("log netpublish", "netpublish", log_netpublish, true);

        String mediaProcessingSettings = "milliseconds for periodic logging: <input type=\"text\" name=\"mp_logPeriod\" value=\"" + log_mediaProcessing_periodic + "\"><br/>" +
                htmlForCheckboxParam("log elapsed time", "mp_elapsedTime", log_mediaProcessing_elapsedTime, true) +
                htmlForCheckboxParam("log high level status", "mp_highLevelStatus", log_mediaProcessing_highLevelStatus, true) +
                htmlForCheckboxParam("log callstacks", "mp_callstacks", log_mediaProcessing_callstacks, true) +
                htmlForCheckboxParam("log application info", "mp_applicationInfo", log_mediaProcessing_applicationInfo, true) +
                htmlForCheckboxParam("log current elapsed time", "mp_currentElapsedTime", log_mediaProcessing_currentElapsedTime, true);
        mediaProcessingSettings += "<br/>\n";
        // The "new" template section comes first, then one section per watch folder across all
        // catalogs, in HashMap iteration order.
        String autoSyncSettings = getFolderSettingsContent("Logging settings for new autosync folders:", kFolder_id_new, checkboxParamTokens);

        Map<Catalog,List<WatchFolder>> folderMap = null;
        try {
            // Any DB failure surfaces as ServletException before the response writer is opened, so
            // no partial page is written.
            folderMap = getWatchFolders();
        } catch(Exception e) {
            throw new ServletException(e);
        }
        for (Map.Entry<Catalog,List<WatchFolder>> entry : folderMap.entrySet()) {
            List<WatchFolder> folders = entry.getValue();
            for (WatchFolder folder : folders) {
                String folderId = folder.getWatchFolderId();
                AutoSyncLogOptions currentOptions = getWatchFolderLogOptions(folderId);
                if (currentOptions == null) {
                    currentOptions = new AutoSyncLogOptions();
                }
                autoSyncSettings += getFolderSettingsContent(folder.getPath(), folderId, checkboxParamTokens);
            }
        }

        replacementText.put("GENERAL_SETTINGS", generalSettings);
        replacementText.put("MEDIA_PROCESSING_SETTINGS", mediaProcessingSettings);
        replacementText.put("CHECKBOX_PARAM_TOKENS", stringListToJSONArray(checkboxParamTokens));
        replacementText.put("AUTOSYNC_SETTINGS", autoSyncSettings);

        try (Writer writer = response.getWriter()) {
            HtmlContentUtils.writeOutResourceAndReplaceTokens(writer, UtilityServlet.class, "utilitylogsettings.html", replacementText);
        }
        response.flushBuffer();
    }

    /**
     * If the request contains parameter 'username', the other authentication parameters are used to log the session in.
     * If 'username' is not present, then a valid, not expired session cookie must be present.
     * If neither of these conditions is satisfied, then the login page is written out in the response.
     *
     * @return
     *  true if there is a valid session, false if not which results in the login page having been written out in the response.
     */
    private boolean handleLoginAndValidateSession(HttpServletRequest request, HttpServletResponse response, String uri) throws ServletException, IOException {
        boolean result = false;
        String username = request.getParameter("username");
        if (username != null) { // assume that we're logging in
            String passwordHash = request.getParameter("password");
            String sessionId = null;
            try {
                // The password parameter goes to Login as-is. A request carrying username always
                // takes this path, even when a valid cookie is also present.
                sessionId = new Login(username, passwordHash, false).invoke();
                // The cookie is only set on the response; later requests present it to
                // checkUtilitySession.
                response.addCookie(new Cookie(kSessionCookieName, sessionId));
                result = true;
            } catch (Exception e) {
                // login failed
                writeOutLoginPage(response, uri);
            }
        } else if (!checkUtilitySession(request)) { // valid session already established?
            writeOutLoginPage(response, uri);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Together with the prefixes below, these names mark a request as a settings submission rather
     * than a page view. Only the six media-processing names are listed here.
     */
    private static Set<String> fixedParamNames = new HashSet<>();
    private static String[] paramNamesWithSuffix = null;
    static {
        fixedParamNames.addAll(Arrays.asList( "mp_logPeriod",
                "mp_elapsedTime",
                "mp_highLevelStatus",
                "mp_callstacks",
                "mp_applicationInfo",
                "mp_currentElapsedTime"));
        // Matched with startsWith because each form field carries a folder id suffix.
        paramNamesWithSuffix = new String[] { "autosync_basic",
                "autosync_data",
                "autosync_folderId"};
    }

    /**
     * Returns true at the first parameter that is a fixed name or starts with an autosync prefix;
     * the inner break only leaves the for loop, so result is checked again to leave the while.
     * Example: autosync_basic42 gives true, while username and password alone give false.
     */
    private static boolean isUpdatingSettings(HttpServletRequest request) {
        boolean result = false;
        Enumeration<String> params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String param = params.nextElement();
            if (fixedParamNames.contains(param)) {
                result = true;
                break;
            }
            for (String autosyncParam : paramNamesWithSuffix) {
                if (param.startsWith(autosyncParam)) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }
        return result;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = request.getRequestURI();
        if (!uri.startsWith(kServletUriRoot)) {
            throw new ServletException("bad uri: " + uri);
        }
        // Everything after "/utility/"; a bare "/utility/" leaves "" and falls through to the
        // unrecognized-request error.
        String uriQualifier = uri.substring(kServletUriRoot.length());
        if ("logging".equals(uriQualifier)) {
            if (handleLoginAndValidateSession(request, response, uri)) {
                // The flags are applied first so that persistLogSettings saves the new values and
                // the page rendered afterwards shows them.
                setLoggingOptions(request);
                persistLogSettings(request);
                writeOutLogSettingsStatus(response, isUpdatingSettings(request));
            }
        } else if (uriQualifier != null && uriQualifier.startsWith(kThreadsUriSegment)) {
            String threadsDataType = uriQualifier.substring(kThreadsUriSegment.length());
            if (threadsDataType.equals("db-handles")) {
                writeOpenDbHandles(response);
            } else if (threadsDataType.equals("callstacks")) {
                writeCallstacks(request, response);
            } else {
                throw new ServletException("unrecognized request: " + uriQualifier);
            }
        } else if (uriQualifier != null && uriQualifier.equals(kWatchFoldersUriSegment)) {
            if (handleLoginAndValidateSession(request, response, uri)) {
                writeWatchFolders(request, response);
            }
        } else if (kTruncateDocTextSegment.equals(uriQualifier)) {
            if (handleLoginAndValidateSession(request, response, uri)) {
                try {
                    // The length of the returned id array is reported as the item count, and null
                    // counts as zero.
                    String[] ids = ElasticSearch.truncateDocumentText(2000000);
                    int nitems = 0;
                    if (ids != null) {
                        nitems = ids.length;
                    }
                    response.setContentType("text/plain");
                    Writer writer = response.getWriter();
                    writer.write("Truncated document text for " + nitems + " items");
                    writer.flush();
                } catch(Exception e) {
                    throw new ServletException(e);
                }
            }
        } else {
            throw new ServletException("unrecognized request: " + uriQualifier);
        }
    }

    /**
     * Adds options only when the id has none, so settings loaded by initialize or set earlier
     * survive. The template is cloned so later template edits don't reach this folder.
     */
    public static synchronized void newWatchFolder(String id) {
        if (loggedWatchFolders.get(id) == null) {
            setWatchFolderLogging(id, log_autosync_new_folder_options.clone());
        }
    }

    /**
     * Each flag changes only when its parameter is present, and any value other than exactly
     * "true" sets it false (case-sensitive, so "TRUE" gives false).
     */
    private void setLoggingOptions(HttpServletRequest request) throws ServletException {
        setAutoSyncLoggingOptions(request);
        setMediaProcessingLoggingOptions(request);
        String logSqlCommands = request.getParameter("sql_commands");
        if (logSqlCommands != null) {
            log_sqlCommands = Boolean.TRUE.toString().equals(logSqlCommands);
        }
        String logNetpublish = request.getParameter("netpublish");
        if (logNetpublish != null) {
            log_netpublish = Boolean.TRUE.toString().equals(logNetpublish);
        }
    }

    private void setAutoSyncLoggingOptions(HttpServletRequest request) throws ServletException {
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            // Each folder section contributes one autosync_folderId field, so this runs once per
            // section in the submitted form.
            if (paramName.startsWith("autosync_folderId")) {
                String suffix = paramName.substring("autosync_folderId".length());
                // unique folder id for which options will be set, 'new' for folders that don't yet exist
                String autosync_folderId = request.getParameter(paramName);
                String autosync_basic = request.getParameter("autosync_basic" + suffix);
                String autosync_data = request.getParameter("autosync_data" + suffix);
                if (autosync_folderId != null) {
                    AutoSyncLogOptions options = null;
                    if (kFolder_id_new.equals(autosync_folderId)) {
                        // Editing the template in place affects only folders created afterwards,
                        // since newWatchFolder clones it.
                        options = log_autosync_new_folder_options;
                    } else {
                        options = getWatchFolderLogOptions(autosync_folderId);
                        if (options == null) {
                            options = new AutoSyncLogOptions();
                            // Registered before the flags are set, so an unknown id gets an entry
                            // with both flags false even when neither flag parameter arrives. The
                            // flag writes below happen outside the class lock.
                            setWatchFolderLogging(autosync_folderId, options);
                        }
                    }
                    if (autosync_basic != null) {
                        options.log_autosync_basic = Boolean.TRUE.toString().equals(autosync_basic);
                    }
                    if (autosync_data != null) {
                        options.log_autosync_data = Boolean.TRUE.toString().equals(autosync_data);
                    }
                }
            }
        }
    }

    private void setMediaProcessingLoggingOptions(HttpServletRequest request) throws ServletException {
        String mp_elapsedTime = request.getParameter("mp_elapsedTime");
        if (mp_elapsedTime != null) {
            log_mediaProcessing_elapsedTime = Boolean.TRUE.toString().equals(mp_elapsedTime);
        }
        String mp_periodic = request.getParameter("mp_logPeriod");
        if (mp_periodic != null) {
            try {
                // Integer.valueOf throws on non-numeric or out-of-range text such as "abc" or
                // "3000000000", which is reported as ServletException. The autosync options and
                // mp_elapsedTime, set earlier in this request, stay changed.
                log_mediaProcessing_periodic = Integer.valueOf(mp_periodic);
            } catch (Exception e) {
                throw new ServletException("bad mp_periodic value: " + mp_periodic);
            }
        }
        String mp_highLevelStatus = request.getParameter("mp_highLevelStatus");
        if (mp_highLevelStatus != null) {
            log_mediaProcessing_highLevelStatus = Boolean.TRUE.toString().equals(mp_highLevelStatus);
        }
        String mp_callstacks = request.getParameter("mp_callstacks");
        if (mp_callstacks != null) {
            log_mediaProcessing_callstacks = Boolean.TRUE.toString().equals(mp_callstacks);
        }
        String mp_applicationInfo = request.getParameter("mp_applicationInfo");
        if (mp_applicationInfo != null) {
            log_mediaProcessing_applicationInfo = Boolean.TRUE.toString().equals(mp_applicationInfo);
        }
        String mp_currentElapsedTime = request.getParameter("mp_currentElapsedTime");
        if (mp_currentElapsedTime != null) {
            log_mediaProcessing_currentElapsedTime = Boolean.TRUE.toString().equals(mp_currentElapsedTime);
        }
    }

    /**
     * Resolves advanced-log-settings.txt in the Manifest data directory; the file holds JSON
     * despite its extension.
     */
    public static File getLogSettingsFile() {
        final String kAdvancedLogSettingsFilename = "advanced-log-settings.txt";
        return new File(Manifest.getDataDirectory().getAbsolutePath() + File.separator + kAdvancedLogSettingsFilename);
    }

    /**
     * Yields false when the key is missing.
     */
    private static boolean getBooleanValue(JSONObject obj, String key) {
        return obj.optBoolean(key, false);
    }

    /**
     * On read or parse failure the error is logged and the current values are kept. On success
     * every key absent from the file resets its flag to false, or 0 for mp_logPeriod, rather than
     * keeping the current value. Autosync entries that are not objects or lack an id are skipped;
     * "new" updates the template in place, and any other id replaces that folder's map entry.
     */
    public static synchronized void initialize() {
        File settingsFile = getLogSettingsFile();
        if (settingsFile.exists()) {
            JSONObject doc = null;
            try (InputStream in = new FileInputStream(settingsFile)) {
                // Reads in 32 KB chunks until read returns -1, accumulating the whole file before
                // parsing.
                byte[] buf = new byte[32 * 1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (true) {
                    int nbytes = in.read(buf);
                    if (nbytes <= 0) {
                        break;
                    }
                    baos.write(buf, 0, nbytes);
                }
                // Decoded as UTF-8, the same encoding saveOrRemoveLogSettingsFile writes.
                doc = new JSONObject(baos.toString("UTF-8"));
            } catch(Exception e) {
                log.error("unable to read advanced log settings file", e);
            }
            if (doc != null) {
                log_persist_settings = doc.optBoolean("persist_log_settings", false);
                log_sqlCommands = doc.optBoolean("sql_commands", false);
                log_netpublish = doc.optBoolean("netpublish", false);
                log_mediaProcessing_elapsedTime = doc.optBoolean("mp_elapsedTime", false);
                log_mediaProcessing_periodic = doc.optInt("mp_logPeriod", 0);
                log_mediaProcessing_highLevelStatus = doc.optBoolean("mp_highLevelStatus", false);
                log_mediaProcessing_callstacks = doc.optBoolean("mp_callstacks", false);
                log_mediaProcessing_applicationInfo = doc.optBoolean("mp_applicationInfo", false);
                log_mediaProcessing_currentElapsedTime = doc.optBoolean("mp_currentElapsedTime", false);
                JSONArray autosync = doc.optJSONArray(kJson_token_autosync);
                if (autosync != null) {
                    for (int i = 0; i < autosync.length(); i++) {
                        JSONObject obj = autosync.optJSONObject(i);
                        if (obj != null) {
                            String id = obj.optString(kJson_token_id, null);
                            if (id != null) {
                                if (kFolder_id_new.equals(id)) {
                                    log_autosync_new_folder_options.log_autosync_basic = obj.optBoolean("autosync_basic", false);
                                    log_autosync_new_folder_options.log_autosync_data = obj.optBoolean("autosync_data", false);
                                } else {
                                    AutoSyncLogOptions options = new AutoSyncLogOptions();
                                    options.log_autosync_basic = obj.optBoolean("autosync_basic", false);
                                    options.log_autosync_data = obj.optBoolean("autosync_data", false);
                                    loggedWatchFolders.put(id, options);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static JSONObject folderSettingsToJson(String id, AutoSyncLogOptions options) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(kJson_token_id, id);
        result.put("autosync_basic", options.log_autosync_basic);
        result.put("autosync_data", options.log_autosync_data);
        return result;
    }

    /**
     * When saving, writes every flag plus an autosync array with one entry per map entry and a
     * final "new" entry, overwriting the file with indented JSON. When not saving, deletes the
     * file and ignores the result, so an absent file is fine.
     */
    private static synchronized void saveOrRemoveLogSettingsFile(boolean save) throws IOException, JSONException {
        File settingsFile = getLogSettingsFile();
        if (save) {
            JSONObject doc = new JSONObject();
            doc.put("persist_log_settings", log_persist_settings);
            doc.put("sql_commands", log_sqlCommands);
            doc.put("netpublish", log_netpublish);
            doc.put("mp_elapsedTime", log_mediaProcessing_elapsedTime);
            doc.put("mp_logPeriod", log_mediaProcessing_periodic);
            doc.put("mp_highLevelStatus", log_mediaProcessing_highLevelStatus);
            doc.put("mp_callstacks", log_mediaProcessing_callstacks);
            doc.put("mp_applicationInfo", log_mediaProcessing_applicationInfo);
            doc.put("mp_currentElapsedTime", log_mediaProcessing_currentElapsedTime);

            JSONArray autosync = new JSONArray();
            doc.put(kJson_token_autosync, autosync);

            for (Map.Entry<String,AutoSyncLogOptions> entry : loggedWatchFolders.entrySet()) {
                autosync.put(folderSettingsToJson(entry.getKey(), entry.getValue()));
            }
            autosync.put(folderSettingsToJson(kFolder_id_new, log_autosync_new_folder_options));

            try (OutputStream out = new FileOutputStream(settingsFile)) {
                out.write(doc.toString(2).getBytes("UTF-8"));
            }
        } else {
            settingsFile.delete();
        }
    }

    /**
     * Acts only when persist_log_settings is submitted: "true" saves the current settings, and any
     * other value deletes the file. JSONException is wrapped, while IOException propagates as is.
     */
    private void persistLogSettings(HttpServletRequest request) throws ServletException, IOException {
        String sPersist = request.getParameter("persist_log_settings");
        if (sPersist != null) {
            log_persist_settings = Boolean.TRUE.toString().equals(sPersist);
            try {
                saveOrRemoveLogSettingsFile(log_persist_settings);
            } catch(JSONException e) {
                throw new ServletException(e);
            }
        }
    }

    private void writeOpenDbHandles(HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        // Reports the count from DB.getNumberOfOpenHandles as a single plain-text line.
        response.getWriter().write("number of open handles is " + DB.getNumberOfOpenHandles());
        response.getWriter().flush();
    }

    /**
     * Keeps a thread when its lowercased name contains the lowercased match or its numeric id
     * contains it; an absent match becomes "", which every string contains, so all threads are
     * listed. Example: match "12" keeps thread 112 and a thread named "Pool-12".
     */
    private void writeCallstacks(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        String matchParam = request.getParameter("match");
        if (matchParam == null) {
            matchParam = "";
        }
        matchParam = matchParam.toLowerCase();
        Map<Thread,StackTraceElement[]> callstacks = Thread.getAllStackTraces();
        Writer writer = response.getWriter();
        for (Map.Entry<Thread,StackTraceElement[]> entry : callstacks.entrySet()) {
            Thread thread = entry.getKey();

            String threadName = thread.getName();
            if (threadName == null) {
                threadName = "";
            }
            if ((threadName).toLowerCase().contains(matchParam) ||
                    String.valueOf(thread.getId()).contains(matchParam)) {
                writer.write("Thread " + thread.getId() + " [" + threadName + "]\r\n");
                for (StackTraceElement el : entry.getValue()) {
                    writer.write("    " + el.toString() + "\r\n");
                }
            }
        }
        writer.flush();
    }

    /**
     * Lists catalogs through a new DB and skips catalogs with no folder manager, so the map holds
     * only catalogs that WatchFolderManager knows. DB.clearHandle runs in finally whether or not
     * listing fails, and failures come out as ServletException.
     */
    private Map<Catalog,List<WatchFolder>> getWatchFolders() throws Exception {
        Map<Catalog,List<WatchFolder>> result = new HashMap<>();
        DB db = new DB();
        try {
            List<Catalog> catalogs = db.listCatalogs();
            for (Catalog cat : catalogs) {

                WatchFolderManager.CatalogFolderManager catManager = WatchFolderManager.instance().folderManagerForCatalog(cat.getCatalogId());
                if (catManager == null) {
                    continue;
                }
                List<WatchFolder> watchFolders = catManager.getFolders();
                result.put(cat, watchFolders);
            }
        } catch(Exception e) {
            throw new ServletException(e);
        } finally {
            DB.clearHandle();
        }
        return result;
    }

    /**
     * Writes one plain-text block per folder, "catalog <name>/<id>, <folder>", with a blank line
     * after each block. getWatchFolders has already cleared the DB handle, and it is cleared again
     * in finally.
     */
    private void writeWatchFolders(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Writer writer = null;
        writer = response.getWriter();
        try {
            Map<Catalog,List<WatchFolder>> folderMap = getWatchFolders();
            for (Map.Entry<Catalog,List<WatchFolder>> entry : folderMap.entrySet()) {
                Catalog cat = entry.getKey();
                List<WatchFolder> watchFolders = entry.getValue();
                for (WatchFolder wf : watchFolders) {
                    writer.write("catalog " + cat.getName() + "/"
                            + cat.getCatalogId());
                    writer.write(", " + wf.toString());
                    writer.write("\r\n\r\n");
                }
            }
        } catch(Exception e) {
            throw new ServletException(e);
        } finally {
            DB.clearHandle();
        }
    }

    /**
     * Reads under the class lock; null means the folder has no stored options.
     */
    private static synchronized AutoSyncLogOptions getWatchFolderLogOptions(String watchFolderId) {
        return loggedWatchFolders.get(watchFolderId);
    }

    /**
     * False when the folder has no stored options.
     */
    public static boolean isWatchFolderBasicLoggingEnabled(String watchFolderId) {
        AutoSyncLogOptions options = getWatchFolderLogOptions(watchFolderId);
        return ((options != null) && options.log_autosync_basic);
    }

    /**
     * Same rule as the basic-logging check, applied to the data flag.
     */
    public static boolean isWatchFolderDataLoggingEnabled(String watchFolderId) {
        AutoSyncLogOptions options = loggedWatchFolders.get(watchFolderId);
        return ((options != null) && options.log_autosync_data);
    }

    /**
     * Replaces any existing entry for the id with the given instance, which stays shared with the
     * caller.
     */
    private static synchronized void setWatchFolderLogging(String watchFolderId, AutoSyncLogOptions options) {
        loggedWatchFolders.put(watchFolderId, options);
    }
}
