/*
 * Stores uploaded bytes as an asset in a catalog, either as a new asset or as new content for an
 * existing one. invoke() checks the parameters, the session and the addAsset permission, then
 * calls upload() when no asset id is given and replaceContents() otherwise. Both paths write the
 * bytes to a temp file, obtain the folder from getTmpFolderPath() and the file from
 * writeFileDataToDisk(). Outside vault catalogs they then move the file to its final name through
 * renameFileForAutosync(), inside an ignore-list window. Finally they hand the file to a pooled
 * Cataloger and queue a video preview for transcodable extensions.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.service.FileTransferUtils;
import dalveza.portfolio.server.util.PathUtil;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.IngestUtils;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-use command whose invoke() returns the id of the cataloged asset, with filename and
 * destFolder rewritten during the call.
 */
public class UploadAssetContent  implements Invocable<String> {
    
    private final static Logger log = LoggerFactory.getLogger(UploadAssetContent.class);

    /**
     * Caller-supplied request values, copied into the command's fields by the constructor.
     */
    public static class UploadParameters {
        public String watchFolderId;
        public String filename;
        public String destinationFolder;
        public String relativeDestinationFolder;
        public String ingestFields;
        public String assetId; // if set, assetId takes precedence over filename
    }
    
    /**
     * Not final: replaceContents() takes it from the asset's stored path, and
     * renameFileForAutosync() may change it to a unique name, so the catalog path always uses the
     * name actually on disk.
     */
    private String filename;
    private final String catalogId;
    private final String watchfolderId;
    /**
     * Overwritten in upload() when a relative folder is given and in replaceContents() from the
     * asset's path.
     */
    private String destFolder;
    private String destFolderRelative;
    /**
     * When both items and inputStream are set, the multipart items win and the stream is not read.
     */
    private final List<FileItem> items;
    private final InputStream inputStream;
    private final String sessionId;
    private final String assetId;
    private final String ingestFields;
    
    public UploadAssetContent(String sessionId, String catalogId, UploadParameters prms, List<FileItem> items, InputStream is) {
        this.items = items;
        this.inputStream = is;
        this.filename = prms.filename;
        if (this.filename != null) {
            // Slashes become the colon that upload() places between folder components, so
            // "a/b.jpg" is treated as the single name "a:b.jpg".
            this.filename = this.filename.replace('/', ':');
        }
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.watchfolderId = prms.watchFolderId;
        this.destFolder  = prms.destinationFolder;
        this.destFolderRelative  = prms.relativeDestinationFolder;
        this.assetId = prms.assetId;
        this.ingestFields = prms.ingestFields;
    }          
    
    /**
     * Only upload() calls this; replacing content does not add an asset. A failure to read the cap
     * is rethrown as a DamEspException, not treated as "not reached".
     */
    private void checkAssetCap() throws DamEspException {
        boolean capIsReached = false;
        try {
            capIsReached = LicenseUtils.isAssetCapReached();
        } catch (Exception x) {
            log.error(x.getMessage(), x);
            throw DamEspException.damEspExceptionForException(x);
        }
        
        if (capIsReached) {
            throw new DamEspException(FaultCode.AssetCapExceeded, "Asset upload not allowed due to asset cap");
        }
        
    }
    
    /**
     * Validation runs before any disk or catalog work. Filename checks apply only to new uploads,
     * because a replacement takes its name from the stored asset. Every exception from the two
     * paths is converted by damEspExceptionForException.
     */
    @Override
    public String invoke() throws DamEspException {
        
        ValidationUtils.checkNullOrEmptyParameter(this.sessionId, "sessionId");
        ValidationUtils.checkNullOrEmptyParameter(this.catalogId, "catalogId");
        
        if (this.assetId == null) {
            ValidationUtils.checkNullOrEmptyParameter(this.filename, "filename");
        }
        
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.addAsset);
        
        if (this.assetId == null && !FileUtils.isValidFilename(this.filename)) {
            log.warn("Rejecting upload because filename '" + this.filename + "' contains illegal characters");
            throw new DamEspException(FaultCode.InvalidPath, "filename contains illegal characters for target " + 
                    "server filesystem.");
        }
        
