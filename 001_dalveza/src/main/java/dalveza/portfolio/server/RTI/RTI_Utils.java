package dalveza.portfolio.server.RTI;

import dalveza.esp.license.License;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.implementation.report.ReportType;
import dalveza.portfolio.server.netpublish.SiteManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends RTI specific data to RTI exporter
 */
public class RTI_Utils {

    private static final Logger log = LoggerFactory.getLogger(RTI_Utils.class);

    private static final Map<String, String> localeToEvent;


    static {
        localeToEvent = new HashMap<String, String>();
        localeToEvent.put("de", "German");
        localeToEvent.put("en", "English");
        localeToEvent.put("en-GB", "British English");
        localeToEvent.put("es", "Spanish");
        localeToEvent.put("fr", "French");
        localeToEvent.put("it", "Italian");
        localeToEvent.put("ja", "Japanese");
    }


    public RTI_Utils() {
    }

    /**
     * Sends RTI analytics event for new license key
     *
     * @param license
     */
    public void setLicenseKey(License license) {
        SetLicense rtiLicense = new SetLicense(license);
        RTI_Events.sendRTILicenseEvent(rtiLicense.toJSON(), "setlicensekey");
    }

    /**
     * Sends RTI analytics event for license check
     *
     * @param license
     */
    public void checkLicenseKey(License license) {
        new CheckLicense(license);
    }

    /**
     * Sends RTI analytics event for license key delete
     *
     * @param license
     */
    public void deleteLicenseKey(License license) {
        new DeleteLicense(license);
    }

    /**
     * Logs a report track event.
     *
     * @param reportType  A valid ReportType to log as an analytics event
     * @param isDownload  If true, the report was downloaded, otherwise it was viewed
     */
    public static void sendEventForReport(ReportType reportType, boolean isDownload) {
        RTI_Events.sendRTITrackEvent("Portfolio Report", reportType.name());
        String downloadOrView = isDownload ? "Downloaded" : "Viewed";
        RTI_Events.sendRTITrackEvent("Portfolio Report Format", downloadOrView);
    }

    /**
     * Sends an analytics event for a mobile login
     */
    public static void sendEventForMobileAppLogin() {
        RTI_Events.sendRTITrackEvent("Portfolio Flow", "Login");
    }


    /**
     * Sends an analytics event for a mobile upload
     */
    public static void sendEventForMobileUpload() {
        RTI_Events.sendRTITrackEvent("Portfolio Flow", "Upload");
    }

    /**
     * Sends events based on the user agent and the locale.
     *
     * @param userAgent The user-agent that initiated this login
     * @param locale The locale for this login
     */
    public static void sendEventsForLogin(String userAgent, String locale) {
        sendEventsForUserAgent(userAgent);
        sendEventsForLocale(locale);
    }
    

    private static void sendEventsForLocale(String locale) {
        if (locale == null) {
            return;
        }

        String event = localeToEvent.get(locale);
        if (event == null) {
            RTI_Events.sendRTITextTrackEvent("Language", "Unknown", locale);
        } else {
            RTI_Events.sendRTITrackEvent("Language", event);
        }
    }

    /**
     * Send tracking events for a login based on the user agent
     *
     * @param userAgent The user agent used during login
     */
    private static void sendEventsForUserAgent(String userAgent) {
        log.debug("Sending events for user agent: " + userAgent);
        String event = eventForUserAgent(userAgent);
        // capture the user-agent as text flavor for various browsers
        if ("Chrome Other".equals(event) || "Firefox Other".equals(event)) {
            RTI_Events.sendRTITextTrackEvent("Browser Type", event, userAgent);
        }
        
        // intentionally dropping the userAgent information here, we don't need it in an event, it won't get aggregated
        // at all because it will be unique for just about every login event.
        RTI_Events.sendRTITrackEvent("Browser Type", event);
    }

