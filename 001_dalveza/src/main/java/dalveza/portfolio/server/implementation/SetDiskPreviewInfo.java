/*
 * Sets where a catalog keeps its disk previews. Only a server administrator or a user with
 * canAdministerCatalog may do so. With doCreate, the path must parse and its volume must exist,
 * and the folder is created if needed. Otherwise the existing folder is checked with verifyFolder.
 * The info is then saved in a transaction and the catalog's cached preview info is refreshed.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogStorageType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SetDiskPreviewInfo implements Invocable<Void> {
	String sessionId;
	String catalogId;
	DiskPreviewInfo dpi;
	boolean doCreate;
	
	public SetDiskPreviewInfo(String sessionId, String catalogId, DiskPreviewInfo dpi, boolean doCreate) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.dpi = dpi;
		this.doCreate = doCreate;
	}
	
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		// Server administrators skip the catalog permission check.
		if (!ImplementationUtils.isServerAdministrator(session)) {
			ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
		}
		
		if (doCreate) {
			// Create the preview folder, checking that its volume exists.
			PortfolioPath path = new PortfolioPath(dpi.getDiskPreviewPath());
			// A path that does not parse is rejected before touching the file system, and the raw
			// path is the message.
			if (path.getType() == PortfolioPath.PathType.Invalid) {
				throw new DamEspException(FaultCode.InvalidPath, dpi.getDiskPreviewPath());
			}
			
			PortfolioPath volume = path.getVolume();
			// Only the volume part is resolved to a native path and tested for existence, so a
			// missing volume is reported as FileNotFound rather than as a failure to create.
			String sNativeVolume = ImplementationUtils.resolvePath(volume.toString());
			File fNativeVolume = new File(sNativeVolume);
			if (!fNativeVolume.exists()) {
				throw new DamEspException(FaultCode.FileNotFound, "volume not found '" + fNativeVolume.toString() + "'");
			}
			
			FaultCode faultCode = null;
			
			try {
				// createDirectories succeeds when the folder already exists and creates any
				// missing parents.
				Files.createDirectories(Paths.get(path.toString()));
			} catch (FileAlreadyExistsException faee) {
				// A file already exists at the location.
				throw new DamEspException(FaultCode.InvalidPath, "path points to file '" + path.toString() + "'");
			} catch (IOException ioe) {
				// Other I/O errors are only recorded, and are reported together with the directory
				// check below under one message.
				faultCode = FaultCode.InsufficientPrivileges;
			}
			
			// Also check that the path is a directory.
			if (!(new File(path.toString()).isDirectory())) {
				faultCode = FaultCode.InsufficientPrivileges;
			}
			
			if (faultCode != null) {
				throw new DamEspException(faultCode, "unable to create directory '" + path.toString() + "'");
			}
			
		} else {
			// Without doCreate the folder must already be usable. Both flags passed to
			// verifyFolder are false.
			ImplementationUtils.verifyFolder(dpi.getDiskPreviewPath(), false, false);
		}
		
		try {
			Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);
			// A missing storage type is filled in from the catalog: S3 storage gives s3, and any
			// other type gives disk.
			if (dpi.getStorageType() == null) {
				dpi.setStorageType(info.getStorageType() == CatalogStorageType.S3 ? DiskPreviewInfo.StorageType.s3 : DiskPreviewInfo.StorageType.disk);
			}
			new SaveDiskPreviewInfoTransaction(info.internalId, dpi).execute();
            // The cache is refreshed only after the transaction succeeds.
            Cache.updateDiskPreviewInfo(info.catalogGuid);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		return null;
	}
	
	private class SaveDiskPreviewInfoTransaction extends DB.Transaction<Void> {
		long catalogId;
		DiskPreviewInfo dpi;
		
		public SaveDiskPreviewInfoTransaction(long catalogId, DiskPreviewInfo dpi) {
			super(new DB());
			this.catalogId = catalogId;
			this.dpi = dpi;
		}
		
		public Void runDatabaseCommands() throws Exception {
			db.saveDiskPreviewInfo(catalogId, dpi);
			return null;
		}
	}
}