        try {
            if (this.assetId == null) {
                return upload(session);
            } else {
                return replaceContents(session);
            }
            
        } catch (Exception x) {
            throw DamEspException.damEspExceptionForException(x);
        }
    }
    

    /**
     * Returns "0" when catalogAsset throws, because the catch below logs the error without
     * rethrowing.
     */
    private String upload(SessionFactory.Session session) throws Exception {
        
        // Vault catalogs stage the file in the global work folder and delete it afterwards; other
        // catalogs keep it in the resolved destination folder as the asset's file.
        boolean isVault = Cache.getCachedCatalogInfo(this.catalogId).isVault();
        
        checkAssetCap();
        
        // With a relative folder set, the destination is rebuilt from it. Otherwise the supplied
        // destinationFolder is used unchanged.
        if (this.destFolderRelative != null) {
            if (isVault) {
                // For example, relative "Shots" gives destination ":Shots".
                this.destFolder = ":" + this.destFolderRelative;
            } else {
                // The watch folder is looked up by the caller's watchFolderId. With watch path P
                // and relative "Shots", the destination becomes "P:Shots"; an empty relative
                // leaves it at P.
                WatchFolderManager.CatalogFolderManager catalogFolderManager = WatchFolderManager.instance().folderManagerForCatalog(this.catalogId);
                WatchFolder watchFolder = catalogFolderManager.getWatchFolder(this.watchfolderId);
                this.destFolder = watchFolder.getPath();
                if (!this.destFolderRelative.isEmpty()) {
                    this.destFolder = this.destFolder + ":" + this.destFolderRelative;
                }
            }
            // The subfolder is created before cataloging. An empty relative string means the
            // folder root, so nothing is created.
            if (!this.destFolderRelative.isEmpty()) {
                CreateSubfolder.createSubfolder_internal(this.catalogId, this.destFolderRelative, this.watchfolderId);
            }
        }
        // Taken from the name given by the caller: "clip.MOV" gives "MOV", and a name without a
        // dot gives "".
        String extension = FilenameUtils.getExtension(this.filename);
        
        String tmpFolderPath = getTmpFolderPath(this.destFolder, isVault);
        
        Map<String, List<String>> incomingIngestFields = null;
        // Ingest fields are prepared before any bytes are written and applied only after the asset
        // id exists.
        if (FileTransferUtils.isConstrainedIngest(this.catalogId)) {
            incomingIngestFields = IngestUtils.setupIngestFields(session.getSessionId(), this.catalogId, this.ingestFields);
        }
        
        File tempfile = null;
        if (null != this.items) {
            tempfile = writeFileDataToDisk(tmpFolderPath, this.items, extension);
        } else if (null != this.inputStream) {
            tempfile = writeFileDataToDisk(tmpFolderPath, this.inputStream, extension);
        }
        // this needs to be done before calling renameFileForAutosync
        Set<String> ignorelist = new HashSet<>();
        // rename file so that it will be ignored by autosync auto-catalog functionality
        File file = tempfile;
        // Vault files stay under their temp name, since their folder is not watched for autosync.
        if (!isVault) {
            file = renameFileForAutosync(tmpFolderPath, tempfile, false, ignorelist);
        }
        
        Cataloger cataloger = null;
        
        // Stays "0" unless catalogAsset returns.
        String result = "0";
        
        try {
            cataloger = CatalogerPool.catalogerForCatalog(this.catalogId);
            cataloger.setUsername(session.getUsernameLowerCase());
                        
            PortfolioPath globalPath = new PortfolioPath(this.destFolder);
            globalPath = globalPath.appendSingleComponent(this.filename);

            // alwaysUpdate makes an existing asset at the same catalog path be updated rather than
            // duplicated.
            String assetId = cataloger.catalogAsset(globalPath.toString(), file, Cataloger.EHandleExistence.alwaysUpdate, false);
            // Set immediately, so a later failure in ingest or queueing still returns this id.
            result = assetId;
            
            if (incomingIngestFields != null) {
                IngestUtils.setupIngestChanges(incomingIngestFields, assetId, cataloger, session, this.catalogId);
            }
            
            if (MediaTypes.isExtensionSupportedForTranscode(extension)) {
                AssetProcessingEngine.instance().addItem(
                    "Video Preview Queue", 
                        new QueueItems.CreateVideoPreviewItem(this.catalogId, assetId));
            }
        } catch (Exception x) {
            // Only an ItemExcluded fault is treated as expected: it is logged at its proper level
            // and the written file is removed. Any other error is logged as an error.
            boolean wasHandled = false;
            
            if (DamEspException.class.isAssignableFrom(x.getClass())) {
                if (((DamEspException)x).getFaultCode().equals(FaultCode.ItemExcluded)) {
                    String msg = "Excluded file not cataloged: " + tmpFolderPath + " in catalog " + this.catalogId;
                    ImplementationUtils.printExceptionAppropriately(log, x, msg);
                    wasHandled = true;
                    file.delete();
                }
            }
            
            if (!wasHandled) {
                log.error("Error catalog file " + tmpFolderPath + " in catalog " + catalogId, x);
            }
        } finally {
            // delete temp file for vault catalogs
            if (isVault) {
                file.delete();
            } else {
                // Passing false takes the renamed file back off the autosync ignore list once
                // cataloging has finished.
                ImplementationUtils.updateIgnoreListWithFiles(ignorelist, false);
            }
            if (cataloger != null) {
                // The cataloger goes back to the pool on every path, including failures.
                CatalogerPool.returnCataloger(cataloger);
            }
        }
        return result;
    }
    
    /**
     * Returns the given asset id even when updateAssetById fails, because the error is only
     * logged.
     */
    private String replaceContents(SessionFactory.Session session) throws Exception {
        boolean isVault = Cache.getCachedCatalogInfo(this.catalogId).isVault();
        
        if (this.assetId == null) {
            throw new Exception("no assetId provided");
        }
        
        Set<String> fieldNames = new HashSet<>();
        fieldNames.add("Path");
        Asset asset = ImplementationUtils.getAssetById(catalogId, this.assetId, fieldNames);
        if (asset == null) {
            throw new Exception("asset with id " + this.assetId + " not found");
        }
        
        // The stored Path decides where the new bytes go and under which name, so any filename
        // supplied by the caller is replaced.
        PortfolioPath ppath = new PortfolioPath(asset.getSingleValueForName("Path"));
                
        this.destFolder = ppath.getParent().toString();
        this.filename = ppath.getName();        
        String extension = ppath.getExtension();
        
        // Outside vaults this is the folder holding the current file, so the rename below replaces
        // it in place.
        String tmpFolderPath = getTmpFolderPath(this.destFolder, isVault);
        
        File tempfile = null;
        if (null != this.items) {
            tempfile = writeFileDataToDisk(tmpFolderPath, this.items, extension);
        } else if (null != this.inputStream) {
            tempfile = writeFileDataToDisk(tmpFolderPath, this.inputStream, extension);
        }
        // this needs to be done before calling renameFileForAutosync
        Set<String> ignorelist = new HashSet<>();
        // rename file so that it will be ignored by autosync auto-catalog functionality
        File file = tempfile;
        if (!isVault) {
            // overwrite=true keeps the existing name and deletes the old file first, instead of
            // picking a unique name.
            file = renameFileForAutosync(tmpFolderPath, tempfile, true, ignorelist);
        }
                
        Cataloger cataloger = null;
        try {
            cataloger = CatalogerPool.catalogerForCatalog(this.catalogId);
            cataloger.setUsername(session.getUsernameLowerCase());

            // The same catalog path and the new file's absolute location are passed, so the asset
            // keeps its id and path.
            cataloger.updateAssetById(this.assetId, ppath.toString(), file.getAbsolutePath(), false, true, false, false, false, true);
            
            if (MediaTypes.isExtensionSupportedForTranscode(extension)) {
                AssetProcessingEngine.instance().addItem(
                    "Video Preview Queue", 
                        new QueueItems.CreateVideoPreviewItem(this.catalogId, assetId));
            }
        } catch (Exception x) {
            log.error("Error updating file " + ppath + " in catalog " + this.catalogId, x);
        } finally {
            // delete temp file for vault catalogs
            if (isVault) {
                file.delete();
            } else {
                ImplementationUtils.updateIgnoreListWithFiles(ignorelist, false);
            }
            if (cataloger != null) {
                CatalogerPool.returnCataloger(cataloger);
            }
        }
        return this.assetId;
    }
    
    /**
     * The ignore-list entry is registered before the file appears under its final name, so
     * autosync never sees it. Callers must later call updateIgnoreListWithFiles(ignorelist, false)
     * to remove the entry. Throws if the rename fails.
     */
    private File renameFileForAutosync(String tmpFolderPath, File tempfile, boolean overwrite, Set <String> ignorelist) throws DamEspException {
        File file = new File(tmpFolderPath + File.separator + this.filename);
        
        // get unique filename to avoid collisions
        if (!overwrite) {
            // The chosen name is copied back into the filename field, so the catalog path built
            // later matches the file on disk.
            file = PathUtil.getUniqueFilename(file, tmpFolderPath, this.filename);
            this.filename = file.getName();
        }
        
        PortfolioPath portfolioPath = new PortfolioPath(tmpFolderPath);
        portfolioPath = portfolioPath.appendSingleComponent(this.filename);
        // add pretended file(portfolioPath) to ignore list and update ignore list
        ignorelist.add(portfolioPath.getPath());
        // true adds the entries; the caller's finally block passes false to remove them.
        ImplementationUtils.updateIgnoreListWithFiles(ignorelist, true);
        
        // The old file is removed first because File.renameTo may fail on some platforms when the
        // target exists.
        if (overwrite && file.exists()) {
            file.delete();
        }
        
        boolean succeeded = tempfile.renameTo(file);
        if (!succeeded) {
            throw new DamEspException(FaultCode.UnexpectedError, "Error creating file for upload. " + 
                    "Unable to rename '" + tempfile.getAbsolutePath() + 
                    "' to '" + file.getAbsolutePath() + "'");        
        }
        
        return file;
    }
    
    /**
     * Every failure, including the missing-folder InvalidParameters raised here, reaches the
     * caller as UnexpectedError carrying the original message.
     */
    protected String getTmpFolderPath(String destinationFolder, boolean isVault) throws DamEspException {
        try {
            String path = null;
            if (!isVault) {
                // A vault destination needs no folder, but other catalogs must resolve one to a
                // local path.
                if (null == destinationFolder) {
                    throw new DamEspException(FaultCode.InvalidParameters, "no destination folder");
                }
                path = NativeAgent.resolvePath(destinationFolder);
            } else {
                path = GlobalSettingsManager.getWorkFolder(true);
            }
            return path;
        } catch (Exception x) {
            log.error(x.getMessage(), x);
            throw new DamEspException(FaultCode.UnexpectedError, x.getMessage());
        }
    }
    
    /**
     * Writes only the first non-form item and then calls delete() on it, removing the upload
     * library's own storage for that item. If no item is a file, the returned File was never
     * created.
     */
    public static File writeFileDataToDisk(String tmpFolderPath, List<FileItem> items, 
            String extension) throws DamEspException {
        
        File tempFile = getTmpFile(tmpFolderPath, extension);
        
        try {
            Iterator<FileItem> iterator = items.iterator();
                
            while (iterator.hasNext()) {
                FileItem item = (FileItem) iterator.next();
                if (log.isDebugEnabled()) {
                    log.debug(" ### item: " + item);
                    log.debug("   * size: " + item.getSize());
                }
                // Form fields are skipped, since only file parts hold the content.
                if (!item.isFormField()) {
                    try (FileOutputStream os = new FileOutputStream(tempFile)) {
                        IOUtils.copyLarge(item.getInputStream(), os);
                    }
                    item.delete();
                    
                    return tempFile;

                }
            }
        } catch (Exception x) {
            log.error(x.getMessage(), x);
            throw new DamEspException(FaultCode.UnexpectedError, x.getMessage());
        }
        
        // Reached only when the list has no file item.
        return tempFile;
    }
    
    public static File writeFileDataToDisk(String tmpFolderPath, InputStream is,
            String extension) throws DamEspException {
        
        File tempFile = getTmpFile(tmpFolderPath, extension);
        
        try {
            // Files.copy fails with an IOException if the target already exists, and it leaves the
            // stream open for the caller.
            Files.copy(is, tempFile.toPath());
        } catch (IOException x) {
            log.error(x.getMessage(), x);
            throw new DamEspException(FaultCode.UnexpectedError, x.getMessage());
        }
        
        return tempFile;
    }
    
    /**
     * The name is a generated temp name, a dot and the extension. With extension "JPG" the file
     * ends in ".JPG"; with an empty extension it ends in a bare dot.
     */
    private static File getTmpFile(String tmpFolderPath,
            String extension) {

        return new File(tmpFolderPath + File.separator 
                + FileUtils.makeTempFilename(".") + "." + extension);
    }
}