    /*
     * examples of user-agents:
     * ios7 iphone
     * "Mozilla/5.0 (iPhone; CPU iPhone OS 7_1_2 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko)
    Version/7.0 Mobile/11D257 Safari/9537.53"
    
    chrome/windows
    "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko)
    Chrome/41.0.2272.118 Safari/537.36"
    
    Safari/Mac
    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/600.5.17 (KHTML, like Gecko)
    Version/7.1.5 Safari/537.85.14"
    
    IE/windows
    "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko"
    "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; Touch; rv:11.0) like Gecko"
    
    Firefox
    "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:38.0) Gecko/20100101 Firefox/38.0"
    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:38.0) Gecko/20100101 Firefox/38.0"
    
    edge
    "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko)
    Chrome/36.0.1985.177 Safari/537.36 Edge/14.14342"
     */
    protected static String eventForUserAgent(String userAgent) {
        String event = "Unknown";
        userAgent  = userAgent == null ? "" : userAgent.trim();
        if (userAgent.isEmpty()) {
            event = "No Information";
        } else if (userAgent.contains("Electron/")) { // test this FIRST, electron includes chrome and applewebkit
            if (userAgent.contains("Windows")) {
                event = "Electron Windows";
            } else {
                event = "Electron Macintosh";
            }
        } else if (userAgent.contains("Edge/")) { // test this before Chrome!
            // ignoring the OS for now
            event = "Edge";
        } else if (userAgent.contains("Chrome/")) { // test this BEFORE safari!
            event = "Chrome Other";
            if (userAgent.contains("Windows")) {
                event = "Chrome Windows";
            } else if (userAgent.contains("Macintosh")) {
                event = "Chrome Macintosh";
            }
        } else if (userAgent.contains("Firefox/")) {
            event = "Firefox Other";
            if (userAgent.contains("Windows")) {
                event = "Firefox Windows";
            } else if (userAgent.contains("Macintosh")) {
                event = "Firefox Macintosh";
            }
        } else if (userAgent.contains("Safari/") && userAgent.contains("Version/")) {
            // ignoring the OS for now
            event = "Safari";
        } else if (userAgent.contains("Trident/") /* IE 11 was the first to NOT include MSIE in the useragent */) {
            // ignoring the OS for now
            event = "Internet Explorer";
        }

        return event;
    }
    
    /**
     * Sends tracking events for each section present in a usage snapshot.
     *
     * @param snapshot The usage snapshot
     */
    public static void sendEventsForUsageSnapshot(JSONObject snapshot) {
        
        JSONArray catalogs = snapshot.optJSONArray("CATALOGS");
        if (catalogs != null) {
            sendEventsForCatalogSnapshot(catalogs);
        }
        
        JSONArray topExtensions = snapshot.optJSONArray("TOP_EXTENSIONS");
        if (topExtensions != null) {
            sendEventsForTopExtensionsSnapshot(topExtensions);
        }
        
        JSONObject serverProperties = snapshot.optJSONObject("SERVER_PROPERTIES");
        if (serverProperties != null) {
            sendEventsForServerPropertiesSnapshot(serverProperties);
        }

        JSONArray directoryServiceDescriptions = snapshot.optJSONArray("LDAP_CONFIG");
        if (directoryServiceDescriptions != null) {
            sendEventsForDirectoryServiceDescription(directoryServiceDescriptions);
        }

        JSONObject emailConfig = snapshot.optJSONObject("EMAIL_CONFIG");
        if (emailConfig != null) {
            sendEventsForEmailConfig(emailConfig);
        }

        JSONObject backupsConfig = snapshot.optJSONObject("BACKUP_CONFIG");
        if (backupsConfig != null) {
            sendEventsForBackupConfig(backupsConfig);
        }

        JSONObject portsConfig = snapshot.optJSONObject("PORTS_CONFIG");
        if (portsConfig != null) {
            sendEventsForPorts(portsConfig);
        }
        
        sendEventsForServerScriptInfo(snapshot.optJSONArray("SERVER_SCRIPT_INFO"));

        sendEventsForUserInfo(snapshot.optJSONObject("USER_INFO"));
    }

