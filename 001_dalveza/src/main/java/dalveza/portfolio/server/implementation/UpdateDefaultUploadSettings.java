/*
 * Applies the server-wide mobile upload settings for any valid session, without a catalog
 * permission check. When uploads are enabled, it requires a mobile license and makes sure the
 * upload folder exists, falling back to the global default. It then records the folder and, if a
 * catalog is requested, reuses the recorded mobile uploads catalog while it still exists.
 * Otherwise it creates one and sets up its cataloging options, admin user, view settings and disk
 * previews, then makes sure a watch folder covers the upload folder. The enabled flag itself is
 * stored last, so a failure at any earlier step leaves it unchanged.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.ProductId;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.SyncOptions;
import dalveza.portfolio.server.dto.UploadSettings;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.implementation.identity.CreateCatalog;
import dalveza.portfolio.server.implementation.identity.SetUserAsCatalogAdmin;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ValidationUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDefaultUploadSettings
	implements Invocable<Void>
{
	
	private static final Logger log = LoggerFactory.getLogger(UpdateDefaultUploadSettings.class);

	String sessionId;
	UploadSettings settings;
	
	public UpdateDefaultUploadSettings(
		String sessionId,
		UploadSettings settings)
	{
		this.sessionId = sessionId;
		this.settings = settings;
	}
	
	@Override
	public Void invoke()
		throws DamEspException
	{
		// The session is checked without a catalog id, since none is known yet. Its lower-case
		// username is needed later to make the caller an admin of a newly created catalog.
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
		
        ValidationUtils.checkNullParameter(settings, "uploadSettings");
       
        // When uploads are being turned off, none of the steps below run and only the flag is
        // stored at the end.
        if (settings.getUploadsEnabled())
        {
			// Make sure the upload settings are licensed
	        try
			{
				// Only SerialNumberException from the license lookup is converted by the catch
				// below. The NotSerialized fault thrown inside the try is not caught by that
				// clause, so it propagates as it is.
				if (!LicenseUtils.isLicensedForPortfolioMobile())
				{
					StringBuilder errorMsg = new StringBuilder();
					errorMsg.append("Mobile uploads cannot be enabled without a ");
					errorMsg.append(ProductId.PortfolioServer.productIdCode());
					errorMsg.append(" serial number.");
					throw new DamEspException(FaultCode.NotSerialized, errorMsg.toString());
				}
			} catch (SerialNumberException e)
			{
	        	throw DamEspException.damEspExceptionForEspException(e);
			}
	        
			// Ensure that the upload folder exists, creating it if needed
			String uploadFolder = settings.getUploadFolder();
			// A null or empty folder falls back to the global default. This resolved folder, not
			// the request's value, is the one that is created, stored and watched.
			if (null == uploadFolder || uploadFolder.isEmpty())
			{
				uploadFolder = GlobalSettingsManager.getDefaultUploadFolder();
			}
			Path uploadFolderPath = Paths.get(uploadFolder);
			// createDirectories also creates missing parent folders. If it fails, the caller gets
			// InvalidParameters naming the resolved path, and the IOException itself is not passed
			// on.
			if (!Files.isDirectory(uploadFolderPath))
			{
				try
				{
					Files.createDirectories(uploadFolderPath);
				} 
				catch (IOException ioe)
				{
					StringBuilder errorMsg = new StringBuilder();
					errorMsg.append("Unable to locate or create a mobile uploads directory at ").append(uploadFolderPath);
					throw new DamEspException(FaultCode.InvalidParameters, errorMsg.toString());
				}
			}
			// The folder is stored only after it is known to exist or has just been created.
			GlobalSettingsManager.setDefaultUploadFolder(uploadFolder);

			if (settings.getCreateCatalog())
			{
				// Did they previously have a mobile uploads catalog?
				String catalogId = GlobalSettingsManager.getMobileUploadsCatalog();
				// A recorded id is compared by exact equals against every catalog the database
				// lists. A database failure while listing aborts the whole request.
				if (catalogId != null && !catalogId.isEmpty())
				{
					// Make sure it still exists
					List<Catalog> catalogs = null;
					try
					{
						catalogs = new DB().listCatalogs();
					} 
					catch (Exception e)
					{
			        	throw DamEspException.damEspExceptionForException(e);
					}
					boolean found = false;
					for (Catalog cat : catalogs)
					{
						if (catalogId.equals(cat.getCatalogId()))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						// The catalog no longer exists, so clear the mobile uploads catalog setting
						// to trigger creation of a new mobile uploads catalog below
						GlobalSettingsManager.setMobileUploadsCatalog("");
						// Nulling the local id sends control into the creation branch below. The
						// stored setting was already cleared, so a failure during creation leaves
						// the setting empty rather than pointing at the missing catalog.
						catalogId = null;
					}
				}
				if (catalogId == null || catalogId.isEmpty())
				{
					// Did not previously have a mobile uploads catalog, create and configure a new one
					String catalogName = settings.getCatalogName();
					// The catalog name is required only when a new catalog has to be created. When
					// an existing catalog is reused, the name is ignored.
					if (catalogName == null || catalogName.isEmpty())
					{
						throw new DamEspException(FaultCode.InvalidParameters, "catalog name is null or empty");
					}
					Catalog newCat = new Catalog();
					newCat.setName(catalogName);
					
					// The request's locale is used both as the collation and as the catalog-type
					// locale, and the catalog type is fixed to General Use.
					Attribute catalogType = new Attribute(CatalogDetail.catalogType.name(), "General Use");
					Attribute collation = new Attribute(CatalogDetail.collation.name(), settings.getLocale());
					Attribute locale = new Attribute (CatalogDetail.catalogTypeLocale.name(), settings.getLocale());
					newCat.setDetails(new Attribute[] { catalogType, collation, locale });
					try
					{
						// CreateCatalog returns the created catalog, and its id replaces the local
						// catalogId. Every later step in this branch, including the watch folder,
						// uses that new id.
						newCat = new CreateCatalog(sessionId, newCat).invoke();
						catalogId = newCat.getCatalogId();

						// clear the db handle after creating the new catalog
						DB.clearHandle();							

						// configure new mobile uploads catalog: set the keywords-from-path style
						Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
						DB db = new DB();
						CatalogingOptions options = db.getCatalogingOptions(catalogInfo.internalId);
						// Keywords-from-path style 0 is written through a separate transaction,
						// keyed by the new catalog's cached internal id.
						options.setKeywordsFromPathStyle(0L);
						new SaveCatalogingOptionsTransaction(catalogInfo.internalId, options).execute();
						
						// make the user an administrator of the new catalog
						new SetUserAsCatalogAdmin(sessionId, session.getUsernameLowerCase(), catalogId).invoke();

					} 
					catch (Exception e)
					{
			        	// Any failure from catalog creation through admin assignment aborts the
			        	// request. At that point the catalog may already exist, but it has not yet
			        	// been recorded as the mobile uploads catalog.
			        	throw DamEspException.damEspExceptionForException(e);
					}

					// View settings are optional. A failure while building them is only logged and
					// leaves viewSettings null, which skips the next step.
					String viewSettings = null;
					try
					{
						// get default view settings for the new catalog
						viewSettings = defaultViewSettingsForMobileUploadCatalog(settings.getLocale());
					} 
					catch (Exception e)
					{
						log.error("exception getting view settings for mobile upload catalog", e);
					}

					// The inner catch converts a failure into a DamEspException only for this
					// outer catch to log it, so a failure to save view settings never stops the
					// request.
					try
					{
						// set default view settings for mobile uploads catalog
						if (viewSettings != null)
						{
							try
							{
								long catId = Cache.getCachedCatalogInfo(catalogId).internalId;
								new SetDefaultViewSettings.SetDefaultViewSettingsTransaction(catId, viewSettings).execute();
							} 
							catch (Exception e)
							{
								throw DamEspException.damEspExceptionForException(e);
							}
						}
					} 
					catch (Exception e)
					{
						log.error("exception setting default view settings for mobile upload catalog", e);
					}
					// The catalog is recorded only after it and its admin exist, so later calls
					// find it in the catalog list and reuse it.
					GlobalSettingsManager.setMobileUploadsCatalog(catalogId);
					
					// set the disk preview settings for the new catalog
					DiskPreviewInfo dpi = new DiskPreviewInfo();
					// Previews go into a folder named after the catalog under the global
					// save-previews folder. For example, the catalog name Mobile gives a subfolder
					// Mobile_previews, joined with PortfolioPath's separator.
					PortfolioPath previewPath = new PortfolioPath(GlobalSettingsManager.getSavePreviewsFolder());
					previewPath = previewPath.append(catalogName + "_previews");
					dpi.setDiskPreviewPath(previewPath.getPath());
					dpi.setDiskPreviewsEnabled(true);
					dpi.setMaxDimension(1600);
					dpi.setJpegCompression(100);
					dpi.setAudioVideoPreviewsEnabled(true);
					dpi.setLimitVideoDurationEnabled(true);
					dpi.setMaxVideoDuration(3);
					dpi.setMaxVideoResolution(480);
					// Unlike the view settings, a failure here propagates, even though the catalog
					// id has already been recorded.
					new SetDiskPreviewInfo(sessionId, catalogId, dpi, true).invoke();
				}
				// ensure that there is a watch folder for the mobile uploads
				ensureWatchFolder(catalogId, uploadFolder);
			}
		}
        GlobalSettingsManager.setMobileUploadsEnabled(settings.getUploadsEnabled());

		return null;
	}
	
	/**
	 * Saves cataloging options inside a DB.Transaction, through the DB handed to the superclass.
	 * That DB is separate from the DB instance that invoke used to read the options.
	 */
	private class SaveCatalogingOptionsTransaction
		extends DB.Transaction<Void>
	{

		long catalogId;
		CatalogingOptions options;
		
		public SaveCatalogingOptionsTransaction(
			long catalogId,
			CatalogingOptions options)
		{
			super(new DB());
			this.catalogId = catalogId;
			this.options = options;
		}

		@Override
		public Void runDatabaseCommands()
			throws Exception
		{

			db.saveCatalogingOptions(catalogId, options);
			
			return null;
		}
	}
    
    /**
     * Converts the folder to its internal path form with verifyFolder, then adds a watch folder
     * only if none of the catalog's existing folders already covers it. Coverage is tested
     * case-insensitively: either the paths are equal, or the new path starts with an existing path
     * followed by a colon. For example, an existing vol:Uploads covers vol:uploads:phone but not
     * vol:uploads2.
     */
    private void ensureWatchFolder(String catalogId, String folderPath)
    	throws DamEspException
    {

    	String internalPath = ImplementationUtils.verifyFolder(folderPath, false, true);
    	List<WatchFolder> watchFolders = null;
    	try
		{
			watchFolders =
				WatchFolderManager.instance().folderManagerForCatalog(catalogId).getFolders();
		} catch (Exception e)
		{
			// This is unexpected... WatchFolderManager should return a valid list
			String errorMsg = "unable to retrieve watch folders for catalog id " + catalogId;
			log.error(errorMsg, e);
			// The original exception is only logged, and the caller receives a generic
			// UnexpectedError.
			throw new DamEspException(FaultCode.UnexpectedError, errorMsg);
		}

    	boolean found = false;
    	for (WatchFolder watchFolder : watchFolders)
    	{
    		String lcNewPath = internalPath.toLowerCase();
    		String lcExistingPath = watchFolder.getPath().toLowerCase();
    		if (lcNewPath.equals(lcExistingPath) || lcNewPath.startsWith(lcExistingPath + ":"))
    		{
    			found = true;
    			break;
    		}
    	}
    	if (!found)
    	{
	    	// When no match is found, the new watch folder removes missing items, scans
	    	// continuously and synchronizes when changes are found, using cataloging options id 0.
	    	WatchFolder newFolder = new WatchFolder();
	    	newFolder.setPath(internalPath);
	    	newFolder.setRemoveMissingItems(true);
	    	newFolder.setScanContinuouslyForChanges(true);
	    	newFolder.setSynchronize(SyncOptions.whenChangesAreFound);
	    	newFolder.setCatalogingOptionsId("0");
	    	try
			{
				WatchFolderManager.instance().folderManagerForCatalog(catalogId).addWatchFolder(newFolder, true, false);
			} catch (Exception e)
			{
				log.error("Failed to add watch folder", e);
				throw DamEspException.damEspExceptionForException(e);
			}
    	}
    }
    
    /**
     * Builds a fixed view-settings XML string: grid view, 50 items per page, sorted by Cataloged
     * with ascending set to false. Only three filter field names come from the translation table,
     * looked up by a two-letter language code. A null locale means en_US, and any longer code is
     * cut to its first two letters, so fr_FR looks up fr. Any exception thrown here is caught and
     * logged by invoke.
     */
    private static String defaultViewSettingsForMobileUploadCatalog(String locale)
		throws Exception
	{
		
		if (locale == null)
		{
			locale = "en_US";
		}
		if (locale.length() > 2)
		{
			locale = locale.substring(0, 2);
		}
		
		return "<viewsettings><galleryviewtype>" +
				"GRID_VIEW" +
				"</galleryviewtype><gallerypagesize>" +
				"50" +
				"</gallerypagesize><gridsettings><mode>" +
				"1" +
				"</mode><fields><field>" +
				"Filename" +
				"</field></fields></gridsettings><listsettings><fields><field width=\"0\">" +
				"Filename" +
				"</field><field width=\"0\">" +
				"Last Modified" +
				"</field><field width=\"0\">" +
				"Directory Path" +
				"</field></fields></listsettings><sortfield>" +
				"Cataloged" +
				"</sortfield><sortascending>" +
				"false" +
				"</sortascending><showallsortables>" +
				"false" +
				"</showallsortables><filteredfields><fields><field>" +
				"Filename" +
				"</field><field>" +
				"File Size" +
				"</field><field>" +
				"Created" +
				"</field><field>" +
				"Last Modified" +
				"</field><field>" +
				"Cataloged" +
				"</field><field>" +
				ManagerUtils.nonSystemFieldTranslations.get("IPTC - Title").get(locale) +
				"</field><field>" +
				ManagerUtils.nonSystemFieldTranslations.get("IPTC - Instructions").get(locale) +
				"</field><field>" +
				ManagerUtils.nonSystemFieldTranslations.get("IPTC - Event").get(locale) +
				"</field><field>" +
				"File Description" +
				"</field><field>" +
				"Keywords" +
				"</field><field>" +
				"Directory Path" +
				"</field></fields></filteredfields><previewfields><fields><field>" +
				"Directory Path" +
				"</field><field>" +
				"Height" +
				"</field><field>" +
				"Width" +
				"</field><field>" +
				"Created" +
				"</field><field>" +
				"Last Modified" +
				"</field><field>" +
				"Keywords" +
				"</field><field>" +
				"File Description" +
				"</field></fields></previewfields>" +
				"<favoriteorganizers/>" + 
				"</viewsettings>";
	}
}
