/*
 * Describes a published site: its ids, names, URLs, soft-delete and enabled flags, search-session
 * state, and a string map of site properties. Availability is derived rather than stored: expired
 * reads the siteExpirationDate property under the object's lock, staticExpired parses and compares
 * it with the current time, and getEnabled and available both combine that result with the enabled
 * flag. The nested Property type and the static tables list the known property names with their
 * value types and string defaults. A static initializer builds a name-to-Property lookup from the
 * updatable table plus three more entries.
 */
package dalveza.portfolio.server.dto;

import dalveza.portfolio.server.dto.NetPublishSite.Property.Type;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NetPublishSite {

	private String catalogId;
	
	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String id) {
		catalogId = id;
	}

	private String siteName;

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String name) {
		siteName = name;
	}

	private String siteId;
	public String getSiteId() {
		return siteId;
	}
	public void setSiteId(String id) {
		siteId = id;
	}

	private String urlName;
	
	public String getUrlName() {
		return urlName;
	}

	public void setUrlName(String url) {
		urlName = url;
	}

	private String previewUrl;
	
	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String url) {
		previewUrl = url;
	}

	// True when the site has been deleted from its hosting catalog.
	private boolean isSoftDeleted = false;
	
	public boolean getIsSoftDeleted() {
		return isSoftDeleted;
	}
	
	public void setIsSoftDeleted(boolean val) {
		isSoftDeleted = val;
	}
	
	/*
	 * The following two fields track custom search sessions.
	 */
	private String siteSession;
	private AssetQuery assetQuery;
	
	// Obtains the Site Session ID, GUID in the form of a String
	public String getSiteSession() {
		return siteSession;
	}
	
	// Sets the Site Session ID, GUID in the form of a String
	public void setSiteSession(String sessionId) {
		this.siteSession = sessionId;
	}

	// Obtains the Asset Query for a Site Search
	public AssetQuery getAssetQuery() {
		return assetQuery;
	}
	
	// Sets the Asset Query for a Site Search
	public void setAssetQuery(AssetQuery aq) {
		this.assetQuery = aq;
	}
	
	/**
	 * Values are stored as strings whatever their Property type, so booleans are held as "true" or
	 * "false".
	 */
	private Map<String, String> siteProperties = new HashMap<String, String>();
	
	/**
	 * Returns the live map, not a copy, so changes made through it are seen by expired and
	 * getBooleanProperty.
	 */
	public Map<String, String> getSiteProperties() {
		return siteProperties;
	}
	
	/**
	 * Copies the map while holding this object's monitor, so it cannot interleave with expired's
	 * read; writes made through getSiteProperties get the same exclusion only if the caller also
	 * synchronizes on this object.
	 */
	public synchronized Map<String, String> cloneSiteProperties() {
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(siteProperties);
		return result;
	}
	
	/**
	 * Returns false when the string is null or when stringToDate2 returns null, and true only when
	 * the current time is strictly after the parsed date; a date one day in the past gives true,
	 * one day ahead gives false.
	 */
	public static boolean staticExpired(String sExpirationDate) {
		boolean result = false;
		
		if (sExpirationDate != null) {
			Date expirationDate = dalveza.portfolio.util.DateUtils.stringToDate2(sExpirationDate);
			
			if (expirationDate != null) {
				Date now = new Date();

				if (now.after(expirationDate)) {
					result = true;
				}
			}
		}

		return result;
	}
	
	// Determines whether a site is expired
	public boolean expired() {
		String sExpirationDate = null;
		
		synchronized (this) {
			sExpirationDate = siteProperties.get("siteExpirationDate");
		}

		return staticExpired(sExpirationDate);
	}
	
	/**
	 * Because getEnabled already includes the expiry check, this always returns the same value as
	 * getEnabled.
	 */
	public boolean available() {
		return !expired() && getEnabled();
	}
	
	
	/**
	 * Raw switch as set by setEnabled; getEnabled combines it with expiry.
	 */
	private boolean enabled = true;
	
	/**
	 * An expired site reports false even after setEnabled(true), so the getter can disagree with
	 * the value last set.
	 */
	public boolean getEnabled() {
		return !expired() && enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/*
	 * This method gets a boolean property by name. If there
	 * is an issue with the property type, returns it as false
	 */
	public boolean getBooleanProperty(String key) {
		// Case-sensitive match against "true": "TRUE", "yes", a missing key and a null value all
		// give false.
		return Boolean.TRUE.toString().equals(siteProperties.get(key));
	}
	
	
	/**
	 * One known site property: its name, its value type and its default, stored as a string, with
	 * null meaning no default.
	 */
	public static class Property {
	    
		public enum Type {
			typeBoolean,
			typeString,
			typeNumber,
			typeObject,
			typeArray,
		}

		public String name;
		public Type type;
		public String defaultValue;
		
		public Property(String name, Type type, String defaultValue) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
		}
	}
	
	/**
	 * Boolean defaults come from Boolean.toString, which gives "true" or "false", the same text
	 * getBooleanProperty compares against.
	 */
	public static final Property[] knownUpdatableSiteProperties = {
			new Property("accountRequests", Type.typeBoolean, Boolean.FALSE.toString()),
			new Property("accountRequestForm", Type.typeObject, null),
			new Property("accessType", Type.typeString, null),
			new Property("adminEmail", Type.typeString, null),
			new Property("siteExpirationDate", Type.typeString, null),
			new Property("destroyWhenExpired", Type.typeBoolean, Boolean.FALSE.toString()),
			new Property("password", Type.typeString, null), 
			new Property("allowDownloads", Type.typeBoolean, Boolean.FALSE.toString()),
			new Property("allowedDownloadType", Type.typeString, RestConstants.allowedDownloadType.jpegOnly.toString()),
			new Property("includeBanner", Type.typeBoolean, Boolean.TRUE.toString()),
			new Property("bannerImage", Type.typeString, null),
			new Property("bannerImageFilename", Type.typeString, null),
			new Property("bannerImageLink", Type.typeString, null),
			new Property("favicon", Type.typeString, null),
			new Property("faviconFilename", Type.typeString, null),
			new Property("watermark", Type.typeObject, null),
			new Property("detailsMetadata", Type.typeArray, null),
			new Property("gridMetadata", Type.typeArray, null),			
			new Property("defaultSortField", Type.typeString, null),
			new Property("allowAdvancedSearch", Type.typeBoolean, Boolean.FALSE.toString()),
			new Property("suggestSearchTerms", Type.typeBoolean, Boolean.TRUE.toString()),
			new Property("advancedSearchFields", Type.typeArray, null),
			new Property("feedback", Type.typeBoolean, Boolean.FALSE.toString()),
			new Property("feedbackEmail", Type.typeString, null),
			new Property("shareLinks", Type.typeBoolean, Boolean.FALSE.toString()),
			new Property("sortOrder", Type.typeString, RestConstants.SortOrder.ascending.toString()),
			new Property("isPreview", Type.typeBoolean, Boolean.FALSE.toString()), 
			new Property("retainReportData", Type.typeBoolean, Boolean.TRUE.toString()),
			new Property("reportDuration", Type.typeNumber, null),
			new Property("colors", Type.typeObject, null),
			new Property("termsOfService", Type.typeBoolean, Boolean.FALSE.toString()),
			new Property("TOSText", Type.typeString, null),
			};

	/**
	 * Kept apart from the updatable table; the static initializer does not add it to
	 * knownSiteProperties.
	 */
	public static final Property[] knownPassthroughProperties = { 
        new Property("isCustomColorTheme", Type.typeString, null), };

	/**
	 * Keyed by Property.name and filled once, in the static initializer below.
	 */
	public static final Map<String, Property> knownSiteProperties = new HashMap<String, Property>();
	
	static {
		// A later entry with the same name would overwrite an earlier one; every name in the
		// updatable table is distinct, so all of them are kept.
		for (Property prop : knownUpdatableSiteProperties) {
			knownSiteProperties.put(prop.name, prop);
		}
		
		// Add special case properties for read-only purposes
		
		Property prop = null;
		
		// Read-only
		
		prop = new Property("expired", Type.typeBoolean, Boolean.FALSE.toString());
		
		// These three keys can be looked up in the map but are absent from
		// knownUpdatableSiteProperties, so iterating that table does not reach them.
		knownSiteProperties.put(prop.name, prop);
		
		prop = new Property("creationDate", Type.typeString, null);
		
		knownSiteProperties.put(prop.name, prop);
		
		prop = new Property("lastVisitedDate", Type.typeString, null);
		
		knownSiteProperties.put(prop.name, prop);
	}

}