    private static void sendEventsForUserInfo(JSONObject info) {
        if (info == null) {
            return;
        }
        int nTokenUsers = info.optInt("apiTokenUsers", 0);
        for (int i = 0; i < nTokenUsers; i++) {
            RTI_Events.sendRTITrackEvent("Users Snapshot", "API Token User");
        }
    }

    private static void sendEventsForServerScriptInfo(JSONArray info) {
        if (info == null) {
            return;
        }
        try {
            for (int i = 0; i < info.length(); i++) {
                JSONObject o = info.getJSONObject(i);
                // will send an event for each entry point type present
                JSONArray entryPoints = o.optJSONArray("entryPoints");
                if (entryPoints != null) {
                    for (int epidx = 0; epidx < entryPoints.length(); epidx++) {
                        String ep = entryPoints.getString(epidx);
                        // send an event for this entry point type
                        RTI_Events.sendRTITrackEvent("Server Script Snapshot", "Entry Point " + ep);
                    }
                }
                // send an event if this script has processNoAssets
                boolean processNoAssets = o.getBoolean("processNoAssets");
                if (processNoAssets) {
                    RTI_Events.sendRTITrackEvent("Server Script Snapshot", "processNoAssets");
                }
            }
        } catch (Exception e) {
            log.error("error processing events for server script info", e);
        }
    }


    private static void sendEventsForCatalogSnapshot(JSONArray catalogs) {
        for (int ix = 0; ix < catalogs.length(); ix++) {
            JSONObject catalog = catalogs.optJSONObject(ix);
            if (catalog != null) {
                String storageType = catalog.optString("catalogStorageType");
                RTI_Events.sendRTITrackEvent("Catalogs Snapshot", storageType);

                JSONObject catOptions = catalog.optJSONObject("catalogOptions");
                if (catOptions != null) {
                    boolean isManagedUploadEnabled = catOptions.optBoolean("useConstrainedIngest", false);
                    if (isManagedUploadEnabled) {
                        RTI_Events.sendRTITrackEvent("Managed Upload Snapshot", "Enabled");
                    }
                }
                JSONArray galleries = catalog.optJSONArray("galleries");
                if (galleries != null) {
                    for (int jx = 0; jx < galleries.length(); jx++) {
                        JSONObject gallery = galleries.optJSONObject(jx);
                        if (gallery != null) {
                            // will send two events, one for the type of gallery and another for the access level set.
                            String type = gallery.optString("galleryType");
                            if (type != null) {
                                RTI_Events.sendRTITrackEvent("Galleries Snapshot", type);
                            }
                            String access = gallery.optString("galleryAccessType");
                            if (access != null) {
                                RTI_Events.sendRTITrackEvent("Galleries Snapshot", access);
                            }
                        }
                    }
                }
                // will send one event per user for each of the roles in the catalog, custom roles are reported as "Custom"
                JSONObject userInfo = catalog.optJSONObject("catalogUserInfo");
                if (userInfo != null) {
                    JSONArray roleCounts = userInfo.optJSONArray("usersByRole");
                    if (roleCounts != null) {
                        for (int rcsIndex = 0; rcsIndex < roleCounts.length(); rcsIndex++) {
                            JSONObject roleCount = roleCounts.optJSONObject(rcsIndex);
                            JSONArray names = roleCount.names();
                            if (names != null) {
                                for (int nameIndex = 0; nameIndex < names.length(); nameIndex++) {
                                    String name = names.optString(nameIndex);
                                    int count = roleCount.optInt(name);
                                    if (count > 0) {
                                        if (Role.isRoleCustom(name)) {
                                            name = "Custom";
                                        }
                                        for (int countIndex = 0; countIndex < count; countIndex++) {
                                            RTI_Events.sendRTITrackEvent("Users Snapshot", name);
                                        }
                                    }
                                }
                            }                            
                        }
                    }
                }
                
                // sends events for the smart keywords settings
                JSONObject skSettings = catalog.optJSONObject("smartKeywordSettings");
                if (skSettings != null) {
                    boolean isEnabled = skSettings.optBoolean("smartKeywordsEnabled");
                    boolean skAtCataloging = skSettings.optBoolean("smartKeywordsAtCatalogingEnabled");
                    JSONArray engines = skSettings.optJSONArray("smartKeywordEngines");
                    JSONArray languages = skSettings.optJSONArray("smartKeywordLanguages");
                    
                    RTI_Events.sendRTITrackEvent("Smart Keywords Snapshot", isEnabled ? "Enabled" : "Disabled");
                    if (isEnabled) {
                        RTI_Events.sendRTITrackEvent("Smart Keywords Snapshot", skAtCataloging ? "SK at Cataloging Enabled" : "SK at Cataloging Disabled");
                        sendEventsForSKArraySettings(engines);
                        sendEventsForSKArraySettings(languages);
                    }
                }
            }
        }
    }    


