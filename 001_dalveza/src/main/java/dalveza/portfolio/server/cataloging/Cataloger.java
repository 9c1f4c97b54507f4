/*
 * Turns one file into a catalog asset. setupAsset fills path, keyword and file-date attributes.
 * updateAsset then runs processFile, which sends a media processing request, stores the thumbnail
 * and disk preview and maps the returned metadata onto fields, and finally saves the asset to the
 * search index. Subclasses decide where content is stored, which path is processed and how a
 * content version is removed. Field definitions, mappings, exclusions and settings are cached per
 * instance and reloaded only when a catalog change status number moves. fileToProcess and
 * originalModifiedTime are captured once by ensureOriginalModifiedTime and later reveal a file
 * that changed mid-processing.
 */
package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.JobProcessingUtils;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.audit.Audit;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.MetadataEmbedder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;
import dalveza.portfolio.server.mediaprocessorclient.GeoMetadataUtilities;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.server.mediaprocessorclient.Metadata;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.server.trigger.event.AssetCatalogedEvent;
import dalveza.portfolio.server.util.ServerPreviewUtils;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Cataloger
{
    static private final Logger log = LoggerFactory.getLogger(Cataloger.class);

    /**
     * Keyword-from-path switches read by getKeywordsFromPath.
     * updateSettingsForChangesToConfiguration overwrites all five from the bits of the cataloging
     * options' keywords-from-path style, so these initial values hold only until the options are
     * first loaded.
     */
    public boolean includeFilenameInKeywords = true;
    public boolean includePathInKeywords = true;
    public boolean includeVolumeInKeywords = true;
    public boolean includeParentInKeywords = false;
    public boolean includeServerInKeywords = false;

    /**
     * When true, addKeyword passes each path component through makeKeywordCollection, so a name
     * can yield its space-separated words as extra keywords besides the whole phrase.
     */
    public boolean separatePhrasesIntoKeywords=false;

	/**
	 * Written as Cataloged By and Updated By and passed to versioning, auditing and smart keyword
	 * items. It is also compared case-insensitively with AutoSync in updateAsset to skip the index
	 * refresh on save.
	 */
	private String username = "AutoSync";
	protected String catalogId;

    /**
     * Modification time of fileToProcess, captured when the file was first resolved.
     * setupBasicFileProperties writes it as Last Modified. For non-vault catalogs, updateAsset
     * compares the file's current time with it and throws a fileModified RetryException on a
     * mismatch.
     */
    protected long originalModifiedTime;
    /**
     * The file being cataloged. ensureOriginalModifiedTime sets it only while it is null, so the
     * first path resolved stays in use; extractMetadata assigns it directly instead.
     */
    protected File fileToProcess;

    /**
     * Keys under which generateCatalogingRequest registers request components and processFile and
     * setCustomPreview look up the matching response components; both sides must use the same key.
     */
    public static final String kComponent_GeneralInfo = "info";
    public static final String kComponent_Thumbnail = "thumbnail";
    public static final String kComponent_Image = "image";  // FULL RESOLUTION
    public static final String kComponent_Iptc = "iptc";
    public static final String kComponent_Exif = "exif";
    public static final String kComponent_Geo = "geo";
    public static final String kComponent_Xmp = "xmp";
    public static final String kComponent_MovieMetadata = "movie-metadata";
    public static final String kComponent_MsOfficeMetadata = "msoffice-metadata";
    public static final String kComponent_DocText = "doctext";
    public static final String kComponent_Disk_Preview = "diskpreview";

    /**
     * Only records the catalog id. Every settings cache stays empty until
     * updateSettingsForChangesToConfiguration runs, so initializeCataloging must be called before
     * any cataloging method.
     */
    Cataloger(String catalogGuid) throws Exception
    {
        this.catalogId = catalogGuid;
    }

    /**
     * Stores the file's content for a vault catalog and returns the content version id.
     * updateAsset calls it only when isVault is true and the run is not preview-only, and keeps
     * the result in contentVersion.
     */
    protected abstract String saveContents(File content, Asset asset, boolean initialProcessing) throws Exception;

    /**
     * Returns the path handed to the media processor; processFile throws before sending anything
     * when this is null.
     */
    protected abstract String getPathForMediaProcessing(Asset asset);

    /**
     * Discards content saved under the given version; addAsset calls it from its failure path
     * after updateAsset threw.
     */
    protected abstract void removeContentsForVersion(Asset asset, String contentVersion) throws Exception;

    /**
     * Sets the username that is used when modifying asset values.
     */
    public void setUsername(String username)
    {
        this.username = username;
    }


    /**
     * How addOrUpdateAsset treats a file already in the catalog. neverUpdate rejects it as a
     * duplicate and alwaysUpdate rescans it. Any other value refreshes its path and file
     * attributes and saves it without rescanning the image.
     */
    public enum EHandleExistence { alwaysUpdate, neverUpdate, updateIfModified }

    /**
     * Supplies the thumbnail size and whether metadata and document text are extracted;
     * extractMetadata switches document text off only for the length of its call.
     */
    CatalogingOptions options = new CatalogingOptions();

    /**
     * JPEG quality requested for every thumbnail.
     */
    private static int kGoodThumbnailQuality = 87;

    /**
     * Base catalogers are not vaults. The result gates content saving, unused vault path lookup,
     * value merging on rescans, checkout checks and the retry checks at the end of updateAsset.
     */
    protected boolean isVault()
    {
        return false;
    }

    /**
     * Builds one request whose components are keyed by the kComponent constants. General info,
     * EXIF and a JPEG thumbnail bounded by the option thumbnail size are always requested. IPTC,
     * XMP, geo, movie and Office metadata are added only when both extractMetadata and the option
     * allow it. Otherwise, if a preview is wanted and preview info is loaded, only XMP is asked
     * for, in quick mode. Example: makePreview true and extractMetadata false give info, exif,
     * thumbnail, quick xmp and diskpreview.
     */
    private MediaProcessingRequest generateCatalogingRequest(String path, boolean makePreview, boolean extractMetadata)
    {
        MediaProcessingRequest result = new MediaProcessingRequest(path, isVault());
        MediaProcessingRequest.Component comp = null;

        comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.GeneralInformation);
        result.addComponent(kComponent_GeneralInfo, comp);

        comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
        result.addComponent(kComponent_Exif, comp);
        comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.EXIF);

        comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
        result.addComponent(kComponent_Thumbnail, comp);

        // The thumbnail is a 72 dpi RGB JPEG, never enlarged past the source, color corrected with
        // its color profile stripped and a dynamic range stretch applied.
        comp.setParameter(Parameter.DerivativeFormat, "JPEG");
        comp.setParameter(Parameter.MaxDimensionX, options.getThumbnailSize());
        comp.setParameter(Parameter.MaxDimensionY, options.getThumbnailSize());
        comp.setParameter(Parameter.SaveMetadata, false);
        comp.setParameter(Parameter.JpegQuality, kGoodThumbnailQuality);
        comp.setParameter(Parameter.Colorspace, "RGB");
        comp.setParameter(Parameter.Resolution, 72);
        comp.setParameter(Parameter.Upscale, false); // don't upscale
        comp.setParameter(Parameter.AlwaysColorCorrect, true);
        comp.setParameter(Parameter.StripColorProfile, true);
        comp.setParameter(Parameter.ApplyDynamicRangeStretch, true);
        if (extractMetadata && options.getExtractMetadata())
        {
            comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
            result.addComponent(kComponent_Iptc, comp);
            comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.IPTC);

            comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
            result.addComponent(kComponent_Xmp, comp);
            comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);

            comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
            result.addComponent(kComponent_Geo, comp);
            comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.Geo);

            comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
            result.addComponent(kComponent_MovieMetadata, comp);
            comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.Movie);

            comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
            result.addComponent(kComponent_MsOfficeMetadata, comp);
            comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.MsOffice);
        }
        else if (makePreview && diskPreviewInfo != null)
        {
        	/* If a preview will be made, still extract XMP, using the quick extraction mode */
        	comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
            result.addComponent(kComponent_Xmp, comp);
            comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);
            comp.setParameter(Parameter.ExtractQuickly, true); 
        }

        // Document text needs both the caller's extractMetadata flag and the indexDocumentText
        // option; extractMetadata turns the option off around its call, so no text is requested
        // there.
        if (extractMetadata && options.getIndexDocumentText())
        {
            comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
            result.addComponent(kComponent_DocText, comp);
            comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.DocText);
        }

        // The disk preview takes the catalog's preview settings: maximum still dimension, JPEG
        // compression, and caps on video resolution and duration. Unprojected spherical images are
        // enlarged by half.
        if (makePreview && null != diskPreviewInfo)
        {
            comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
            result.addComponent(kComponent_Disk_Preview, comp);

            comp.setParameter(Parameter.DerivativeFormat, "JPEG");
            comp.setParameter(Parameter.MaxDimensionX, diskPreviewInfo.getMaxDimension());
            comp.setParameter(Parameter.MaxDimensionY, diskPreviewInfo.getMaxDimension());
            comp.setParameter(Parameter.JpegQuality, diskPreviewInfo.getJpegCompression());
            comp.setParameter(Parameter.Colorspace, "RGB");
            comp.setParameter(Parameter.Resolution, 72);
            comp.setParameter(Parameter.MaxVideoDimensionX, diskPreviewInfo.getMaxVideoResolution());
            comp.setParameter(Parameter.MaxVideoDimensionY, diskPreviewInfo.getMaxVideoResolution());
            comp.setParameter(Parameter.MaxDuration, diskPreviewInfo.getMaxVideoDuration());
            comp.setParameter(Parameter.Upscale, false); // don't upscale preview
            comp.setParameter(Parameter.AlwaysColorCorrect, true);
            comp.setParameter(Parameter.SphericalPercentEnlarge, .5); // Enlarge unprojected images by 50% 

            comp.setParameter(Parameter.ApplyDynamicRangeStretch, true); 
        }

        return result;
    }

    /**
     * True only when the component exists and carries at least one byte of content.
     */
    private static boolean isValidImage(MediaProcessingResponse.Component comp)
    {
        return comp != null && comp.content != null && comp.content.length > 0;
    }

    /**
     * Replaces the thumbnail of each listed asset with a rendition of the given image, and the
     * disk preview too when one comes back. The image goes through the same request as cataloging,
     * without metadata, so diskPreviewInfo must already be loaded. A non-zero error code, an
     * icon-only result or a missing thumbnail throws before any asset is touched. Ids the index
     * does not return are skipped. Each asset gets Flags set to 8, which updateAsset reads as a
     * custom preview that rescans keep.
     */
    public void setCustomPreview(List<String> assetIds, String customImagePath) throws Exception
    {
    	/* Generate a request (like regular preview generation) */
        MediaProcessingRequest request = generateCatalogingRequest(customImagePath, diskPreviewInfo.isDiskPreviewsEnabled(), false);
        MediaProcessingResponse response = MediaProcessor.sendRequest(request);
        if (response.getErrorCode() == 0 && !response.getIconOnly())
        {
            MediaProcessingResponse.Component thumbnailComp = response.getComponent(kComponent_Thumbnail);
            if (!isValidImage(thumbnailComp))
            {
                throw new Exception("Thumbnail image component not found when applying custom preview.");
            }

            MediaProcessingResponse.Component previewComp = response.getComponent(kComponent_Disk_Preview);
            for (String assetId : assetIds)
            {
                Asset asset = ElasticSearchServer.getAssetById(catalogId, assetId, null, null);
                if (asset != null)
                {
                    asset.setAttributeValue("Thumbnail", Base64.encodeBase64String(thumbnailComp.content));
                    asset.setAttributeValue("Thumbnail Size", options.getThumbnailSize());
                    /* Set only the custom preview flag, and save the asset */
                    asset.setAttributeValue("Flags", 8);
                    // saveAsset returns the attributes the index did not take. Those go to the
                    // database in a separate update transaction on an asset carrying only the id
                    // and those attributes. Refresh is requested so the new thumbnail is
                    // searchable at once.
                    List<MultiValuedAttribute> nonEsAttributes = ElasticSearchServer.saveAsset(asset, catalogId, nameMapFieldDefinition, true);
                    if (!nonEsAttributes.isEmpty())
                    {
                        try
                        {
                            Asset tmp = asset;
                            tmp = new Asset();
                            tmp.setAssetId(asset.getAssetId());
                            tmp.setAttributes(nonEsAttributes.toArray(new MultiValuedAttribute[0]));
                            new DB.UpdateAssetTransaction(catalogId, tmp).execute();
                        }
                        catch (Exception e)
                        {
                            throw DamEspException.damEspExceptionForException(e);
                        }
                        finally
                        {
                            DB.clearHandle();
                        }
                    }

                    // In a versioned vault catalog the stored thumbnail content is replaced as
                    // well. A failure here is only logged, so the remaining assets still get the
                    // custom preview.
                    if (StorageUtil.isVersionedVaultCatalog(catalogId))
                    {
                        try
                        {
                            VaultFactory.createForCatalog(catalogId).updateAssetThumbnailContent(thumbnailComp.content, asset.getAssetId());
                        }
                        catch (Exception e)
                        {
                            log.error("Failed to update thumbnail content for assetId: " + asset.getAssetId() + " with custom preview", e);
                        }
                    }

                    // A disk preview is present only when the request asked for one, which needs
                    // disk previews enabled for the catalog.
                    if (isValidImage(previewComp))
                    {
                        ServerPreviewUtils.createStillPreview(catalogId, asset.getAssetId(), new ByteArrayInputStream(previewComp.content), previewComp.content.length);
                    }
                }
            }
        }
        else
        {
            throw new Exception("Unable to create a preview with image provided");
        }
    }

    /**
     * Content version id returned by the last saveContents call. addAsset reads it after
     * updateAsset to version or discard the saved content. Non-vault and preview-only updates do
     * not change it.
     */
    private String contentVersion = null;

    /**
     * Catalogs a new vault asset from the file at ingestFilesystemPath under the catalog location
     * portfolioLocationPath, which defaults to the ingest path. For vault catalogs the location is
     * replaced by one from JobProcessingUtils.getUnusedVaultPath. Exclusion rules are matched
     * against that location. Then the file and its time are captured, attributes are set up, an id
     * is allocated and updateAsset runs as an initial full scan. The database handle is cleared on
     * every exit.
     */
    private Asset addAsset(String ingestFilesystemPath, String portfolioLocationPath) throws Exception
    {
    	try
    	{
	        if (null == portfolioLocationPath)
	        {
	            portfolioLocationPath = ingestFilesystemPath;
	        }
	
			if (isVault())
			{
				portfolioLocationPath = JobProcessingUtils.getUnusedVaultPath(catalogId, portfolioLocationPath);
			}
	
	        // Only the ingest path is resolved to a native path; the exclusion check below still
	        // uses the catalog location.
	        ingestFilesystemPath = NativeAgent.resolvePath(ingestFilesystemPath);
	
	        if (CatalogingUtils.isFileExcluded(exclusionInfo, new PortfolioPath(portfolioLocationPath)))
	        {
	            throw new DamEspException(FaultCode.ItemExcluded, "file excluded");
	        }
	
	        // Capturing fileToProcess here makes the later call inside setupBasicFileProperties do
	        // nothing, so the file used for properties and processing is the ingest file.
	        ensureOriginalModifiedTime(ingestFilesystemPath);
	
	        Asset asset = new Asset();
	
	        // scanImage and initialProcessing are both true, so path keywords are merged in and
	        // Last Modified is taken from the file.
	        setupAsset(asset, ingestFilesystemPath, portfolioLocationPath, true, true);
	
	        // The id must exist before updateAsset, which needs it for saving, the cataloged event
	        // and any RetryException.
	        setupAssetId(asset);
	
	        boolean threwNonRetryException = false;
	        boolean didThrow = false;
	        try
	        {
	            updateAsset(asset, true, true, false, false, true, true);
	        }
	        catch (Exception e)
	        {
	            didThrow = true;
	            if (!e.getClass().isAssignableFrom(RetryException.class))
	            {
	                threwNonRetryException = true;
	            }
	            throw e;
	        }
	        finally
	        {
	            if (didThrow && !threwNonRetryException)
	            {
	                removeContentsForVersion(asset, contentVersion);
	            }
	            else
	            {
	                // Versions the asset with the content version saved by updateAsset and bumps
	                // the catalog's itemsAdded change status number.
	                ImplementationUtils.createAssetVersionIfVaultBasedCatalog(asset, AssetVersion.AssetVersionCause.cataloged, contentVersion, catalogId, username, Collections.unmodifiableMap(nameMapFieldDefinition), null);
	                Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.itemsAdded);
	            }
	        }
	
	        return asset;
    	}
    	finally
    	{
    		DB.clearHandle();
    	}
    }

    /**
     * Public entry point that catalogs one file and returns the asset id. Vault catalogs require
     * the content file and always add a new asset at internalPath. Other catalogs look the path up
     * and add or update it according to whatToDoIfExists. Each call that returns is audited with
     * the file name taken from internalPath.
     */
    public String catalogAsset(String internalPath, File vaultContent, EHandleExistence whatToDoIfExists, Boolean partiallyCatalogUnreadableFiles) throws Exception
    {
        String result = null;
        boolean isNewAsset = true;

        if (Cache.getCachedCatalogInfo(this.catalogId).isVault())
        {
        	if (null == vaultContent)
    		{
    			throw new Exception("vaultContent must not be null for vault catalogs");
    		}

            Asset asset = addAsset(vaultContent.getAbsolutePath(), internalPath);
            if (null != asset)
            {
                result = asset.getAssetId();
            }
        }
        else
        {
            AddOrUpdateAssetResult addOrUpdateResult = addOrUpdateAsset(internalPath, whatToDoIfExists, partiallyCatalogUnreadableFiles);
            result = addOrUpdateResult.assetId;
            isNewAsset = addOrUpdateResult.isNewAsset;
        }
        
        // isNewAsset stays true on the vault branch because addAsset always creates an asset. The
        // queued suggestion item carries the extension of fileToProcess, the file actually read,
        // which for vault catalogs is the content file rather than internalPath.
        if (isNewAsset && smartKeywordsSettings.isEnabled() && 
        	smartKeywordsSettings.isSmartKeywordOnCataloging())
        {
        	QueueItems.SuggestKeywordsItem item = new QueueItems.SuggestKeywordsItem(
        				catalogId, 
        				result, 
        				smartKeywordsSettings,
        				username,
        				new PortfolioPath(fileToProcess.getAbsolutePath()).getExtension());
        	AssetProcessingEngine.instance().addItem("smart keywords", item);
        }

        PortfolioPath ppath = new PortfolioPath(internalPath);
        String filename = ppath.getName();
        Audit.recordAssetCataloged(catalogId, result, filename, username);
        return result;
    }

    /**
     * Pairs the asset id with whether addOrUpdateAsset created it, so catalogAsset can decide
     * whether to queue smart keywords.
     */
    private static class AddOrUpdateAssetResult
    {
	    public AddOrUpdateAssetResult(String assetId, boolean isNewAsset) 
	    {
	    	this.assetId = assetId;
	    	this.isNewAsset = isNewAsset;
	    }

	    public String assetId = null;
	    public boolean isNewAsset = false;
    }

    /**
     * Adds or refreshes the asset for a non-vault path. With neverUpdate, a path already
     * cataloged, or recently added but not yet searchable, is rejected as a duplicate; no asset is
     * loaded, so the rest treats the file as new. Otherwise an existing asset is loaded by path.
     * New files must pass the exclusion rules and the license asset cap, and every file must exist
     * on disk. Example: an existing file with updateIfModified gives didExist true, so updateAsset
     * runs with both initialProcessing and scanImage false.
     */
    private AddOrUpdateAssetResult addOrUpdateAsset(String path, EHandleExistence whatToDoIfExists, boolean partiallyCatalogUnreadableFiles) throws Exception
    {
    	if (log.isDebugEnabled())
    	{
    		log.debug("addOrUpdateAsset path=" + path + ", ifExists=" + whatToDoIfExists + ", partially=" + partiallyCatalogUnreadableFiles);
    	}
    	
    	try
    	{
	        // Make sure the path is valid
	        PortfolioPath ppath = new PortfolioPath(path);
	        if (PortfolioPath.PathType.Invalid == ppath.getType())
	        {
	            throw new DamEspException(FaultCode.InvalidPath, "bad path: " + path, null);
	        }
	
	        // Determine if we already have this asset in the catalog
	        Asset asset = null;
	        if (whatToDoIfExists == EHandleExistence.neverUpdate)
	        {
	            String assetId = ImplementationUtils.getAssetIdByPath(catalogId, path);
	            if (assetId != null)
	            {
	                throw new DamEspException(FaultCode.DuplicateFile, "file is already cataloged");
	            }
	            else
	            {
	                // An asset cataloged moments ago may not be searchable yet, so the
	                // recently-added record written at the end of this method is checked as well.
	                assetId = ElasticSearchServer.getRecentlyAddedAssetId(catalogId, path);
	                if (null != assetId)
	                {
	                    throw new DamEspException(FaultCode.DuplicateFile, "file was recently cataloged but is not yet available in elasticsearch");
	                }
	            }
	        }
	        else
	        {
		        asset = ImplementationUtils.getAssetByPath(catalogId, path);
	        }

	        boolean didExist = (asset != null);
	
	        if (false == didExist && CatalogingUtils.isFileExcluded(exclusionInfo, ppath))
	        {
	            throw new DamEspException(FaultCode.ItemExcluded, "file excluded");
	        }
	
	        // The asset cap counts only against new assets; updates of existing ones go ahead even
	        // when the cap is reached.
	        if (false == didExist && LicenseUtils.isAssetCapReached())
	        {
	            throw new DamEspException(FaultCode.NotSerialized, "The asset cap has been reached.");
	        }
	
	        // The file must be resolved here because the existence check below reads
	        // fileToProcess.
	        ensureOriginalModifiedTime(path);
	
	        if (false == fileToProcess.exists())
	        {
	            throw new DamEspException(FaultCode.ItemNotFound, "file " + path + " not found");
	        }
	
	        if (null == asset)
	        {
	            asset = new Asset();
	        }
	
	        // Path keywords are merged only for new assets. scanImage is true, so Last Modified is
	        // always refreshed from the file.
	        setupAsset(asset, path, path, true, didExist == false);
	
	        // New assets are reported to WatchFolderManager and the itemsAdded change status
	        // number is bumped before setupAssetId runs.
	        if (false == didExist)
	        {
	            WatchFolderManager.instance().notifyAssetAdded(catalogId, asset);
	        	Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.itemsAdded);
	        }
	
	        setupAssetId(asset);
	
	        // initialProcessing is set only for new assets, and scanImage for new assets or
	        // alwaysUpdate. No temporary preview is made, the run is not preview-only, the
	        // caller's partial-cataloging choice passes through and any custom preview is kept.
	        updateAsset(asset,
	                false == didExist,
	                false == didExist || whatToDoIfExists.equals(EHandleExistence.alwaysUpdate),
	                false,
	                false,
	                partiallyCatalogUnreadableFiles,
	                true);
	
	        if (false == didExist)
	        {
	            /* The new asset may not be retrievable from elasticsearch right away. Remember its path and id
	             * for a short while so the same file is not cataloged twice. */
	            ElasticSearchServer.setRecentlyAddedPathAndId(catalogId, path, asset.getAssetId());
	        }
	
	        if (log.isDebugEnabled())
	        {
	        	log.debug("addOrUpdateAsset finished processing " + path);
	        }
	
	        return new AddOrUpdateAssetResult(asset.getAssetId(), didExist == false);
    	}
    	finally
    	{
    		DB.clearHandle();
    	}
    }

    /**
     * Allocates a database id only when the asset has none, so existing assets keep theirs.
     * Database errors are rethrown as DamEspException, and the handle is cleared either way.
     */
    private void setupAssetId(Asset asset) throws DamEspException
    {
        if (null == asset.getAssetId())
        {
        	try
        	{
	            String id = new DB().getNewAssetId(Cache.getCachedCatalogInfo(catalogId).internalId);
	            asset.setAssetId(id);
        	}
        	catch (Exception e)
        	{
        		throw DamEspException.damEspExceptionForException(e);
        	}
        	finally
        	{
        		DB.clearHandle();
        	}
        }
    }

    /**
     * Returns the live map rather than a copy; refreshFieldDefinitions clears and refills this
     * same map in place.
     */
    public Map<String, FieldDefinition> getNameMapFieldDefinition()
    {
    	return this.nameMapFieldDefinition;
    }

    /**
     * Applies each catalog default only to fields the asset has no value for, so values from the
     * path or metadata take priority. Requires refreshFieldDefinitions to have loaded
     * defaultFieldValues.
     */
    private void processDefaultValues(Asset asset)
    {
        for (MultiValuedAttribute mva : defaultFieldValues)
        {
            String[] currentValues = asset.getMultiValuesForName(mva.getName());

            if (null == currentValues || 0 == currentValues.length)
            {
                asset.setValuesForName(mva.getName(), mva.getValues());
            }
        }
    }

    /**
     * Signals that cataloging finished and saved the asset but should run again. processingError
     * means the file was only partly cataloged; fileModified means its modification time moved
     * during processing. The asset id lets the caller retry that same asset.
     */
    public static class RetryException extends Exception
    {
    	private static final long serialVersionUID = 8046456184833155301L;
        public static enum ExceptionType
        {
            fileModified,
            processingError
        }

        private String assetId;
        private ExceptionType exceptionType;

        public RetryException(String assetId, String message, ExceptionType exceptionType)
        {
            super(message);
            this.assetId = assetId;
            this.exceptionType = exceptionType;
        }

        public String getAssetId()
        {
            return assetId;
        }

        public ExceptionType getExceptionType()
        {
            return exceptionType;
        }
    }

	/**
	 * Resolves the path and records its modification time only while fileToProcess is null, so
	 * later calls with any path do nothing. File.lastModified gives 0 for a file that does not
	 * exist.
	 */
	private void ensureOriginalModifiedTime(String path) throws Exception
	{
	    if (null == fileToProcess)
		{
			String nativePath = NativeAgent.resolvePath(path);
			fileToProcess = new File(nativePath);
	        originalModifiedTime = fileToProcess.lastModified();
		}
	}

    /**
     * Re-catalogs an existing asset by id. It refuses vault assets checked out by another user and
     * any locked asset, fetching only the lock status field to check. createPreviewOnly refreshes
     * just the file properties before updateAsset; otherwise full setup runs. Versioned vault
     * catalogs then get a thumbnail version for preview-only runs, or else a cataloged or edited
     * asset version depending on initialProcessing.
     */
    public void updateAssetById(String assetId, String newPath, String filesystemPath, boolean initialProcessing, boolean scanImage, boolean createTempPreviewIfNeeded,
    		                        boolean createPreviewOnly, boolean partiallyCatalogUnreadableFiles, boolean dontOverwriteCustomPreview) throws Exception
    {
    	try
    	{
	    	long timeRef = (new Date()).getTime();
	    	
	        Asset asset = ImplementationUtils.getAssetById(catalogId, assetId, null, this.username);
	        if (isVault() && ElasticSearchServer.isCheckedOutByAnother(this.catalogId, assetId, this.username))
	        {
	            throw new DamEspException(FaultCode.FileCheckedOut, "File is already checked out by another user");
	        }
	
	        Set<String> isLockedField = new HashSet<String>();
	        isLockedField.add("com.dalveza.portfolio.lockStatus");
	        Asset justForLockedStatus = ElasticSearchServer.getAssetById(this.catalogId, asset.getAssetId(), isLockedField, this.username);
	        if (null != justForLockedStatus && justForLockedStatus.isLocked())
	        {
	            throw new DamEspException(FaultCode.FileLocked, "Cannot update properties; asset is locked.");
	        }
	
	        if (createPreviewOnly)
	        {
	            // For vault catalogs, since the path may have changed, we set up the asset using the filesystemPath instead of portfolioLocationPath.
	            String pathForSetup = StorageUtil.isVaultCatalog(catalogId) ? filesystemPath : newPath;
				setupBasicFileProperties(asset, pathForSetup, scanImage);
	        }
	        else
	        {
	            setupAsset(asset, filesystemPath, newPath, scanImage, initialProcessing);
	        }

	        long now = (new Date()).getTime();
			log.debug("UpdateAssetById: Pre-scan processing: " + (now - timeRef));
	        timeRef = now;
	        
	        updateAsset(asset, initialProcessing, scanImage, createTempPreviewIfNeeded, createPreviewOnly, partiallyCatalogUnreadableFiles, dontOverwriteCustomPreview);
	        if (StorageUtil.isVersionedVaultCatalog(catalogId))
	        {
	            if (createPreviewOnly)
	            {
	                try
	                {
	                    ElasticSearchServer.createAssetThumbnailVersion(catalogId, asset.getAssetId(), null);
	                }
	                catch (Exception e)
	                {
	                    log.error("Failed to update thumbnail content for assetId: " + asset.getAssetId(), e);
	                }
	            }
	            else
	            {
	                ImplementationUtils.createAssetVersionIfVaultBasedCatalog(asset,
	                        (initialProcessing ? AssetVersion.AssetVersionCause.cataloged : AssetVersion.AssetVersionCause.edited),
	                        null,
	                        catalogId,
	                        username,
	                        nameMapFieldDefinition,
	                        null);
	            }
	        }
    	}
    	finally
    	{
    		DB.clearHandle();
    	}
    }

	/**
	 * Reads the file's embedded metadata into a new asset that carries only the given id, with no
	 * preview storage and no saving. It sets fileToProcess directly and runs processFile
	 * metadata-only. Document text indexing is switched off meanwhile and restored in finally,
	 * even if processing throws. getOldFileValues calls it on a pooled cataloger.
	 */
	public Asset extractMetadata(String assetId, String filesystemPath) throws Exception
    {
    	Asset asset = new Asset();
    	asset.setAssetId(assetId);
    	fileToProcess = new File(filesystemPath);

    	boolean oldIndexDocumentText = options.getIndexDocumentText();

    	try
    	{
	    	options.setIndexDocumentText(false);
	    	processFile(asset, false, false, false, true, false, false);
    	}
    	finally
    	{
    		DB.clearHandle();
    	    options.setIndexDocumentText(oldIndexDocumentText);
    	}

    	return asset;
    }


    /**
     * Loaded by refreshDiskPreviewInfo. While it is null, generateCatalogingRequest requests
     * neither a disk preview nor quick XMP; processFile and setCustomPreview require it loaded.
     */
    private DiskPreviewInfo diskPreviewInfo = null;

    /**
     * Groups the catalog's extract-type mappings by the tag of their metadata definition, with a
     * leading xap rewritten to xmp, so processFile can find mappings by each extracted item's
     * label. Mappings whose definition id is unknown are dropped. Example: definitions tagged
     * xap:Rating and xmp:Rating end up in one set under xmp:Rating.
     */
    private Map<String, Set<MetadataMapping>> getExtractMappings() throws Exception
    {
        List<MetadataMapping> all = null;

        DB db = new DB();

        List<MetadataDefinition> definitions;

        try
        {
            all = db.getMetadataMappings(Cache.getCachedCatalogInfo(catalogId).internalId);
            definitions = null;
        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to get metadata definitions", e);
        }

        try
        {
            definitions = db.getMetadataDefinitions();
        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to get metadata definitions", e);
        }

        // Indexing definitions by id lets each mapping resolve its tag with one lookup.
        Map<String, MetadataDefinition> idMapDefinition = new HashMap<String, MetadataDefinition>();
        for (MetadataDefinition md : definitions)
        {
            idMapDefinition.put(md.getId(), md);
        }

        Map<String, Set<MetadataMapping>> result = new HashMap<String, Set<MetadataMapping>>();
        for (MetadataMapping m : all)
        {
            if (MetadataMappingType.extract.equals(m.getType()))
            {
                MetadataDefinition md = idMapDefinition.get(m.getMetadataDefinitionId());
                if (md == null)
                {
                    continue;
                }

                String label = changeXmpLabel("xap", "xmp", md.getTag());
                Set<MetadataMapping> metadataMappingSet = result.get(label);

                if (null == metadataMappingSet)
                {
                	metadataMappingSet = new HashSet<MetadataMapping>();
                	result.put(label, metadataMappingSet);
                }

                metadataMappingSet.add(m);
            }
        }

        return result;
    }


    /**
     * Returns only the embed-type mappings of this catalog; getOldFileValues uses them to write
     * current values into the stored file before reading it back.
     */
    private List<MetadataMapping> getEmbedMappings() throws Exception
    {
        List<MetadataMapping> all = null;

        DB db = new DB();
        try
        {
            all = db.getMetadataMappings(Cache.getCachedCatalogInfo(catalogId).internalId);
        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to get metadata definitions", e);
        }

        List<MetadataMapping> result = new ArrayList<MetadataMapping>();
        for (MetadataMapping mm : all)
        {
            if (MetadataMappingType.embed == mm.getType())
            {
                result.add(mm);
            }
        }

        return result;
    }

    /**
     * Replaces prefix at the start of label with newPrefix; other labels come back unchanged. Only
     * leading characters are compared, so xapMM:DocumentID also becomes xmpMM:DocumentID, while
     * dc:title stays as it is.
     */
    private String changeXmpLabel(String prefix, String newPrefix, String label)
    {
        if (label.startsWith(prefix))
        {
            label = newPrefix + label.substring(prefix.length());
        }
        return label;
    }

    // metadata label (e.g. xmp:Blah) -> extract mappings
    Map<String, Set<MetadataMapping>> labelMapMetadataMapping = null;

    // default values per field
    List<MultiValuedAttribute> defaultFieldValues = null;

    // field sys name -> field definition
    Map<String, FieldDefinition> nameMapFieldDefinition = new HashMap<String, FieldDefinition>();

    // field sys name -> set of predefined values
    Map<String, Set<String>> predefinedValueSets = new HashMap<String, Set<String>>();

    // field id -> field definition
    Map<String, FieldDefinition> idMapFieldDefinition = new HashMap<String, FieldDefinition>();

    /**
     * Loaded by refreshSmartKeywordsSettings; catalogAsset reads it to decide whether to queue
     * keyword suggestions for new assets.
     */
    private SmartKeywordsSettings smartKeywordsSettings;

    /**
     * Rebuilds the name and id field maps, the predefined value sets and the default values from
     * the database. The maps are cleared first, so a load failure leaves them empty. For fields
     * limited to predefined values, the values are loaded and copied into a sorted set, with
     * nested values flattened for hierarchical fields. They are then cleared from the definition
     * object, leaving the set as the only copy.
     */
    private void refreshFieldDefinitions() throws Exception
    {
        nameMapFieldDefinition.clear();
        idMapFieldDefinition.clear();
        predefinedValueSets.clear();

        List<FieldDefinition> fdList = null;

        DB db = new DB();

        try
        {
            fdList = db.getFieldDefinitions(Cache.getCachedCatalogInfo(catalogId).internalId);
        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to get field definitions", e);
        }

        Set<FieldDefinition> fdSet = new HashSet<FieldDefinition>();
        for (FieldDefinition fd : fdList)
        {
            nameMapFieldDefinition.put(fd.getSystemName(), fd);
            idMapFieldDefinition.put(fd.getId(), fd);
            if (fd.getUsePredefinedOnly())
            {
                fdSet.add(fd);
            }
        }

        db.populatePredefinedValues(fdSet, false);

        for (FieldDefinition fd : fdSet)
        {
            Set<String> set = predefinedValueSets.get(fd.getSystemName());

            if (null == set)
            {
                // CASE_INSENSITIVE_ORDER makes membership ignore case, so Red and red count as one
                // predefined value.
                set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            }

            List<String> predefinedValues = fd.isHierarchical() ?
            							        fd.getAllValueStringsForNestedPredefinedValues() :
            							        fd.getPredefinedValues();

            for (String v : predefinedValues)
            {
                set.add(v);
            }

            predefinedValueSets.put(fd.getSystemName(), set);

            fd.getPredefinedValues().clear();
        }
        defaultFieldValues = db.getDefaultFieldValues(Cache.getCachedCatalogInfo(catalogId).internalId);
    }

    /**
     * Sets nativePreviewPath: the configured preview folder, resolved natively, when disk previews
     * are enabled; otherwise the work folder, then previews, then the catalog name. Example: work
     * folder W and catalog Photos give W followed by previews and Photos, joined with the path's
     * separator.
     */
    private void refreshDiskPreviewInfo() throws Exception
    {
        diskPreviewInfo = ImplementationUtils.getDiskPreviewInfo(catalogId);

        if (diskPreviewInfo != null && diskPreviewInfo.isDiskPreviewsEnabled())
        {
            nativePreviewPath = NativeAgent.resolvePath(diskPreviewInfo.getDiskPreviewPath());
        }
        else
        {
            PortfolioPath path = new PortfolioPath(GlobalSettingsManager.getWorkFolder(true));
            String catalogName = Cache.getCachedCatalogInfo(catalogId).catalogName;
            nativePreviewPath = path.appendSingleComponent("previews").appendSingleComponent(catalogName).toString();
        }
    }

    /**
     * Reloads smart keyword settings; updateSettingsForChangesToConfiguration calls it only when
     * their change status number moves.
     */
    private void refreshSmartKeywordsSettings() throws Exception
    {
    	smartKeywordsSettings = new DB().getSmartKeywordsSettings(Cache.getCachedCatalogInfo(catalogId).internalId);
    }

    /**
     * Must run before cataloging. It first reloads every cached setting whose change status number
     * moved, then records the root folder data.
     */
    public void initializeCataloging(long catalogingOptionsId, String rootGlobalPath, long accessProtocols) throws Exception
    {
        updateSettingsForChangesToConfiguration();
        initializeRootFolderSpecificData(catalogingOptionsId, rootGlobalPath, accessProtocols);
    }

    /**
     * Path exclusion rules loaded by updateSettingsForChangesToConfiguration; they are checked
     * only for assets not yet in the catalog.
     */
    ExclusionInfo exclusionInfo = null;
    private long m_catalogOptionsId = 0;
    private long m_accessProtocols = 0;
    private String m_rootGlobalPath = null;

    /**
     * Returns early when the options id, access protocols and root path all match the stored ones,
     * with two null paths counting as equal. Otherwise it stores them and drops one trailing
     * separator from the root path. Example: with separator '/', '/Vol/Photos/' is stored as
     * '/Vol/Photos', so a later call with either form matches.
     */
    private void initializeRootFolderSpecificData(long catalogingOptionsRID, String rootGlobalPath, long accessProtocols) throws Exception
    {
        if (catalogingOptionsRID     == m_catalogOptionsId &&
            accessProtocols          == m_accessProtocols &&
            ((rootGlobalPath == null && m_rootGlobalPath == null) ||
             (rootGlobalPath != null && m_rootGlobalPath != null && rootGlobalPath.equals(m_rootGlobalPath))))
        {
            return;
        }

        m_accessProtocols = accessProtocols;

        m_rootGlobalPath = null;
        if (null != rootGlobalPath)
        {
            m_rootGlobalPath = rootGlobalPath;
            PortfolioPath ppath = new PortfolioPath(rootGlobalPath);
            // The length check keeps charAt from running on an empty root path.
            if (rootGlobalPath.length() > 0 && rootGlobalPath.charAt(rootGlobalPath.length() - 1) == ppath.getSeparator())
            {
                m_rootGlobalPath = rootGlobalPath.substring(0, rootGlobalPath.length() - 1);
            }
        }

        m_catalogOptionsId = catalogingOptionsRID;
    }

    /**
     * Shared core of every cataloging path. It optionally processes the file, applies defaults,
     * saves vault content, saves the asset and dispatches the cataloged event. fileToProcess must
     * already be set. Media processing failures are logged, not thrown, so the asset is still
     * saved with whatever was gathered. For non-vault catalogs it ends by throwing RetryException,
     * after saving, when the file was partly cataloged or its modification time changed.
     */
    private void updateAsset(Asset asset, boolean initialProcessing, boolean scanImage, boolean createTempPreviewIfNeeded,
    						 boolean createPreviewOnly, boolean partiallyCatalogUnreadableFiles, boolean dontOverwriteCustomPreview) throws Exception
    {
    	if (fileToProcess == null)
    	{
    		// we need to have a file to process
    		throw new Exception("internal error - cataloger not set up with file to process");
    	}
    	
        long timeRef = (new Date()).getTime();
        // A missing Flags value counts as 0, meaning no custom preview.
        int flags = 0;
        String tmp = asset.getSingleValueForName("Flags");
        if (tmp != null)
        {
            flags = Integer.valueOf(tmp);
        }
        // flag bit 8 marks a custom preview
        boolean hasCustomPreview = (flags & 8) != 0;
        boolean wasPartiallyCataloged = false;

        if (scanImage)
        {
        	// Unless told to keep it, remove the "custom preview" state, and generate a preview
            if (hasCustomPreview && false == dontOverwriteCustomPreview)
            {
            	flags &= ~8;
                asset.setAttributeValue("Flags", flags);
                hasCustomPreview = false;
            }

            // If the asset doesn't have a custom preview, update the preview, else just get the metadata
            if (false == hasCustomPreview)
            {
                // Seeded with the caller's choice so that, if processFile throws, a request for
                // partial cataloging still ends in a processingError retry.
                wasPartiallyCataloged = partiallyCatalogUnreadableFiles;
                try
                {
                    // mergeIfVault is true only for rescans, so vault rescans merge fresh file
                    // metadata with values edited since the last scan.
                    wasPartiallyCataloged = processFile(asset, createTempPreviewIfNeeded, createPreviewOnly,  partiallyCatalogUnreadableFiles, false,
                                                        false == initialProcessing, initialProcessing);
                }
                catch (Exception e)
                {
                    log.error("Catalog.processFile failed for asset " + asset.getAssetId(), e);
                }
            }
            else
            {
                try
                {
                    // Keeps the custom thumbnail by requesting metadata only; vault merging is
                    // requested here regardless of initialProcessing.
                    processFile(asset, false, false, false, true, true, false);
                }
                catch (Exception e)
                {
                    log.error("Catalog.processFile failed for asset " + asset.getAssetId() + " with custom preview", e);
                }
                asset.setAttributeValue("FullyCataloged", false);
            }
        }

        long now = (new Date()).getTime();
		log.debug("UpdateAssetById: Media processing: " + (now - timeRef));
        timeRef = now;
        
        // Defaults fill empty fields only on a first full scan and after extraction, so extracted
        // and path values take priority.
        if (scanImage && false == createPreviewOnly && initialProcessing)
        {
            processDefaultValues(asset);
        }

        if (scanImage && false == createPreviewOnly)
        {
            // A full scan clears PlaceHolder; preview-only runs leave it as it was.
            asset.setAttributeValue("PlaceHolder", false);
        }

        List<MultiValuedAttribute> nonEsAttributes = new ArrayList<MultiValuedAttribute>();

        // Vault content is stored before the asset is saved, and contentVersion keeps the id for
        // addAsset.
        if (isVault() && false == createPreviewOnly)
        {
        	contentVersion = saveContents(this.fileToProcess, asset, initialProcessing);
        }

        boolean refresh = !("AutoSync".equalsIgnoreCase(username));  // Skip the index refresh for AutoSync updates
        nonEsAttributes = ElasticSearchServer.saveAsset(asset, catalogId, nameMapFieldDefinition, refresh);

        // Attributes the index did not take are persisted through a database transaction on a copy
        // holding only the id and those attributes; any failure is rethrown as DamEspException.
        if (false == nonEsAttributes.isEmpty())
        {
            try
            {
                Asset tmpAsset = asset;
                tmpAsset = new Asset();
                tmpAsset.setAssetId(asset.getAssetId());
                tmpAsset.setAttributes(nonEsAttributes.toArray(new MultiValuedAttribute[0]));
                new DB.UpdateAssetTransaction(catalogId, tmpAsset).execute();
            }
            catch (Exception e)
            {
                throw DamEspException.damEspExceptionForException(e);
            }
            finally
            {
            	DB.clearHandle();
            }
        }

        // The cataloged event fires only on initial processing and only after the asset and its
        // leftover attributes are saved.
        if (initialProcessing)
        {
        	new AssetCatalogedEvent(catalogId, asset.getAssetId()).dispatch();
        }
        
        now = (new Date()).getTime();
		log.debug("UpdateFile: Post-scan processing: " + (now - timeRef)  + ". wasPartiallyCataloged = " + wasPartiallyCataloged);
        // Vault catalogs skip both retry checks. For other catalogs, partial cataloging takes
        // precedence over a time change. Example: a time captured as 1000 and a file now at 1500
        // give a fileModified retry.
        if (false == isVault())
        {
	        // If the file didn't get full cataloging processing, throw a processing error
	        if (wasPartiallyCataloged)
	        {
	            throw new RetryException(asset.getAssetId(), "updateAsset: partially cataloged [" + asset.getSingleValueForName("Path") + "]",
	                    RetryException.ExceptionType.processingError);
	
	        }
	        // Otherwise, if the file got modified while we were reading from it, throw a processing error
	        else if (fileToProcess.lastModified() != originalModifiedTime)
	        {
	            throw new RetryException(asset.getAssetId(), "updateAsset: file modified during processing [" + asset.getSingleValueForName("Path") + "]",
	                    RetryException.ExceptionType.fileModified);
	        }
        }
    }

    /**
     * Native folder for previews, chosen by refreshDiskPreviewInfo.
     */
    String nativePreviewPath = null;

    boolean usingTempPreviews = false;

    /**
     * Maps the media processor's colorspace names to numeric Color Mode values; stringToColorModel
     * returns 0 for any name not listed.
     */
    static Map<String, Integer> stringMapToColorModel = null;
    static {
        stringMapToColorModel = new HashMap<String, Integer>();
        stringMapToColorModel.put("BlackWhite", 1);
        stringMapToColorModel.put("Grayscale", 2);
        stringMapToColorModel.put("RGB", 3);
        stringMapToColorModel.put("CMYK", 4);
        stringMapToColorModel.put("YUV", 5);
        stringMapToColorModel.put("LAB", 6);
        stringMapToColorModel.put("YCCK", 7);
        stringMapToColorModel.put("CFA", 8);
        stringMapToColorModel.put("Linear", 9);
        stringMapToColorModel.put("Multispectral", 10);
    }

    /**
     * Example: CMYK gives 4, while an unlisted or null name gives 0, which processFile treats as
     * no color mode.
     */
    static int stringToColorModel(String s)
    {
        Integer t = stringMapToColorModel.get(s);
        if (t != null)
        {
            return t;
        }
        else
        {
            return 0;
        }
    }

    static void resolveIptcEncoding(List<Metadata> xmpMetadata, List<Metadata> iptcMetadata)
    {
        // Intentionally does nothing.
    }

    /**
     * Converts the asset's attributes into a ValueMap, skipping attributes with no field
     * definition and passing each field's predefined value set along. Example for a type 4 field:
     * [10, 20] becomes one entry, 10 and 20 joined by a tab; [10] stays 10; an empty array adds
     * nothing.
     */
    private ValueMap assetToValueMap(Asset asset)
    {
        ValueMap valueMap = new ValueMap();

        if (asset.getAttributes() != null)
        {
            for (MultiValuedAttribute mva : asset.getAttributes())
            {
                FieldDefinition fd = nameMapFieldDefinition.get(mva.getName());
                if (fd != null)
                {
                	Set<String> predefinedValues = predefinedValueSets.get(fd.getSystemName());
                    String[] values = mva.getValues();
                    // type 4 fields hold a pair of values, joined with a tab
                    if (fd.getType() == 4)
                    {
                        String v = null;
                        if (values.length >= 1)
                        {
                            v = values[0];
                        }
                        if (values.length >= 2)
                        {
                            v = v + '\t';
                            v = v + values[1];
                        }
                        if (v != null)
                        {
                            valueMap.addValue(v, fd, predefinedValues);
                        }
                    }
                    else
                    {
                        valueMap.addValues(Arrays.asList(mva.getValues()), fd, predefinedValues);
                    }
                }
            }
        }

        return valueMap;
    }

    /**
     * Returns the field values the file held before the current edit. A vault checkout may have
     * stored them already. Otherwise the stored file is acquired, the asset's current public
     * properties are embedded into it with the embed mappings, and its metadata is read back by a
     * pooled cataloger. If the query does not return exactly one asset, embedding is skipped with
     * a log entry. The cataloger and the acquired path are both released in finally.
     */
    private ValueMap getOldFileValues(String catalogId, Asset asset) throws Exception
    {
        Asset fileMetadata = ElasticSearchServer.getOriginalFileMetadataFromCheckout(catalogId, asset.getAssetId());
        if (fileMetadata == null)
        {
            String path = StorageUtil.acquirePathForAsset(asset, Cache.getCachedCatalogInfo(catalogId), true);
            Cataloger cataloger = null;
            try
            {
                cataloger = CatalogerPool.catalogerForCatalog(catalogId);

                // embed simple metadata
                AssetQueryResults aqr =
                    ElasticSearchServer.getPublicAssetQueryResults(catalogId, ImplementationUtils.getGetAssetByIdQuery(asset.getAssetId()), new AssetQueryResultOptions());
                if ((aqr != null) && (aqr.getAssets() != null) && (aqr.getAssets().length == 1))
                {
                    MetadataEmbedder me = new MetadataEmbedder();
                    me.embed(catalogId, path, aqr.getAssets()[0], getEmbedMappings());
                }
                else
                {
                    log.error("Unable to retrieve public properties for asset " + asset.getAssetId());
                }


                fileMetadata = cataloger.extractMetadata(asset.getAssetId(), path);
            }
            finally
            {
                CatalogerPool.returnCataloger(cataloger);
                StorageUtil.releasePath(path, Cache.getCachedCatalogInfo(catalogId));
            }
        }

        return assetToValueMap(fileMetadata);
    }

    /**
     * Sends the media processing request and writes the results into asset. It returns true only
     * when the file came back as an icon, its extension is supported and partial cataloging was
     * asked for. metadataOnly skips thumbnail and preview storage. Extracted metadata replaces
     * every extractable field, except path keywords kept on initial processing, and vault rescans
     * merge the result with interim and old file values. Without extraction, only XMP is parsed,
     * for panorama detection.
     */
    private boolean processFile(Asset asset, boolean createTempPreviewIfNeeded, boolean createPreviewOnly,
                                boolean partiallyCatalogUnreadableFiles, boolean metadataOnly, boolean mergeIfVault, boolean initialProcessing) throws Exception
    {
        boolean makePreview = false;
        boolean wasPartiallyCataloged = false;
        MediaProcessingResponse response = null;
        String path = getPathForMediaProcessing(asset);
        if (null == path)
        {
            throw new Exception("Path attribute of asset may not be null");
        }

        // release the database connection while waiting to send the request
        DB.clearHandle();

        if (metadataOnly)
        {
            MediaProcessingRequest request = generateCatalogingRequest(path, false, false == createPreviewOnly); 
            response = MediaProcessor.sendRequest(request);
        }
        else
        {
            // A preview is requested when disk previews are enabled or a temporary one is asked
            // for; generateCatalogingRequest still adds it only if diskPreviewInfo is loaded.
            if (diskPreviewInfo.isDiskPreviewsEnabled() || createTempPreviewIfNeeded)
            {
                makePreview = true;
            }
            MediaProcessingRequest request = generateCatalogingRequest(path, makePreview, false == createPreviewOnly);
            response = MediaProcessor.sendRequest(request);

	        // Thumbnail and corruption flags are updated unless a preview-only run got only an
	        // icon back; in that case the old thumbnail stays.
	        if ((false == response.getIconOnly()) || (false == createPreviewOnly))
            {
	            MediaProcessingResponse.Component comp = response.getComponent(kComponent_Thumbnail);
	
	            if ((comp != null) && (comp.content != null) && (comp.content.length > 0))
	            {
	                asset.setAttributeValue("Thumbnail", Base64.encodeBase64String(comp.content));
	                asset.setAttributeValue("Thumbnail Size", options.getThumbnailSize());
	            }
	
	            // An icon-only result for a supported extension means the file could not be read.
	            // It is either reported for retry through the return value or flagged CorruptFile.
	            // An unsupported extension gets neither flag.
	            if (response.getIconOnly())
	            {
	                String extension = new PortfolioPath(path).getExtension();
	                if (MediaTypes.isExtensionSupported(extension))
	                {
	                    if (partiallyCatalogUnreadableFiles)
	                    {
	                        wasPartiallyCataloged = true;
	                    }
	                    else
	                    {
	                        asset.setAttributeValue("CorruptFile", true);
	                    }
	                }
	            }
	            else
	            {
	                asset.setAttributeValue("CorruptFile", false);
	            }
	            asset.setAttributeValue("FullyCataloged", wasPartiallyCataloged);
            }

            // A returned disk preview is stored as the asset's still preview.
            MediaProcessingResponse.Component comp = response.getComponent(kComponent_Disk_Preview);
            if (comp != null && comp.content != null && comp.content.length > 0)
            {
                ServerPreviewUtils.createStillPreview(catalogId, asset.getAssetId(), new ByteArrayInputStream(comp.content), comp.content.length);
            }
        }

        ValueMap interimValues = null;
        ValueMap oldFileValues = null;
        // Vault rescans snapshot the asset's values before metadata overwrites them; mergeValues
        // treats this snapshot as the interim values.
        if (isVault() && mergeIfVault)
        {
            interimValues = assetToValueMap(asset);
        }

        List<Metadata> metadataList = new ArrayList<Metadata>();

        MediaProcessingResponse.Component infocomp = response.getComponent(kComponent_GeneralInfo);
        if (infocomp != null)
        {
        	GeneralInfo info = new GeneralInfo();
        	info.fromXml(infocomp.text);

            // Color Mode is set only for a recognized colorspace. Width, height, band count and
            // page count are always written, and resolutions only when non-zero.
            int colormodel = stringToColorModel(info.colorspace);
            if (colormodel > 0 && colormodel < 99)
            {
                asset.setAttributeValue("Color Mode", colormodel);
	        }
            asset.setAttributeValue("Number of Bands", info.numberOfBands);
            if (info.hres != 0)
            {
	            asset.setAttributeValue("Horizontal Resolution", String.valueOf(info.hres));
            }
            if (info.vres != 0)
            {
	            asset.setAttributeValue("Vertical Resolution", String.valueOf(info.vres));
            }
            asset.setAttributeValue("Width", info.width);
            asset.setAttributeValue("Height", info.height);
            asset.setAttributeValue("MultipageCount", info.nimages);

            // Bit depth is not written to a field directly. It becomes a generalInfo/bitDepth
            // metadata item, so an extract mapping decides which field receives it.
            if (info.bitDepth > 0)
            {
            	metadataList.add(new Metadata("generalInfo/bitDepth", Long.valueOf(info.bitDepth), false));
            }
        }

        if (false == createPreviewOnly && options.getExtractMetadata())
        {
            if (isVault() && mergeIfVault)
            {
                oldFileValues = getOldFileValues(catalogId, asset);
            }

            // EXTRACT THE METADATA
            List<Metadata> iptcMetadata = new ArrayList<Metadata>();
            List<Metadata> xmpMetadata = new ArrayList<Metadata>();
            MediaProcessingResponse.Component iptccomp = response.getComponent(kComponent_Iptc);
            if (iptccomp != null)
            {
            	response.getIptcMetadata(iptccomp.text, iptcMetadata);
            }

            MediaProcessingResponse.Component xmpcomp = response.getComponent(kComponent_Xmp);
            if (xmpcomp != null)
            {
            	response.getXmpMetadata(xmpcomp.text, xmpMetadata);
            }

            resolveIptcEncoding(xmpMetadata, iptcMetadata);

            // Items are mapped in list order: bit depth, IPTC, geo, Office, movie, XMP, then EXIF.
            metadataList.addAll(iptcMetadata);

            MediaProcessingResponse.Component exifcomp = response.getComponent(kComponent_Exif);
            List<Metadata> exifMetadata = new ArrayList<Metadata>();
            if (exifcomp != null)
            {
            	response.getExifMetadata(exifcomp.text, exifMetadata);
            }

            MediaProcessingResponse.Component geocomp = response.getComponent(kComponent_Geo);
            if (geocomp != null)
            {
            	response.getGeoMetadata(geocomp.text, metadataList);
            }

            MediaProcessingResponse.Component officecomp = response.getComponent(kComponent_MsOfficeMetadata);
            if (officecomp != null)
            {
            	response.getOfficeMetadata(officecomp.text, metadataList);
            }

            MediaProcessingResponse.Component moviecomp = response.getComponent(kComponent_MovieMetadata);
            if (moviecomp != null)
            {
            	response.getMovieMetadata(moviecomp.text, metadataList);
            }

            metadataList.addAll(xmpMetadata);
            metadataList.addAll(exifMetadata);

            // valueMap starts from the asset's current values, and each extractable field is then
            // emptied so that only this scan's metadata fills it. On initial processing, the
            // Keywords set is saved first because it holds the keywords setupAsset took from the
            // path.
            ValueMap valueMap = assetToValueMap(asset);

            ValueSet keywordsFromPath = null;

            // clear old values
            Set<String> extractableFieldNames = null;
            extractableFieldNames = getExtractableFieldNames();

            for (String fieldName : extractableFieldNames)
            {
                if (initialProcessing)
                {
	                if (fieldName.equals("Keywords"))
	                {
	                    keywordsFromPath = valueMap.getValueSet(fieldName);
	                }
                }
                valueMap.setValueSet(fieldName, null);
            }

            // The asset's attributes are rebuilt from valueMap at the end, so they are cleared
            // here.
            asset.clearAttributes();

            for (Metadata m : metadataList)
            {
                // Lookup tries the exact label, then its xap-to-xmp form, matching how
                // getExtractMappings keyed the sets. Items with no mapping are ignored, and one
                // item can feed several fields.
                Set<MetadataMapping> mappingSet = labelMapMetadataMapping.get(m.name);

                if (null == mappingSet)
                {
	                if (m.name.startsWith("xap"))
	                {
	                	mappingSet = labelMapMetadataMapping.get(changeXmpLabel("xap", "xmp", m.name));
	                }

	                if (null == mappingSet)
	                {
	                    continue;
	                }
                }

                for (MetadataMapping mapping : mappingSet)
                {
	                FieldDefinition fieldDefinition = idMapFieldDefinition.get(mapping.getFieldDefinitionId());
	
	                if (fieldDefinition == null)
	                {
	                    continue;
	                }

	                Set<String> predefinedValues = predefinedValueSets.get(fieldDefinition.getSystemName());
	
	                String value = null;
	
	                try
	                {
	                    // Rationals keep their textual form for type 0 fields and become a double
	                    // otherwise. Dates are written as intermediate strings. Date strings lose
	                    // all whitespace and are skipped if unparsable. Strings are cut to the
	                    // field's maximum length when it is positive. Example: a maximum of 5
	                    // turns Sunset Beach into Sunse.
	                    switch (m.getType())
	                    {
	                        case rational:
	                        {
	                            if (fieldDefinition.getType() == 0)
	                            {
	                                value = m.getValue().toString();
	                            }
	                            else
	                            {
	                                value = String.valueOf(m.asDouble());
	                            }
	                            break;
	                        }
	                        case date:
	                        {
	                            value = DateUtils.dateToString((Date) m.getValue(), true) /* intermediate */;
	                            break;
	                        }
	                        case date_string:
	                        {
	                        	value = m.getValue().toString().replaceAll("\\s+", "");
	                            Date d = DateUtils.stringToDate2(value, false);
	                            if (null == d)
	                            {
	                                // This continue leaves the switch and moves on to the next
	                                // mapping, adding nothing for this one.
	                                continue;
	                            }
	                            value = DateUtils.dateToString(d, true);
	                            break;
	                        }
	                        case string:
	                        {
	                            value = m.getValue().toString();
	
	                            if (fieldDefinition.getMaxLength() > 0 && value.length() > fieldDefinition.getMaxLength())
	                            {
	                                value = value.substring(0, fieldDefinition.getMaxLength());
	                            }
	                            break;
	                        }
	                        default:
	                        {
	                            value = m.getValue().toString();
	                            break;
	                        }
	                    }
	
	                    valueMap.addValue(value, fieldDefinition, predefinedValues);
	                }
	                catch (Exception e)
	                {
	                    // A value the field rejects is logged and skipped, so one bad item does
	                    // not stop the remaining mappings.
	                    log.error("Error assigning metadata value '" + m.value + "' to field " + fieldDefinition.getSystemName(), e);
	
	                }
                }
            }

            if (isVault() && mergeIfVault)
            {
                valueMap = mergeValues(interimValues, oldFileValues, valueMap, extractableFieldNames, nameMapFieldDefinition, predefinedValueSets);
            }

            if (false == createPreviewOnly && options.getIndexDocumentText())
            {
            	MediaProcessingResponse.Component comp = response.getComponent(kComponent_DocText);
	            if (comp != null && comp.text != null)
	            {
	                // Document text goes to the Document Text field with no predefined value
	                // check.
	                valueMap.addValue(
	                    comp.text,
	                    nameMapFieldDefinition.get("Document Text"),
	                    null /* doctext is not predefined values */);
	            }
            }

            // add the keywords taken from the path back to the extracted keywords
            for (String fieldName : extractableFieldNames)
            {
                // Restores the saved path keywords alongside the extracted ones, creating the
                // Keywords set when extraction produced none. Every extractable field's set is
                // written back, including ones left null.
                ValueSet newValues = valueMap.getValueSet(fieldName);
                if ("Keywords".equals(fieldName) && keywordsFromPath != null)
                {
	                List<String> keywordsFromPathValues = keywordsFromPath.getValues();
	                if (newValues == null)
	                {
	                    newValues = valueMap.ensureValueSet(nameMapFieldDefinition.get(fieldName));
	                }
	
	                for (String keyword : keywordsFromPathValues)
	                {
	                    newValues.addValue(keyword, true);
	                }
                }
                
                valueMap.setValueSet(fieldName, newValues);
            }

            asset.setAttributes(valueMap.toMultiValuedAttributeArray());
        }
        else
        {
            // Metadata was not extracted, but still collect the XMP
	        MediaProcessingResponse.Component xmpcomp = response.getComponent(kComponent_Xmp);
	        // Without metadata extraction, XMP is still parsed into metadataList so setIsPanoramic
	        // can see panorama tags; none of it reaches the asset's fields.
	        if (xmpcomp != null)
	        {
	        	response.getXmpMetadata(xmpcomp.text, metadataList);
	        }
        }
        
        // Panorama detection and geometry run on every path through processFile, preview-only runs
        // included.
        setIsPanoramic(metadataList, asset);
        GeoMetadataUtilities.setGeometryForAsset(asset);

        return wasPartiallyCataloged;
    }

    /**
     * Marks the asset panoramic when any item's name contains GPano:ProjectionType or an
     * isSpherical item is Boolean true. The flag is only ever set here, never cleared.
     */
    private void setIsPanoramic(List<Metadata> metadataList, Asset asset)
    {
        for (Metadata metadata : metadataList)
        {
            if ((metadata.name.contains("GPano:ProjectionType")) ||
                ("isSpherical".equals(metadata.name) && Boolean.TRUE.equals(metadata.value)))
            {
                asset.setAttributeValue("com.dalveza.portfolio.isPanoramic", Boolean.TRUE.toString());
                break;
            }
        }
    }

    /**
     * System names of every field that some extract mapping targets. processFile empties these
     * before applying new metadata, and mergeValues merges only these by delta.
     * labelMapMetadataMapping must already be loaded.
     */
    private Set<String> getExtractableFieldNames()
    {
        Set<String> result = new HashSet<String>();

        for (Map.Entry<String, Set<MetadataMapping>> entry : labelMapMetadataMapping.entrySet())
        {
        	Set<MetadataMapping> mappings = entry.getValue();
        	for (MetadataMapping mapping : mappings)
        	{
        		FieldDefinition fd = idMapFieldDefinition.get(mapping.getFieldDefinitionId());
	            if (fd != null)
	            {
	                result.add(fd.getSystemName());
	            }
        	}
        }

        return result;
    }

    /**
     * Fields that mergeValues always takes from the freshly read file, even though they are not
     * extractable; processFile writes them from general info.
     */
    private static final Set<String> fileValueFields;
    static
    {
        fileValueFields = new HashSet<String>();
        fileValueFields.add("Color Mode");
        fileValueFields.add("Width");
        fileValueFields.add("Height");
        fileValueFields.add("Horizontal Resolution");
        fileValueFields.add("Vertical Resolution");
        fileValueFields.add("MultipageCount");
    }

    private static boolean alwaysUseFileValues(String fieldName)
    {
        return fileValueFields.contains(fieldName);
    }

    /**
     * Computes what changed from the old value set vs1 to the new set vs2: values found only in
     * vs2 go to adds, values found only in vs1 go to deletes, and a null set counts as empty.
     * Example: old {a, b} and new {b, c} give adds {c} and deletes {a}.
     */
    private static void getDelta(ValueSet vs1, ValueSet vs2, Set<String> adds, Set<String> deletes)
    {
        if (vs1 != null && vs2 != null)
        {
            Set<String> vs1Set = new HashSet<String>(vs1.getValues());
            Set<String> vs2Set = new HashSet<String>(vs2.getValues());
            for (String value : vs2Set)
            {
                if (!vs1Set.remove(value))
                {
                    adds.add(value);
                }
            }
            for (String value : vs1Set)
            {
                deletes.add(value);
            }
        }
        else if (vs1 != null)
        {
            deletes.addAll(vs1.getValues());
        }
        else if (vs2 != null)
        {
            adds.addAll(vs2.getValues());
        }
    }

    /**
     * Applies a delta to values in place. Multi-valued fields lose the deleted values and gain the
     * added ones. Single-valued fields are replaced by the adds when anything changed. Example:
     * single-valued {x} with adds {y} and deletes {a} gives {y}; with an empty delta, {x} stays.
     */
    private static void applyDelta(Set<String> adds, Set<String> deletes, Set<String> values, FieldDefinition fieldDef)
    {
        if (fieldDef.isMultivalued())
        {
	        values.removeAll(deletes);
        }
        else if (!deletes.isEmpty() || !adds.isEmpty())
        {
	        values.clear();
        }
        values.addAll(adds);
    }

    /**
     * Three-way merge for vault rescans. interim holds the asset's values before the scan,
     * oldFileValues the values the file had before, and fileValues the values it has now.
     * Non-extractable fields take the file value when listed in fileValueFields and the interim
     * value otherwise. Extractable fields keep interim values and apply only what changed in the
     * file. Example, multi-valued: interim {a, x}, old file {a} and file {a, b} give {a, x, b}.
     * Fields without a definition are dropped.
     */
    public static ValueMap mergeValues(ValueMap interimValues, ValueMap oldFileValues, ValueMap fileValues,
                                       Set<String> extractableFieldNames,
                                       Map<String, FieldDefinition> nameToFieldDefinitionMap,
                                       Map<String, Set<String>> predefinedValueMap)
    {
        ValueMap result = new ValueMap();

        Set<String> allFieldNames = new HashSet<String>();

        allFieldNames.addAll(fileValues.getKeySet());
        allFieldNames.addAll(oldFileValues.getKeySet());
        allFieldNames.addAll(interimValues.getKeySet());

        for (String fieldName : allFieldNames)
        {
            FieldDefinition fieldDef = nameToFieldDefinitionMap.get(fieldName);

            if (fieldDef == null)
            {
                continue;
            }

            ValueSet interimValueSet = interimValues.getValueSet(fieldName);
            ValueSet fileValueSet = fileValues.getValueSet(fieldName);

            if (!extractableFieldNames.contains(fieldName))
            {
            	ValueSet vs = alwaysUseFileValues(fieldName) ? fileValueSet : interimValueSet;
            	if (null == vs)
            	{
            		// The value set contains no valid values, so only an empty value set is created for the field
            		result.ensureValueSet(fieldDef);
            	}
            	else
            	{
                    result.setValueSet(fieldName, vs);
            	}
            }
            else if (fieldDef.getType() == 4)
            {
                // This type is not multi-valued, so don't do any fancy delta application
                List<String> values = new ArrayList<String>();

                if (interimValueSet != null)
                {
	                values.addAll(interimValueSet.getValues());
                }

                List<String> fileValueList = new ArrayList<String>();
                if (fileValueSet != null)
                {
	                fileValueList.addAll(fileValueSet.getValues());
                }

                ValueSet oldFileValueSet = oldFileValues.getValueSet(fieldName);
                List<String> oldFileValueList = new ArrayList<String>();
                if (oldFileValueSet != null)
                {
	                oldFileValueList.addAll(oldFileValueSet.getValues());
                }

                // Type 4 slots merge one by one. An empty old file value adopts the file value, if
                // any; an emptied file value clears the field; otherwise each slot that changed in
                // the file overwrites the interim slot. Example: interim [1, 9], old [1, 5] and
                // file [1, 6] give [1, 6].
                if (oldFileValueList.isEmpty())
                {
                    if (!fileValueList.isEmpty())
                    {
                        values.clear();
                        values.addAll(fileValueList);
                    }
                }
                else if (fileValueList.isEmpty())
                {
                    values.clear();
                }
                else
                {
                    // values = interim, old file, file
                    // 1. Check values[0] and oldFileValue[0]. Delta it into values[0].
                    // 2. Check values[1] and oldFileValue[1]. Delta it into values[1].

                    if (!fileValueList.get(0).equals(oldFileValueList.get(0)))
                    {
                        if (values.isEmpty())
                        {
                            values.add(fileValueList.get(0));
                        }
                        else
                        {
                            values.set(0, fileValueList.get(0));
                        }
                    }

                    if (!oldFileValueList.get(1).equals(fileValueList.get(1)))
                    {
                        if (values.size() < 2)
                        {
                            values.add(fileValueList.get(1));
                        }
                        else
                        {
                            values.set(1, fileValueList.get(1));
                        }
                    }
                }

                // val from and val to
                if (false == values.isEmpty())
                {
                	// Slots are rejoined with a tab, the same form assetToValueMap builds.
                	String value = values.get(0);
                	if (values.size() > 1)
                	{
                		value += '\t' + values.get(1);
                	}
                    result.addValue(value, fieldDef, predefinedValueMap.get(fieldName));
                }
            }
            else
            {
                // Starts from the interim values and applies only the file's changes since the old
                // file values, so user edits to unchanged file values survive.
                Set<String> values = new HashSet<String>();
                if (interimValueSet != null)
                {
	                values.addAll(interimValueSet.getValues());
                }

                Set<String> adds = new HashSet<String>();
                Set<String> deletes = new HashSet<String>();

                getDelta(oldFileValues.getValueSet(fieldName), fileValueSet, adds, deletes);
                applyDelta(adds, deletes, values, fieldDef);

                result.addValues(values, fieldDef, predefinedValueMap.get(fieldName));
            }
        }

        return result;
    }

    /**
     * Returns the whole phrase and, when the parse-keywords option is on, each space-separated
     * word as well. Example: 'red  fox den' gives the phrase itself plus red, fox and den;
     * repeated spaces produce no empty words.
     */
    private Collection<String> makeKeywordCollection(String kw)
    {
        Set<String> result = new HashSet<String>();
        result.add(kw);

        if (options.getParseKeywords())
        {
            while (true)
            {
                int pos = kw.indexOf(' ');
                if (pos < 0)
                {
	                break;
                }

                String k = kw.substring(0, pos);
                kw = kw.substring(pos).trim();
                k = k.trim();
                if (k.length() > 0)
                {
	                result.add(k);
                }
            }
            if (kw.length() > 0)
            {
	            result.add(kw);
            }

            return result;
        }

        return result;
    }

    /**
     * Trims the name, then adds it whole or, when separatePhrasesIntoKeywords is set, through
     * makeKeywordCollection.
     */
    private void addKeyword(String kw, Collection<String> keywords)
    {
        kw = kw.trim();

        if (separatePhrasesIntoKeywords)
        {
            keywords.addAll(makeKeywordCollection(kw));
        }
        else
        {
            keywords.add(kw);
        }
    }

    /**
     * Collects keywords from a catalog path according to the include switches. The path switch
     * walks folders from the grandparent up to, but not including, the volume, skipping components
     * named ':'; the immediate parent needs includeParentInKeywords. Example with the default
     * switches: pic.jpg in folder 2020 inside Work on volume Vol gives pic.jpg, Work and Vol.
     */
    protected Set<String> getKeywordsFromPath(PortfolioPath ppath)
    {
        PortfolioPath volume = ppath.getVolume();
        Set<String> keywords = new HashSet<String>();

        if (includeFilenameInKeywords)
        {
            addKeyword(ppath.getName(), keywords);
        }

        PortfolioPath parent = ppath.getParent();

        if (includePathInKeywords)
        {
            for (PortfolioPath tmp = parent; !volume.equals(tmp) && tmp.getType() != PortfolioPath.PathType.Invalid; tmp = tmp.getParent())
            {
                if ((tmp != parent) && (!tmp.getName().equals(":")))
                {
                    addKeyword(tmp.getName(), keywords);
                }
            }
        }
        if (includeParentInKeywords && !parent.getName().equals(":"))
        {
            addKeyword(parent.getName(), keywords);
        }

        if (includeVolumeInKeywords)
        {
            addKeyword(volume.getName(), keywords);
        }

        if (includeServerInKeywords)
        {
            String server = volume.getServer();
            if (server != null)
            {
	            addKeyword(server, keywords);
            }
        }

        return keywords;
    }

    /**
     * Sets path, file name, directory, extension and volume from the catalog location. On initial
     * processing it merges path keywords into the existing Keywords without duplicates. It then
     * fills file properties from the ingest path. An invalid location throws before any attribute
     * is set.
     */
    private void setupAsset(Asset asset, String ingestFilesystemPath, String portfolioLocationPath,
    						boolean scanImage, boolean initialProcessing) throws Exception
    {
        PortfolioPath ppath = new PortfolioPath(portfolioLocationPath);
        if (PortfolioPath.PathType.Invalid == ppath.getType())
        {
            throw new Exception("bad path: " + portfolioLocationPath);
        }
        asset.setAttributeValue("Path", portfolioLocationPath);
        asset.setAttributeValue("Filename", ppath.getName());
        asset.setAttributeValue("Directory Path", ppath.getParent().pathEndingWithSeparator());
        asset.setAttributeValue("Extension Win", ppath.getExtension());
        asset.setAttributeValue("Volume", ppath.getVolume().getName());

        if (initialProcessing)
        {
        	Set<String> keywords = getKeywordsFromPath(ppath);

            // ArrayUtils.addAll accepts a null first array, so an asset with no keywords simply
            // receives the path keywords; the HashSet below then drops duplicates without keeping
            // order.
            String[] existingKeywords = asset.getMultiValuesForName("Keywords");

            String[] mergedKeywords = (String[]) ArrayUtils.addAll(existingKeywords, keywords.toArray(new String[0]));

            Set<String> tmp = new HashSet<String>(Arrays.asList(mergedKeywords));
            String[] uniqueKeywords = tmp.toArray(new String[tmp.size()]);

            asset.setValuesForName("Keywords", uniqueKeywords);
        }

        setupBasicFileProperties(asset, ingestFilesystemPath, scanImage);
    }

    /**
     * Writes Created, Last Modified (only when setModified), File Size and the update stamps from
     * fileToProcess; the path is used only if fileToProcess is still unset. Cataloged and
     * Cataloged By are written only when absent, so they keep the first cataloging. A null
     * creation time from the file attributes leaves Created unset.
     */
    private void setupBasicFileProperties(Asset asset, String path, boolean setModified) throws Exception
    {
    	ensureOriginalModifiedTime(path);
        Date modified = new Date(originalModifiedTime);
        long filesize = fileToProcess.length();

        Date created = null;
        if (SystemUtils.IS_OS_MAC)
        {
      	  	long creationDate = NativeAgent.getFileCreationDate(fileToProcess.getAbsolutePath());
      	  	// The native agent's date is in seconds; for example, 2 becomes 2000 milliseconds.
      	  	created = new Date(creationDate*1000);
        }
        else
        {
        	BasicFileAttributes attrs = Files.readAttributes(Paths.get(fileToProcess.getAbsolutePath()), BasicFileAttributes.class);
        	FileTime t = attrs.creationTime();
    		if (null != t)
    		{
    			created = new Date(t.toMillis());
    		}
        }

        if (null != created)
        {
            asset.setAttributeValue("Created", DateUtils.dateToString(created, false));
        }

        if (setModified)
        {
            asset.setAttributeValue("Last Modified", DateUtils.dateToString(modified, false));
        }

        asset.setAttributeValue("File Size", String.valueOf(filesize));

        String now = DateUtils.dateToString(new Date(), false);
        final Boolean notCataloged = null == asset.getSingleValueForName("Cataloged");
        if (notCataloged)
        {
            asset.setAttributeValue("Cataloged", now);
            asset.setAttributeValue("Cataloged By", username);
        }

        asset.setAttributeValue("Last Updated", now);
        asset.setAttributeValue("Updated By", username);
    }

    /**
     * Looks up the id map filled by refreshFieldDefinitions; unknown ids give null.
     */
    public FieldDefinition getFieldDefinitionForId(String id)
    {
        FieldDefinition result = null;
        if (null != idMapFieldDefinition)
        {
            result = idMapFieldDefinition.get(id);
        }
        return result;
    }

    public File getFileToProcess()
    {
        return fileToProcess;
    }

    public long getOriginalModifiedTime()
    {
        return originalModifiedTime;
    }

	/**
	 * Last seen change status number for each settings group. Starting at -1 makes the first
	 * updateSettingsForChangesToConfiguration call load every group whose cached number differs
	 * from -1.
	 */
	private long catalogingOptionsCn = -1;
    private long pathExclusionsCn = -1;
    private long metadataMappingsCn = -1;
    private long previewInfoCn = -1;
    private long fieldDefinitionsCn = -1;
    private long smartKeywordsSettingsCn = -1;

    /**
     * Reloads each cached settings group whose change status number in the cached catalog info
     * differs from the one last seen, then records the new number, so repeated calls reload
     * nothing unless something moved. Cataloging options are read here only to set the five
     * keyword-from-path switches, with defaults used when the database has none.
     */
    protected void updateSettingsForChangesToConfiguration() throws Exception
    {
        // Reload only the settings whose change status numbers have moved
        Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);
        Long currentFieldDefsCn = info.getChangeStatusNumbers().get(ChangeStatusType.fieldDefsModified);
        if (fieldDefinitionsCn != currentFieldDefsCn)
        {
            refreshFieldDefinitions();
            fieldDefinitionsCn = currentFieldDefsCn;
        }

        Long currentPreviewInfoCn = info.getChangeStatusNumbers().get(ChangeStatusType.diskPreviewInfoModified);
        if (previewInfoCn != currentPreviewInfoCn)
        {
            refreshDiskPreviewInfo();
            previewInfoCn = currentPreviewInfoCn;
        }

        Long currentSmartKeywordsSettingsCn = info.getChangeStatusNumbers().get(ChangeStatusType.smartKeywordsSettingsModified);
        if (smartKeywordsSettingsCn != currentSmartKeywordsSettingsCn)
        {
        	refreshSmartKeywordsSettings();
        	smartKeywordsSettingsCn = currentSmartKeywordsSettingsCn;
        }

        Long optionsCn = info.getChangeStatusNumbers().get(ChangeStatusType.catalogingOptionsModified);
        DB db = new DB();

        if (catalogingOptionsCn != optionsCn)
        {
            CatalogingOptions catalogingOptions = db.getCatalogingOptions(Cache.getCachedCatalogInfo(catalogId).internalId);
            if (null == catalogingOptions)
            {
            	catalogingOptions = new CatalogingOptions();
            }
	        // Example: a style of 13 (8 + 4 + 1) turns on filename, path and volume keywords and
	        // turns off parent and server keywords.
	        long pathInKeywordsFlags = catalogingOptions.getKeywordsFromPathStyle();
	
	        // flag bits: 1 file name, 2 parent folder, 4 path, 8 volume, 16 server
	        includeFilenameInKeywords = 0 != (pathInKeywordsFlags & 1L);
	        includeParentInKeywords = 0 != (pathInKeywordsFlags & 2L);
	        includePathInKeywords = 0 != (pathInKeywordsFlags & 4L);
	        includeVolumeInKeywords = 0 != (pathInKeywordsFlags & 8L);
	        includeServerInKeywords = 0 != (pathInKeywordsFlags & 0x10L);
	        	        
	        catalogingOptionsCn = optionsCn;
        }

        Long exclusionsCn = info.getChangeStatusNumbers().get(ChangeStatusType.pathExclusionsModified);
        if (pathExclusionsCn != exclusionsCn)
        {
            exclusionInfo = db.getExclusionInfo(Cache.getCachedCatalogInfo(catalogId).internalId);
            pathExclusionsCn = exclusionsCn;
        }

        Long mappingsCn = info.getChangeStatusNumbers().get(ChangeStatusType.metadataMappingsModified);
        if (metadataMappingsCn != mappingsCn)
        {
            // labelMapMetadataMapping stays null until this first load, and processFile and
            // getExtractableFieldNames read it directly.
            labelMapMetadataMapping = getExtractMappings();
            metadataMappingsCn = mappingsCn;
        }
    }
}
