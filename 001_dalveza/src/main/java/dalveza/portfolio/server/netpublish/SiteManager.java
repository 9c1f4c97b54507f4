/*
 * Keeps an in-memory map of publishing sites keyed by URL name, loaded lazily from the database,
 * and sends create, update and delete requests through database transactions that also push each
 * change to the NetPublishServer. The map is only touched under the singleton's monitor, either
 * through the synchronized methods or the background thread's synchronized block. A daemon thread
 * started by initialize wakes each minute, rechecks the license and sorts every site into
 * permanent deletion, removal from the server, re-adding to the server, or usage-data cleanup.
 * initialize must load the map before the thread starts, because the thread reads the map field
 * directly.
 */
package dalveza.portfolio.server.netpublish;

import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.NetPublishServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.ValidationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteManager 
{
	private static final Logger log = LoggerFactory.getLogger(SiteManager.class);

	public static String getDefaultBannerForFile() throws IOException
	{
		// The name has no leading slash, so Class.getResourceAsStream resolves it in this class's
		// package.
		return 	getBase64EncodedStringForFile("banner.png");
	}
	
    public static String getDefaultFaviconBase64Encoded () throws IOException {
    	return 	getBase64EncodedStringForFile("icon_Portfolio_16x16.png");
    }
    
    /**
     * Reads a resource stored beside this class into memory and returns it Base64 encoded; a
     * missing resource is only logged and yields an empty string.
     */
    private static String getBase64EncodedStringForFile(String fileName) throws IOException
	{
		String result = "";
		byte[] byteArray = null;
        InputStream in = SiteManager.class.getResourceAsStream(fileName);
        if( in != null )
        {
            byte[] buffer = new byte[100000];
            int totalBytes = 0;
            while (true) 
            {
                // Each read appends after the bytes already read; the loop ends when read reports
                // no further bytes, and copyOf then trims the buffer to the real length.
                int nbytes = in.read(buffer, totalBytes, buffer.length-totalBytes);
                if (nbytes <= 0)
                {
                	break;
                }
                totalBytes += nbytes;
            }
            byteArray = Arrays.copyOf(buffer, totalBytes);
            
            result = Base64.encodeBase64String(byteArray);
        }
        else
        {
            log.debug("unable to locate the file: " + fileName);
        }
		return result;
	}
	

	/**
	 * Map value wrapper holding the site object that callers and the background thread read and
	 * modify.
	 */
	private static class NetPublishSiteEntry
	{
		public NetPublishSite site;
		
		public NetPublishSiteEntry(NetPublishSite site)
		{
			this.site = site;
		}
	}
	
    /**
     * Stays null until ensureSiteMap first loads it; keyed by URL name, so lookups by site id need
     * a scan.
     */
    private Map<String, NetPublishSiteEntry> sites = null;
    
    private SiteManager()
    {
    	
    }
    
    /**
     * Created eagerly, and its monitor is the lock shared by the synchronized methods and the
     * background thread.
     */
    private static SiteManager inst = new SiteManager();
    
    public static SiteManager instance()
    {
    	return inst;
    }
    
    /**
     * Set by shutdown; the loop checks it before each pass.
     */
    public static boolean shouldShutdown = false;
    
    private static Thread managerThread = new Thread("Site Manager Thread") 
    {
    	@Override
    	public void run()
    	{
    		boolean isLicensed = false;
    		try {
				isLicensed = LicenseUtils.isLicensedForNP();
			} catch (SerialNumberException e1) {				
				e1.printStackTrace();
			}
    		// Starting equal to isLicensed means the first pass reports no license change unless
    		// the license flips during the first minute.
    		boolean wasLicensed = isLicensed;
    		
    		while(!shouldShutdown)
    		{
    			try 
    			{
					// Sleeping first delays the first check by a minute; the interrupt sent by
					// shutdown ends the sleep with InterruptedException, which exits the loop.
					Thread.sleep(60000);
					
					try {
						// If the check throws, isLicensed keeps its previous value, so that pass
						// sees no license change.
						isLicensed = LicenseUtils.isLicensedForNP();
					} catch (SerialNumberException e1) {
						e1.printStackTrace();
					}

					boolean licenseStateChanged = (isLicensed != wasLicensed);
					
					List<NetPublishSite> sitesToDeleteFromNetPublishServer = new ArrayList<NetPublishSite>();
					List<NetPublishSite> sitesToDeletePermanently = new ArrayList<NetPublishSite>();
					List<NetPublishSite> sitesToAddToNetPublishServer = new ArrayList<NetPublishSite>();
					List<NetPublishSite> sitesToMaintain = new ArrayList<NetPublishSite>();

					// Locking the instance keeps the synchronized methods from changing the map
					// while it is iterated.
					synchronized(SiteManager.instance())
					{	
						for(Map.Entry<String, NetPublishSiteEntry> entry : SiteManager.instance().sites.entrySet())
    					{
    						NetPublishSite site = entry.getValue().site;
    						
    						// Order of the branches matters: an expired preview site, or one
    						// flagged destroyWhenExpired, is deleted outright; any other expired
    						// site not yet soft-deleted, or any site at all when the license has
    						// just been lost, is taken off the server; an available site is
    						// re-added only when the license has just been regained. Example: an
    						// expired site with both flags false and isSoftDeleted false falls
    						// into the second list.
    						if (site.expired() && (site.getBooleanProperty("isPreview") || site.getBooleanProperty("destroyWhenExpired") == true))
    						{
    							sitesToDeletePermanently.add(site);
    						}
    						else if ((site.expired() && (site.getIsSoftDeleted() == false)) || ((licenseStateChanged == true) && (isLicensed == false)))
    						{
    							sitesToDeleteFromNetPublishServer.add(site);
    						}
    						else if ((site.available()) && (licenseStateChanged == true) && (isLicensed == true))
    						{
    							sitesToAddToNetPublishServer.add(site);
    						}
    						else
    						{
    							sitesToMaintain.add(site);
    						}
    					}
							
						// Recorded before the server calls, so a failed add or delete caused by a
						// license change is not retried on the next pass.
						wasLicensed = isLicensed;

						for(NetPublishSite site : sitesToDeleteFromNetPublishServer)
						{
							try
							{
								NetPublishServer.instance().deleteSite(site.getUrlName());
								// Set only after the server delete succeeds, so an expired site
								// whose delete failed is tried again on the next pass.
								site.setIsSoftDeleted(true);
							}
							catch(Exception e)
							{
								log.debug("unable to delete site " + site.getUrlName(), e);
							}
						}
						for(NetPublishSite site : sitesToAddToNetPublishServer)
						{
							try
							{
								NetPublishServer.instance().createSite(site);
								site.setIsSoftDeleted(false);
							}
							catch(Exception e)
							{
								log.debug("unable to add site " + site.getUrlName(), e);
							}
						}
						for(NetPublishSite site : sitesToMaintain)
	    				{
	    					removeExpiredUsageData(site);
	    				}
					}

					// Permanent deletions go through deleteSite, which updates the database and
					// removes the map entry; a failure is logged and the loop goes on with the
					// other sites.
					for(NetPublishSite site : sitesToDeletePermanently)
					{
						try
						{
							site.setEnabled(false);
							SiteManager.instance().deleteSite(site);
						}
						catch(Exception e)
						{
							log.error("unable to delete site from database", e);
						}
					}
    				
    			}
    			catch(InterruptedException e)
    			{
    				break;
    			}
    		}
    	}
    };
    
    /**
     * Loads the map before starting the thread; Thread.start throws IllegalThreadStateException if
     * this is called a second time.
     */
    public static void initialize() throws Exception
    {
		instance().ensureSiteMap();
		managerThread.setDaemon(true);
		managerThread.start();
    }
    
    public static void shutdown()
    {
    	shouldShutdown = true;
    	managerThread.interrupt();
    }
    
    /**
     * Appends _2, _3 and so on until the name is free in the map. Example: with "summer" and
     * "summer_2" taken, "summer" yields "summer_3"; a suffix of _1 is never produced.
     */
    private synchronized String getUniqueUrlName(String baseName)
    {
    	int i = 1;
    	String candidate = baseName;
    	while(sites.containsKey(candidate))
    	{
    		i++;
    		candidate = baseName + "_" + i;
    	}
    	return candidate;
    }
    
    /**
     * Validates the site, fills in defaults, and stores it through CreateSiteTransaction; the map
     * gains the entry only after the transaction succeeds.
     */
    public synchronized NetPublishSite createSite(NetPublishSite site, Map<String, Boolean> userAccessChanges) throws DamEspException
    {
    	ensureSiteMap();
    	checkSiteForCreateOrUpdate(site, false);
    	
    	// The cached catalog info supplies the internal numeric id the database row needs.
    	long internalCatalogId = Cache.getCachedCatalogInfo(site.getCatalogId()).internalId;
    	String siteUrlName = ImplementationUtils.humanReadableNameToUrlName(site.getSiteName());
    	// A URL name is derived from the site name only when the caller gave none.
    	if (site.getUrlName() == null)
    	{
    		site.setUrlName(getUniqueUrlName(siteUrlName));
    	}

		try
		{
			// A fresh random session is issued; getSite later refuses callers who do not present
			// it.
			site.setSiteSession(UUID.randomUUID().toString());
			site.getSiteProperties().put("creationDate", DateUtils.dateToString(new Date(), false));
			if (site.getAssetQuery() == null)
			{
				site.setAssetQuery(new AssetQuery());
			}
			// Favicon and retainReportData defaults are only filled in when absent, so caller
			// values win.
			if(null == site.getSiteProperties().get("favicon")) {
			    site.getSiteProperties().put("favicon",getDefaultFaviconBase64Encoded());
			}
			if (null == site.getSiteProperties().get("retainReportData")) {
				site.getSiteProperties().put("retainReportData", Boolean.TRUE.toString());
			}
			String siteId = new CreateSiteTransaction(internalCatalogId, site, userAccessChanges).execute();
			site.setSiteId(siteId);
		}
		catch(Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		sites.put(site.getUrlName(), new NetPublishSiteEntry(site));
		return site;
    }
    
    private void checkSiteForCreateOrUpdate(NetPublishSite site, boolean isUpdate) throws DamEspException
    {
    	if (isUpdate == true)
    	{
	    	checkAccessTypeForUpdate(  site );
    	}
    	else
    	{
    		checkAccessTypeForCreate(site);
    	}
    	
    	String bannerImage = (String)site.getSiteProperties().get("bannerImage");
    	// The limit is 3 * 1024 * 1024 = 3,145,728 characters of the Base64 string, not bytes of
    	// the decoded image.
    	if (bannerImage != null && bannerImage.length() > 3 * 1024 * 1024)
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, "The banner image is too large. Must be less than 3 MB when base64 encoded.");
    	}
    }
	    
	/**
	 * The site id must parse as a long, or InvalidParameters is thrown before anything is touched;
	 * the map entry is removed only after the transaction succeeds.
	 */
	public synchronized void deleteSite(NetPublishSite site) throws DamEspException
	{
		ensureSiteMap();
		long internalSiteId = 0;
		try
		{
			internalSiteId = Long.valueOf(site.getSiteId());
		}
		catch(Exception e)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "bad site id: " + site.getSiteId(), e);
		}
		try
		{
			new DeleteSiteTransaction(internalSiteId).execute();
		}
		catch(Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		sites.remove(site.getUrlName());
	}

	/**
	 * Merges the caller's partial site with the stored one, validates password and URL name rules,
	 * stores it via UpdateSiteTransaction, then replaces the map entry and returns the URL name in
	 * effect.
	 */
	public synchronized String updateSite(NetPublishSite site, Set<String> propertiesToRemove, Map<String, Boolean> userAccessChanges) throws DamEspException
	{
		ensureSiteMap();
		
		checkSiteForCreateOrUpdate( site, true );
		
		DB db = new DB();
		// A null or non-numeric site id fails here in Long.valueOf before any lookup.
		NetPublishSite existing = db.getSite(Long.valueOf(site.getSiteId()));
		if (existing == null)
		{
			throw new DamEspException(FaultCode.ItemNotFound, "site id " + site.getSiteId() + " not found.");
		}
		if (!existing.getSiteId().equals(site.getSiteId()))
		{
			throw new DamEspException(FaultCode.NotAllowed, "changing the site id is not allowed");
		}
		
		// update, let's fill in some defaults
		if (site.getSiteName() == null)
		{
			site.setSiteName(existing.getSiteName());
		}
		if (site.getUrlName() == null)
		{
			// Renaming derives a new URL name; it is kept as is when it matches the current one,
			// otherwise made unique. Example: renaming to "Summer" while "summer" is taken by
			// another site gives "summer_2".
			String siteUrlName = ImplementationUtils.humanReadableNameToUrlName(site.getSiteName());
			if (siteUrlName.equals(existing.getUrlName()))
			{
				site.setUrlName(siteUrlName);
			}
			else
			{
				site.setUrlName(getUniqueUrlName(siteUrlName));
			}
		}
		if (site.getAssetQuery() == null)
		{
			site.setAssetQuery(existing.getAssetQuery());
		}
		
		// A password key in the request, or leaving password access, means the stored password
		// must not be carried over. Example: switching from password to unprotected sets this
		// true, and checkAccessType has already dropped any password from the request.
		boolean passwordUpdate = site.getSiteProperties().containsKey("password");
		String existingAccessType = (String)existing.getSiteProperties().get("accessType");
		String newAccessType = (String)site.getSiteProperties().get("accessType");
		// leaving password access drops the stored password
		if (AccessType.password.toString().equals(existingAccessType) && !existingAccessType.equals(newAccessType))
		{
			passwordUpdate=true;
		}
		// Switching to password access without sending a password is allowed only if the stored
		// site already has a non-empty one.
		if( AccessType.password.toString().equals(newAccessType) && !passwordUpdate ) {
			String existingPassword = (String)existing.getSiteProperties().get("password");
			ValidationUtils.checkNullOrEmptyParameter(existingPassword, "site.password");
		}
		
		// fill in things the caller is not allowed to change
		site.setSiteSession(existing.getSiteSession());
		boolean isChangingAvailability = (existing.available() != site.available());
		
		String oldUrlName = null;
		// A changed URL name must not clash with another site in the map; the old name is kept so
		// the transaction can remove the old server site.
		if (site.getUrlName() != null && !site.getUrlName().equals(existing.getUrlName()))
		{
			if (sites.get(site.getUrlName()) != null)
			{
				throw new DamEspException(FaultCode.DuplicateItem, "Site url name " + site.getUrlName() + " already exists.");
			}
			oldUrlName = existing.getUrlName();
		}
		
		if (site.getAssetQuery() == null)
		{
			site.setAssetQuery(existing.getAssetQuery());
		}

		// Caller properties overlay a copy of the stored ones and the result is copied back, so
		// caller values win and stored values fill gaps. Example: stored {a:1, b:2}, request
		// {b:3}, remove {a} gives {b:3}.
		Map<String, String> existingProperties = existing.cloneSiteProperties();
		if (propertiesToRemove != null)
		{
			for(String propName : propertiesToRemove)
			{
				existingProperties.remove(propName);
			}
		}
		// unless we intend to inject a new password:
		if (passwordUpdate) {
			// we must remove the old password property from the set of existing properties,
			// so that it won't be added back to site.siteProperties:
			existingProperties.remove( "password" );
		}
		existingProperties.putAll(site.getSiteProperties());
		site.getSiteProperties().putAll(existingProperties);
		
		try
		{
			new UpdateSiteTransaction(site, isChangingAvailability, oldUrlName, userAccessChanges).execute();
		}
		catch(Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		// The old key is removed first so a rename leaves no stale entry behind.
		sites.remove(existing.getUrlName());
		sites.put(site.getUrlName(), new NetPublishSiteEntry(site));
		
		RTI_Utils.sendTrackEventForNetpublishSite(site);

		return site.getUrlName();		
	}
	
	/**
	 * The session must be non-null and match the site's session exactly; otherwise
	 * InvalidCredentials is thrown.
	 */
	public synchronized NetPublishSite getSite(String urlName, String session) throws DamEspException
	{
		ensureSiteMap();
		NetPublishSiteEntry entry = sites.get(urlName);
		if (entry == null)
		{
			throw new DamEspException(FaultCode.ItemNotFound, "site " + urlName + " not found.");
		}
		if (!session.equals(entry.site.getSiteSession()))
		{
			throw new DamEspException(FaultCode.InvalidCredentials, "session id is invalid for site " + urlName + ".");
		}
		return entry.site;
	}
	
	/**
	 * Returns null when no site has that id.
	 */
	public String getSiteCatalogId(String siteId) throws DamEspException
	{
		NetPublishSite site = getSiteById(siteId);
		return (site == null) ? null : site.getCatalogId();
	}
	
	/**
	 * Scans every entry because the map is keyed by URL name; a null id always yields null.
	 */
	public synchronized NetPublishSite getSiteById(String siteId) throws DamEspException
	{
		ensureSiteMap();
		for(Map.Entry<String, NetPublishSiteEntry> entry : sites.entrySet())
		{
			if ((siteId != null) && (siteId.equals(entry.getValue().site.getSiteId())))
			{
				return entry.getValue().site;
			}
		}
		return null;
	}
	
	// returns true if it loaded the map
    private synchronized boolean ensureSiteMap() throws DamEspException
    {
    	boolean result = false;
		if (sites == null)
		{
			// we don't have sites!
			try
			{
				// DB.clearHandle runs in finally whether loading succeeds or not; if listing the
				// ids throws, the field stays null and a later call tries again.
				DB db = new DB();
				List<Long> ids = db.listSiteIds();
				sites = new HashMap<String, NetPublishSiteEntry>();
				result = true;
				for(Long id : ids)
				{
					NetPublishSite site = db.getSite(id);
					sites.put(site.getUrlName(), new NetPublishSiteEntry(site));
				}
			}
			finally
			{
				DB.clearHandle();
			}
		}
		return result;
    }
    
    /**
     * Deletes logged netpublish and download events older than the site's reportDuration, given in
     * days; sites without that property are left alone.
     */
    private static void removeExpiredUsageData(NetPublishSite site) {

		String reportDurationStr = (String)site.getSiteProperties().get("reportDuration");
		if( null != reportDurationStr ) {
			try {
				Integer reportDuration = Integer.parseInt(reportDurationStr);
				// The long literals keep the product in long arithmetic; 30 days gives
				// 2,592,000,000 ms, which would overflow an int.
				Long durMs = reportDuration * 24L * 60L * 60L * 1000L;
				Long today = new Date().getTime();
				Date limit = new Date(today - durMs);
				// With the GMT zone the XXX pattern prints the offset as Z, giving a cutoff like
				// yyyy-MM-ddTHH:mm:ssZ.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		        String limitDate = formatter.format(limit);
				String eventType = "netpublish,download";
				ElasticSearchServer.removeLogEvents(eventType,site.getSiteId(),limitDate);
			} catch( Exception e ) {
				log.error("Failed to remove expired Netpublish site data for site " + site.getSiteName());
			}
		}
    }
    
    /**
     * Custom CSS is built from the site in the constructor; runDatabaseCommands then creates the
     * row, applies user access changes, adds the CSS properties only when a root stylesheet was
     * built, and pushes the site to the server, returning the new id.
     */
    private static class CreateSiteTransaction extends DB.Transaction<String>
    {
    	long catalogId;
    	NetPublishSite site;
    	Map<String, Boolean> userAccessChanges;
    	String customCss;
    	private String pdfJsCustomCss;
    	
    	public CreateSiteTransaction(long catalogId, NetPublishSite site, Map<String, Boolean> userAccessChanges) throws Exception
    	{
    		super(new DB());
    		this.catalogId = catalogId;
    		this.site = site;
    		this.userAccessChanges = userAccessChanges;
    		Map<String,String> customCss = Customization.createCustomCssForSite(site);
    		this.customCss=customCss.get("root");
    		this.pdfJsCustomCss=customCss.get("pdf.js");
    	}
    	
    	@Override
    	public String runDatabaseCommands() throws Exception
    	{
    		String result = db.createSite(catalogId, site);
			enableSiteAccess(db, result, userAccessChanges);
			if( customCss != null ) {
				site.getSiteProperties().put("customCss", customCss);
				site.getSiteProperties().put("customCssPdfJs", pdfJsCustomCss);
			}
    		NetPublishServer.instance().createSite(site);
			return result;
    	}
    }
    /**
     * Reads the site before deleting its row so the server can be told its URL name; a server
     * failure is rethrown only for enabled sites and just logged for disabled ones.
     */
    public static class DeleteSiteTransaction extends DB.Transaction<Void>
    {
    	private long siteId;
    	
    	public DeleteSiteTransaction(long siteId)
    	{
    		super(new DB());
    		this.siteId = siteId;
    	}
    	
    	@Override
    	public Void runDatabaseCommands() throws Exception
    	{
    		NetPublishSite site = db.getSite(siteId);
    		db.deleteSite(siteId);
    		try
    		{
	    		NetPublishServer.instance().deleteSite(site.getUrlName());
    		}
    		catch(Exception e)
    		{
    			if (site.getEnabled() == true)
    			{
    				throw e;
    			}
    			else
    			{
    				log.debug("unable to delete site on netpublish server", e);
    			}
    		}
    		return null;
    	}
    }
    /**
     * After saving the row and access changes, picks the server action: availability changed and
     * now available creates; changed and unavailable deletes under the old name if renamed;
     * unchanged and available with a rename deletes the old site and creates the new one;
     * otherwise an available site is updated and an unavailable one is left alone.
     */
    public static class UpdateSiteTransaction extends DB.Transaction<Void>
    {
    	private NetPublishSite site;
    	private boolean isChangingEnabledStatus;
    	private String oldUrlName;
    	private Map<String, Boolean> userAccessChanges;
    	private String customCss;
    	private String pdfJsCustomCss;
    	
    	public UpdateSiteTransaction(NetPublishSite site, boolean isChangingEnabledStatus, String oldUrlName, Map<String, Boolean> userAccessChanges) throws Exception
    	{
    		super(new DB());
    		this.site = site;
    		this.isChangingEnabledStatus = isChangingEnabledStatus;
    		this.oldUrlName = oldUrlName;
    		this.userAccessChanges = userAccessChanges;
    		Map<String,String> customCss = Customization.createCustomCssForSite(site);
    		this.customCss=customCss.get("root");
    		this.pdfJsCustomCss=customCss.get("pdf.js");
    	}
    	
    	@Override
    	public Void runDatabaseCommands() throws Exception
    	{
    		db.updateSite(site);
			enableSiteAccess(db, site.getSiteId(), userAccessChanges);
			if( customCss != null ) {
				site.getSiteProperties().put("customCss", customCss);
				site.getSiteProperties().put("customCssPdfJs", pdfJsCustomCss);
			}

    		if (isChangingEnabledStatus == true)
    		{
    			if (site.available() == true)
    			{
    				NetPublishServer.instance().createSite(site);
    			}
    			else
    			{
    				NetPublishServer.instance().deleteSite(oldUrlName == null ? site.getUrlName() : oldUrlName);
    			}
    		}
    		else if (site.available() == true)
    		{
    			if (oldUrlName != null)
    			{
    				NetPublishServer.instance().deleteSite(oldUrlName);
        			NetPublishServer.instance().createSite(site);
    			}
    			else
    			{
    				NetPublishServer.instance().updateSite(site);
    			}
    		}
    		return null;
    	}
    }
    
    public enum AccessType
    {
    	unprotected,
    	password,
    	userBased;
    	
    	/**
    	 * Matches the exact, case-sensitive constant name; null or an unknown name returns null.
    	 */
    	public static AccessType fromString(String name)
    	{
    		AccessType result = null;
    		if (null != name)
    		{
    			for(AccessType t : values())
    			{
    				if (t.name().equals(name))
    				{
    					result = t;
    					break;
    				}
    			}
    		}
    		return result;
    	}
    }

    /**
     * On create, a password-protected site must carry a non-empty password.
     */
    public void checkAccessTypeForCreate(NetPublishSite site) throws DamEspException {
    	checkAccessType(site, true); 
    }
    
    /**
     * On update, a password is checked only when the key is present, so the stored one can be
     * kept.
     */
    public void checkAccessTypeForUpdate(NetPublishSite site) throws DamEspException {
    	checkAccessType(site, false); 
    }
    
    private void checkAccessType(NetPublishSite site, boolean passwordRequired) throws DamEspException {

		AccessType type = AccessType.fromString((String)site.getSiteProperties().get("accessType"));

		// if not there, default to unprotected
		if (null==type) {
			// A missing or unknown type is written back as unprotected, so later code always finds
			// a valid value.
			type = AccessType.unprotected;
			site.getSiteProperties().put("accessType",type.toString());
		}

		// validate password
		if (AccessType.password == type) {
			String sitePassword = (String)site.getSiteProperties().get("password");
			boolean containsPassword = site.getSiteProperties().containsKey("password");
			if( passwordRequired ) {
				ValidationUtils.checkNullOrEmptyParameter(sitePassword, "site.password");
	    	}
	    	else if( containsPassword ) {
				ValidationUtils.checkNullOrEmptyParameter(sitePassword, "site.password");
	    	}
		}
		else {
			// Non-password sites never keep a password property.
			site.getSiteProperties().remove("password");
		}

    }
  

    /**
     * Applies each user's enable or disable flag to the site; a null or empty map does nothing,
     * and the site id must parse as a long.
     */
    private static void enableSiteAccess(DB db, String siteId, Map<String, Boolean> accessChanges) throws Exception
    {
    		if (accessChanges != null && accessChanges.isEmpty() == false)
    		{
			long internalSiteId = Long.valueOf(siteId);
			for(Map.Entry<String, Boolean> entry : accessChanges.entrySet())
			{
				db.enableSiteAccess(internalSiteId, entry.getKey(), entry.getValue());
			}
    		}
    }
}