    private static void sendEventsForSKArraySettings(JSONArray array) {
        if (array != null) {
            for (int ix = 0; ix < array.length(); ix++) {
                String value = array.optString(ix);
                if (value != null) {
                    RTI_Events.sendRTITrackEvent("Smart Keywords Snapshot", value);                    
                }
            }
        }
    }
    
    private static void sendEventsForTopExtensionsSnapshot(JSONArray array) {
        if (array != null) {
            List<Map<String, String>> topExtensions = new ArrayList<Map<String, String>>();
            for (int ix = 0; ix < array.length(); ix++) {
                JSONObject extensionData = array.optJSONObject(ix);
                if (extensionData != null) {
                    String extension = extensionData.optString("extension", null);
                    long count = extensionData.optLong("count", -1);
                    if (extension != null && count >= 0) {
                        if (extension.isEmpty()) {
                            extension = "no_extension";
                        }
                        // need to escape newlines and/or semicolons from the RTI analytics events breaking down.
                        extension = RTI_Events.sanitizeCustomTextValue(extension);
                        Map<String, String> extensionMap = new HashMap<String, String>();
                        extensionMap.put(extension, String.valueOf(count));
                        topExtensions.add(extensionMap);
                    }
                }
            }
            RTI_Events.sendRTIListTrackEvent("Extensions Snapshot", "Common Extensions Snapshot", topExtensions);
        }
    }
    
    private static void sendEventsForServerPropertiesSnapshot(JSONObject serverProperties) {
        Long totalNumAssets = serverProperties.optLong("totalAssets");
        if(totalNumAssets != null && totalNumAssets > 0) {
            String bucket = getBucketForAssetCount(totalNumAssets);
            RTI_Events.sendRTITrackEvent("Asset Count Snapshot", bucket);
        }
        
        double systemMemoryInGB = serverProperties.optDouble("totalSystemMemory", 0);
        String memoryBucket = getBucketForSystemMemory(systemMemoryInGB);
        if ("1 - 7 GB".equals(memoryBucket)) {
            RTI_Events.sendRTITextTrackEvent("System Memory Snapshot", "1 - 7 GB", String.valueOf(systemMemoryInGB));
        } else {
            RTI_Events.sendRTITrackEvent("System Memory Snapshot", memoryBucket);
        }

        int availableProcessors = serverProperties.optInt("availableProcessors", 0);
        String processorCountBucket = getBucketForAvailableProcessors(availableProcessors);
        if ("1 - 3 processors".equals(processorCountBucket)) {
            RTI_Events.sendRTITextTrackEvent("Processors Snapshot", processorCountBucket, String.valueOf(availableProcessors));
        } else {
            RTI_Events.sendRTITrackEvent("Processors Snapshot", processorCountBucket);
        }     
        // send event for hosting platform if present
        String hostingPlatform = serverProperties.optString("hostingPlatform", null);
        if (hostingPlatform != null) {
            RTI_Events.sendRTITrackEvent("Hosting Platform Snapshot", hostingPlatform);
        }
    }

    private static void sendEventsForDirectoryServiceDescription(JSONArray directoryServiceDescriptions) {
        if (directoryServiceDescriptions.length() == 0) {
            RTI_Events.sendRTITrackEvent("Directory Services Snapshot", "Disabled");
        } else {
            // there is only one allowed for now, so we're going to treat it that way
            JSONObject desc = directoryServiceDescriptions.optJSONObject(0);
            if (desc != null) {
                RTI_Events.sendRTITrackEvent("Directory Services Snapshot", "Enabled");
                String type = desc.optString("type");
                if (type != null) {
                    RTI_Events.sendRTITrackEvent("Directory Services Snapshot", type);
                }
                boolean useLdaps = desc.optBoolean("useLdaps", false);
                RTI_Events.sendRTITrackEvent("Directory Services Snapshot", useLdaps ? "Uses SSL" : "Does not use SSL");
                
                // determine the number of mappings by iterating through the list/map and adding the meta data
                int numMappings = 0;
                
                JSONArray mappings = desc.optJSONArray("mappings");
                if (mappings == null) {
                    log.error("Unable to parse directory service mappings for RTI data");
                } else {
                    for (int ix = 0; ix < mappings.length(); ix++) {
                        JSONObject mapping = mappings.optJSONObject(ix);
                        if (mapping != null) {
                            JSONArray entries = mapping.optJSONArray("entries");
                            if (entries != null) {                    
                                numMappings += entries.length();
                            }
                        }
                    }
                }
                
                if (numMappings == 0) {
                    RTI_Events.sendRTITrackEvent("Directory Services Snapshot", "0 Mappings");
                } else if (numMappings <= 10) {
                    RTI_Events.sendRTITrackEvent("Directory Services Snapshot", "1 - 10 Mappings");
                } else if (numMappings <= 50) {
                    RTI_Events.sendRTITrackEvent("Directory Services Snapshot", "11 - 50 Mappings");
                } else if (numMappings <= 100) {
                    RTI_Events.sendRTITrackEvent("Directory Services Snapshot", "51 - 100 Mappings");
                } else {
                    RTI_Events.sendRTITrackEvent("Directory Services Snapshot", "100 plus Mappings");
                }
            }
        }
    }



    private static void sendEventsForEmailConfig(JSONObject config) {
        boolean enabled = false;
        if (config != null) {
            enabled = config.optBoolean("enabled", false);
        }
        RTI_Events.sendRTITrackEvent("Email Configuration Snapshot", enabled ? "Enabled" : "Disabled");
    }

    
    private static void sendEventsForBackupConfig(JSONObject config) {
        if(config != null) {
            boolean enabled = config.optBoolean("enabled");
            RTI_Events.sendRTITrackEvent("Backups Snapshot", enabled ? "Enabled" : "Disabled" );
            if(enabled) {
                boolean notificationsEnabled = config.optBoolean("backupNotificationsEnabled");
                RTI_Events.sendRTITrackEvent("Backup Notifications", notificationsEnabled ? "Enabled" : "Disabled");
        
                String retainCount = config.optString("retainCount", "no value");
                RTI_Events.sendRTITrackEvent("Backup Retain Count", retainCount);
            }
        }
    }    

    private static void sendEventsForPorts(JSONObject config) {
        if (config != null) {
            boolean custom = config.optBoolean("customized");
            RTI_Events.sendRTITrackEvent("Ports Configuration Snapshot", custom ? "Customized" : "Default");
        }
    }



    private static String getBucketForAssetCount(Long totalNumAssets) {
        if(totalNumAssets > 10000000) { // 10 million
            return "10 million plus";
        } else if(totalNumAssets > 5000000) { // 5 million
            return "5 million - 10 million";
        } else if(totalNumAssets > 2000000) { // 2 million
            return "2 million - 5 million";
        } else if(totalNumAssets > 1000000) { // 1 million
            return "1 million - 2 million";
        } else if(totalNumAssets > 500000) { // 500,000
            return "500k - 1 million";
        } else if(totalNumAssets > 250000) { // 250,000
            return "250k - 500k";
        } else if(totalNumAssets > 100000) { // 100,000
            return "100k - 250k";
        } else if(totalNumAssets > 50000) { // 50,000
            return "50k - 100k";
        }

        return "0 - 50k";
    }

    private static String getBucketForAvailableProcessors(int nProcessors) {
        
        if (nProcessors >= 24) {
            return "24 plus processors";            
        } else if (nProcessors >= 16) {
            return "16 - 23 processors";
        } else if (nProcessors >= 8) {
            return "8 - 15 processors";
        } else if (nProcessors >= 4) {
            return "4 - 7 processors";
        }
        return "1 - 3 processors";
    }

    private static String getBucketForSystemMemory(double memory) {
        if (memory >= 64) {
            return "64 GB plus";
        } else if (memory >= 32) {
            return "32 - 63 GB";
        } else if (memory >= 24) {
            return "24 - 31 GB";
        } else if (memory >= 16) {
            return "16 - 23 GB";
        } else if (memory >= 8) {
            return "8 - 15 GB";
        }
        return "1 - 7 GB";
    }

    
    /**
     * Sends tracking events for catalog creation events, for template name and selected collation for
     * the catalog.
     * @param catalog
     */
    public static void sendEventsForCatalogCreation(Catalog catalog) {
        if (catalog == null) {
            log.error("Can't send RTI data for null catalog");
            return;
        }
        sendTemplateForCatalogCreation(catalog);
        sendCollationForCatalogCreation(catalog);        
    }


    
    private static void sendTemplateForCatalogCreation(Catalog catalog) {
        String catalogType = catalog.getDetail(CatalogDetail.catalogType);
        if (catalogType != null) {
            String templateName = getTemplateNameForRTI(catalogType);
            if (templateName != null) {
                RTI_Events.sendRTITrackEvent("Catalog Created - Template", templateName);
            }
        }
    }
    
    
    private static void sendCollationForCatalogCreation(Catalog catalog) {
        String catalogCollation = catalog.getDetail(CatalogDetail.collation);
        if (catalogCollation != null) {
            RTI_Events.sendRTITrackEvent("Catalog Created - Collation", catalogCollation);
        }        
    }
    

    /**
     * Returns the specified name or a custom name if necessary.  If the name is not one of the known
     * template names, then "Custom" is returned, otherwise the raw name is returned (null stays null).
     *
     * @param reportedName The name of the template as reported by the client, possibly null
     *
     * @return The known template name, "Custom", or null
     */
    private static String getTemplateNameForRTI(String reportedName) {
        String result = reportedName;
        if (reportedName != null && !CatalogType.knownTemplateNames.contains(reportedName)) {
            result = "Custom";
        }
        return result;
    }

    /**
     * Sends tracking events for netpublish site settings.
     * 
     * @param site
     */
    // TODO Notes: 
    //   - what about access=password?
    public static void sendTrackEventForNetpublishSite(NetPublishSite site) {
        if (!site.getBooleanProperty("isPreview")) {
            Map<String,String> siteProps = site.getSiteProperties();
            
            // # Site
            RTI_Events.sendRTITrackEvent("NetPublish", "Publish Site");
            
            // -- # Access Type
            String accessType = siteProps.get("accessType");
            if (accessType == null) {
                accessType = SiteManager.AccessType.unprotected.toString();
            }
            RTI_Events.sendRTITrackEvent("NetPublish", "Access " + accessType);
            
            // -- # Expire Type
            String expiration = siteProps.get("siteExpirationDate");
            if (expiration != null && !expiration.isEmpty()) {
                String destroy = siteProps.get("destroyWhenExpired");
                RTI_Events.sendRTITrackEvent("NetPublish", "Expire " + (Boolean.TRUE.toString().equals(destroy) ? "destroy" : "offline"));
            }
            
            // -- # Advanced
            // ---- # Custom Theme
            if (Boolean.TRUE.toString().equals(siteProps.get("isCustomColorTheme"))) {
                RTI_Events.sendRTITrackEvent("NetPublish", "CustomColorTheme");
            }
            // ---- # Watermark
            String watermark = siteProps.get("watermark");
            if (watermark != null) {
                boolean isWatermark = false;
                try {
                    JSONObject jsonWatermark = new JSONObject(watermark);
                    isWatermark = !"noWatermark".equals(jsonWatermark.optString("scope"));
                } catch (Exception e) {
                }
                if (isWatermark) {
                    RTI_Events.sendRTITrackEvent("NetPublish", "Watermark");
                }
            }
            // ---- # Downloads Enabled
            String allowDownloads = siteProps.get("allowDownloads");
            if (Boolean.TRUE.toString().equals(allowDownloads)) { 
                String downloadType = siteProps.get("allowedDownloadType");
                RTI_Events.sendRTITrackEvent("NetPublish", "Download " + downloadType);
            }
            // ---- # Reporting
            boolean reportingEnabled = (Boolean.TRUE.toString().equals(siteProps.get("retainReportData")));
            RTI_Events.sendRTITrackEvent("NetPublish", "Reporting " + (reportingEnabled ? "on" : "off"));
        }
    }

    /**
     * Sends tracking events for job tasks and their settings.
     * 
     * @param job
     */
    public static void sendTrackEventForJob(Job job) {
        // TODO: any number of events for the job can be sent here.
        // we should decide which types of jobs should fire an event,
        // and what data we'll need to be able to aggregate to show
        // the events in a pie chart
        
        // "Make PDF Job"
        // - "Grid - x by y"
        // - "Header or Footer"
        // - "Page Size - 3"
        
        // "Convert Job"
        // - "Resize"
        // - "Crop"
        // - "Convert"
        // - "Download"
        // - "Image Size - medium"
        // - "Format - xxx"
        
        // "Download Job"
        // - "Download"
        boolean isConvert = false;
        for (Task task : job.getTasks()) {
            switch (task.getType()) {
                case contactSheet:
                    /* -- Make PDF -- */
                    RTI_Events.sendRTITrackEvent("Make PDF Job", "Make PDF");

                    /* Contact Sheet Task Settings */
                    String pageHeight = (String) task.getSettingsByName().get(TaskSetting.pageHeight);
                    String pageWidth = (String) task.getSettingsByName().get(TaskSetting.pageWidth);
                    String gridRows = (String) task.getSettingsByName().get(TaskSetting.gridRows);
                    String gridColumns = (String) task.getSettingsByName().get(TaskSetting.gridColumns);
                    String header = (String) task.getSettingsByName().get(TaskSetting.header);
                    String footer = (String) task.getSettingsByName().get(TaskSetting.footer);

                    try {
                        int rows = Integer.parseInt(gridRows);
                        int columns = Integer.parseInt(gridColumns);
                        // generate an event based from the settings
                        if (rows == 1 && columns == 1) {
                            RTI_Events.sendRTITrackEvent("Make PDF Job", "Grid - 1 x 1");
                        } else if (rows == 2 && columns == 1) {
                            RTI_Events.sendRTITrackEvent("Make PDF Job", "Grid - 2 x 1");
                        } else if (rows == 2 && columns == 2) {
                            RTI_Events.sendRTITrackEvent("Make PDF Job", "Grid - 2 x 2");
                        } else if (rows == 3 && columns == 3) {
                            RTI_Events.sendRTITrackEvent("Make PDF Job", "Grid - 3 x 3");
                        } else if (rows == 4 && columns == 4) {
                            RTI_Events.sendRTITrackEvent("Make PDF Job", "Grid - 4 x 4");
                        } else {
                            // let's see if this ever happens
                            log.info("RTI Event for Make PDF, got an unknown grid size. Grid Rows: " + rows + " Grid Columns: " + columns);
                        }
                    } catch (Exception e) {
                        // bad grid layout, not a number
                        log.error("RTI Event for Make PDF, got an invalid number for grid size. Grid Rows: " + gridRows + " Grid Columns: " + gridColumns);
                    }

                    // write an event for the page size -- hardcoded values
                    try {
                        float h = Float.parseFloat(pageHeight);
                        float w = Float.parseFloat(pageWidth);
                        final float PRECISION_LEVEL = 0.001f;
                        if (Math.abs(w - 8.5) < PRECISION_LEVEL && Math.abs(h - 11) < PRECISION_LEVEL) {
                            RTI_Events.sendRTITrackEvent("Make PDF Job", "Page Size - Letter");
                        } else if (Math.abs(w - 8.27) < PRECISION_LEVEL && Math.abs(h - 11.69) < PRECISION_LEVEL) {
                            RTI_Events.sendRTITrackEvent("Make PDF Job", "Page Size - A4");
                        } else if (Math.abs(w - 11) < PRECISION_LEVEL && Math.abs(h - 17) < PRECISION_LEVEL) {
                            RTI_Events.sendRTITrackEvent("Make PDF Job", "Page Size - Tabloid");
                        } else if (Math.abs(w - 11.7) < PRECISION_LEVEL && Math.abs(h - 16.5) < PRECISION_LEVEL) {
                            RTI_Events.sendRTITrackEvent("Make PDF Job", "Page Size - A3");
                        } else {
                            // we didn't match a known page size, log it and we can see if it comes up
                            log.info("RTI Event for Make PDF, got an unknown page size. Page Width: " + w + " Page Height: " + h);
                        }
                    } catch (Exception e) {
                        // bad page sizes
                        log.error("RTI Event for Make PDF, got an invalid number for page size. Page Width: " + pageWidth + " Page Height: " + pageHeight);
                    }

                    // generate header/footer tracking if present
                    if (header != null || footer != null) {
                        RTI_Events.sendRTITrackEvent("Make PDF Job", "Header or Footer");
                    }
                    break;
                case convert:
                    isConvert = true; // we're converting, determine if we should send download or show as unknown
                    RTI_Events.sendRTITrackEvent("Convert Job", "Convert");
                    // pull out the format this is being converted to
                    String outputFormat = (String) task.getSettingsByName().get(TaskSetting.outputFileFormat);
                    if (outputFormat != null) {
                        int MAX_FORMAT_LENGTH = 10;
                        if (outputFormat.length() > MAX_FORMAT_LENGTH) {
                            outputFormat = outputFormat.substring(0, MAX_FORMAT_LENGTH);
                        }
                        RTI_Events.sendRTITrackEvent("Convert Job", "Format " + outputFormat.toUpperCase());
                    }
                    // determine if this was cropped
                    String cropHeight = (String) task.getSettingsByName().get(TaskSetting.cropHeight);
                    if (cropHeight != null) {
                        if (stringToDouble(cropHeight, 0) > 0) {
                            RTI_Events.sendRTITrackEvent("Convert Job", "Crop");
                        }
                    }
                    // let's not examine the resizeHeight, we won't know what to do with it.
                    break;
                case download:
                    if (isConvert) {
                        RTI_Events.sendRTITrackEvent("Convert Job", "Download");
                    } else {
                        RTI_Events.sendRTITrackEvent("Download Job", "Download");
                    }
                    break;

                case saveOnDisk:
                    // acting as if it were a download if this was a convert job
                    if (isConvert) {
                        String destination = (String) task.getSettingsByName().get(TaskSetting.destination);
                        RTI_Events.sendRTITrackEvent("Convert Job", TaskType.saveOnDisk.toString() + "_" + destination);
                    }
                    break;
                case addSuggestedKeywords: {
                    // Run Smart Keywords job found in Admin
                    String engine = (String) task.getSettingsByName().get(TaskSetting.model);
                    if (engine != null) {
                        RTI_Events.sendRTITrackEvent("Run Smart Keywords Job", engine);
                    }
                    String language = (String) task.getSettingsByName().get(TaskSetting.language);
                    if (language != null) {
                        RTI_Events.sendRTITrackEvent("Run Smart Keywords Job", language);
                    }
                    break;
                }
                case runScript: {
                    RTI_Events.sendRTITrackEvent("Server Script", TaskType.runScript.name());
                    break;
                }
            }
        }
    }


    private static double stringToDouble(String s, double defaultValue) {
        // Convert the passed string to a double; if an exception is thrown, return the default
        // value specified by the caller.
        try {
            return Double.valueOf(s);
        } catch (Exception e) {
            // ignore exception, return default value
        }
        return defaultValue;
    }
}
