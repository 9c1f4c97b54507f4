/*
 * Declares the asset server's web service operations through JAX-WS annotations, with partName
 * values naming each argument and result on the wire. A client calls login to obtain a session id,
 * then passes that id as the first argument of every other operation except getVideoExtensions and
 * getAudioExtensions. The operations cover catalogs, watch folders and subfolders, asset queries,
 * galleries, jobs and task presets, view settings, previews and field updates. Every operation
 * except those two extension lists declares AssetFault, so failures reach the caller as a fault
 * carrying a FaultCode.
 */
package dalveza.portfolio.server.service;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogChangeStatus;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.WatchFolder;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;

public interface AssetService {
    
	/**
	 * The returned string, sent under the result part session-id, is the value that the
	 * session-bound operations below expect as their first argument.
	 */
	@WebMethod @WebResult(partName="session-id")String login(@WebParam(partName="user-name") String userName, @WebParam(partName="password") String password) throws AssetFault;
	
	/**
	 * Takes the session id that login returned and returns nothing.
	 */
	@WebMethod @WebResult(partName="session-id")void logout(@WebParam(partName="session-id") String sessionId) throws AssetFault;

    /**
     * Catalogs come back as an array, whereas getGalleries below returns a List for one named
     * catalog.
     */
    @WebMethod @WebResult(partName="catalogs")Catalog[] getCatalogs(@WebParam(partName="session-id") String sessionId) throws AssetFault;

    @WebMethod @WebResult(partName="galleries")List<Gallery> getGalleries(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName) throws AssetFault;
    
	/**
	 * Returns the watch folders of a catalog.
	 * @param sessionId - The session id.
	 * @param catalogName - The catalog name.
	 * @return - An array of WatchFolder objects.
	 */
	@WebMethod @WebResult(partName="root-folders") WatchFolder[] getWatchFolders(@WebParam(partName="session-id")
	 String sessionId, @WebParam(partName="catalog-name") String catalogName) throws AssetFault;
	
	/**
	 * Returns the folder tree under a watch folder of a catalog.
	 * @param sessionId - The session id.
	 * @param catalogName - The catalog name.
	 * @param rootFolderName - The watch folder whose folders are to be returned.
	 * @return - The root Folder of the hierarchy.
	 */
	@WebMethod @WebResult(partName="folders") Folder getFolderTreeForWatchFolder(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName, @WebParam(partName="root-folder-name") String rootFolderName) throws AssetFault;
	
	/**
	 * Looks up a single watch folder by its folder-id, where getWatchFolders returns all of a
	 * catalog's watch folders.
	 */
	@WebMethod WatchFolder getWatchFolder(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName, @WebParam(partName="folder-id") String id) throws AssetFault;
	
    /**
     * The two booleans travel as the parts createFolderOnDisk and combineChildFolders. Unlike
     * updateWatchFolder and removeWatchFolder, this operation returns a WatchFolder instead of
     * void.
     */
    @WebMethod
    WatchFolder addWatchFolder(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName,
                                            @WebParam(partName="folder") WatchFolder folder, @WebParam(partName="createFolderOnDisk") boolean createFolderOnDisk,
                                            @WebParam(partName="combineChildFolders") boolean combineChildFolders) throws AssetFault;
    
    /**
     * Receives the whole WatchFolder object, while removeWatchFolder identifies the folder only by
     * its id string.
     */
    @WebMethod void updateWatchFolder(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName, 
                                       @WebParam(partName="folder") WatchFolder folder) throws AssetFault;

    @WebMethod void removeWatchFolder(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName, 
                                                @WebParam(partName="folder-id") String folderId) throws AssetFault;

    /**
     * The parent is named by the root-folder part. moveSubfolder, deleteSubfolder and
     * synchronizeFolder instead locate a folder by a watch folder id plus a path relative to it.
     */
    @WebMethod void createSubfolder(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName,
                                               @WebParam(partName="root-folder") String rootFolder, @WebParam(partName="folder-name") String folderName) throws AssetFault;

    /**
     * Source and destination are each given as a watch folder id and a relative path. The
     * destination path parameter is called navPath but is sent as the
     * destinationRelativeFolderPath part.
     */
    @WebMethod void moveSubfolder(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName,
                                              @WebParam(partName="sourceWatchFolderId") String srcWatchFolderId, @WebParam(partName="sourceRelativeFolderPath") String srcFolderPath,
                                             @WebParam(partName="destinationWatchFolderId") String desWatchFolderId, @WebParam(partName="destinationRelativeFolderPath") String navPath) throws AssetFault;

    @WebMethod void deleteSubfolder(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName,
                                               @WebParam(partName="watchFolderId") String watchFolderId, @WebParam(partName="relativePath") String relativePath) throws AssetFault;

    /**
     * Takes the same watchFolderId and relativePath pair as deleteSubfolder.
     */
    @WebMethod void synchronizeFolder(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog-name") String catalogName,
            @WebParam(partName="watchFolderId") String watchFolderId, @WebParam(partName="relativePath") String relativePath) throws AssetFault;

    /**
     * Takes only a parentPath and no catalog name, and returns the folder names as a string array
     * under the result part.
     */
    @WebMethod @WebResult(partName="result") String[] getServerFolderNames(@WebParam(partName="session-id") String sessionId, 
                         @WebParam(partName="parentPath") String folderPath) throws AssetFault;

    /**
     * Pairs an AssetQuery with result options. AssetQuery is also the argument that the gallery
     * item, job, removal and field update operations take as their query.
     */
    @WebMethod @WebResult(partName="assets-query-result")AssetQueryResults getAssets(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-name") String catalogName, @WebParam(partName="assets-query-params") AssetQuery assetsQueryParams, 
            @WebParam(partName="result-options") AssetQueryResultOptions resultOptions) throws AssetFault;

	/**
	 * fieldNames is an array of names, and get-predefined-values is a boxed Boolean, so it can
	 * arrive as null as well as true or false.
	 */
	@WebMethod @WebResult(partName="field-defs") FieldDefinition[] getFieldDefinitions(@WebParam(partName="session-id") 
	 String sessionId, @WebParam(partName="catalog-name") String catalogName, @WebParam(partName= "fieldNames") String[] fields, 
	 @WebParam(partName="get-predefined-values") Boolean getPredefinedValues) throws AssetFault;

	/**
	 * createGallery returns a Gallery and updateGallery returns nothing. deleteGallery and the
	 * item operations name the gallery by an id string instead of a Gallery object.
	 */
	@WebMethod @WebResult(partName="result") Gallery createGallery(@WebParam(partName="session-id") String sessionId, 
	 @WebParam(partName="catalog-name") String catalogName, @WebParam(partName="gallery") Gallery gallery) throws AssetFault;

	@WebMethod void deleteGallery(@WebParam(partName="session-id") String sessionId, 
	 @WebParam(partName="catalog-name") String catalogName, @WebParam(partName="galleryId") String galleryRid) throws AssetFault;
	
	@WebMethod @WebResult(partName="result")void updateGallery(@WebParam(partName="session-id") String sessionId, 
	 @WebParam(partName="catalog-name")String catalogName, @WebParam(partName="gallery") Gallery gallery) throws AssetFault;
	
	/**
	 * The items are given as an AssetQuery, not as a list of ids. The gallery is named by the
	 * gallery-rid part, where deleteGallery uses galleryId.
	 */
	@WebMethod void addItemsToGallery(@WebParam(partName="session-id")String sessionId, @WebParam(partName="catalog-name") String catalogName, 
	 @WebParam(partName="gallery-rid")String galleryRid, @WebParam(partName="query-params")AssetQuery queryParams) throws AssetFault; 
	
	/**
	 * Mirrors addItemsToGallery, with the same gallery-rid and query-params parts.
	 */
	@WebMethod void removeItemsFromGallery(@WebParam(partName="session-id")String sessionId, @WebParam(partName="catalog-name") String catalogName, 
	 @WebParam(partName="gallery-rid") String galleryRid, @WebParam(partName="query-params")AssetQuery queryParams) throws AssetFault;
	
	/*
	 * Catalog Management
	 */
	@WebMethod @WebResult(partName="result") CatalogPermissions[] getCatalogPermissions(@WebParam(partName="session-id") String sessionId) throws AssetFault;
	
	/*
	 * Job management api
	 */
	/**
	 * Returns a jobId for the started job, if the job was started successfully.
	 */
	@WebMethod @WebResult(partName="result") String runJob(@WebParam(partName="session-id") String sessionId, 
	                                            @WebParam(partName="catalog") String catalogName, 
	                                            @WebParam(partName="query-params") AssetQuery queryParams, 
	                                            @WebParam(partName="job") Job job) throws AssetFault;
	
	/**
	 * Takes several job ids in one call, in the form that runJob returns them.
	 */
	@WebMethod @WebResult(partName="result") JobStatus[] getStatusForJobs(@WebParam(partName="session-id") String sessionId, 
	                                                            @WebParam(partName="job-ids") String[] jobIds) throws AssetFault;
	
	/**
	 * Takes one job id and returns its error details as an array of Attribute.
	 */
	@WebMethod @WebResult(partName="result") Attribute[] getErrorDetailsForJob(@WebParam(partName="session-id") String sessionId, 
	                                                                @WebParam(partName="job-id") String jobId) throws AssetFault;
	
	/**
	 * The destroy flag is sent as a plain boolean part alongside the job id.
	 */
	@WebMethod void cancelJob(@WebParam(partName="session-id") String sessionId, 
	                                    @WebParam(partName="job-id") String jobId, 
	                                    @WebParam(partName="destroy") boolean destroy ) throws AssetFault;
	
    /**
     * Lists job ids as strings, the same form that getStatusForJobs and cancelJob accept.
     */
    @WebMethod @WebResult(partName="result") String[] getJobIDs(@WebParam(partName="session-id") String sessionId) throws AssetFault;
	
	/**
	 * createTaskPreset and updateTaskPreset each take a Task and return a Task. getTaskPresets
	 * filters by catalog name and a task-type string, and deleteTask also receives a whole Task.
	 */
	@WebMethod @WebResult(partName="result") Task createTaskPreset(@WebParam(partName="session-id") String sessionId, 
	                                          @WebParam(partName="task") Task task) throws AssetFault;
	
	@WebMethod @WebResult(partName="result") Task[] getTaskPresets(@WebParam(partName="session-id") String sessionId, 
	                                          @WebParam(partName="catalog-name") String catalogName, 
	                                          @WebParam(partName="task-type") String taskType) throws AssetFault;
	
	@WebMethod @WebResult(partName="result") Task updateTaskPreset(@WebParam(partName="session-id") String sessionId, 
	                                          @WebParam(partName="task") Task task) throws AssetFault;
	
	@WebMethod void deleteTask(@WebParam(partName="session-id") String sessionId, 
	                              @WebParam(partName="task") Task task) throws AssetFault;
	
    @WebMethod void removeAssetsFromCatalog(String sessionId, String catalogName, AssetQuery query, boolean removeFiles) throws AssetFault;
    
	/**
	 * Takes only the session id, with no catalog name, and returns an array of
	 * CatalogChangeStatus.
	 */
	@WebMethod @WebResult(partName="result") CatalogChangeStatus[] getCatalogChangeStatus(@WebParam(partName="session-id") String sessionId) throws AssetFault;
	
    @WebMethod String[] getServerFeatures(String sessionId) throws AssetFault;
    
    /**
     * View settings are plain strings kept per catalog, in a user variant and a default variant,
     * each with its own get and set operation.
     */
    @WebMethod String getUserViewSettings(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog") String catalogName) throws AssetFault;
    
    @WebMethod String getDefaultViewSettings(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog") String catalogName) throws AssetFault;
    
    @WebMethod void setUserViewSettings(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog") String catalogName, @WebParam(partName="settings") String viewSettings) throws AssetFault;
    
    @WebMethod void setDefaultViewSettings(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog") String catalogName, @WebParam(partName="settings") String viewSettings) throws AssetFault;
    
    /**
     * User preferences are also plain strings, but unlike view settings they take no catalog
     * argument.
     */
    @WebMethod @WebResult(partName="settings") String getUserPreferences(@WebParam(partName="session-id") String sessionId) throws AssetFault;
    
    @WebMethod void setUserPreferences(@WebParam(partName="session-id") String sessionId, @WebParam(partName="settings") String userPrefs) throws AssetFault;

    /**
     * Returns a single ExclusionInfo for the named catalog.
     */
    @WebMethod ExclusionInfo getExclusionInfoForCatalog(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog") String catalogName) throws AssetFault;
    
    /**
     * Sends an AssetQuery together with an array of FieldValuesChange specs, plus an embed flag as
     * a plain boolean.
     */
    @WebMethod void updateAssetFieldValues(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog") String catalogName,
                                        @WebParam(partName="query-params") AssetQuery queryParams, @WebParam(partName="change-specs") FieldValuesChange[] specs,
                                        @WebParam(partName="embed") boolean embed) throws AssetFault;
    
    /**
     * Names assets by a long array of rids. getAssetPreview instead names one asset by a string
     * assetId plus a page number, and returns the preview as a String.
     */
    @WebMethod void primeAssetPreviews(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog") String catalogName, @WebParam(partName="rids") long[] rids) throws AssetFault;
    
    @WebMethod @WebResult(partName="preview") String getAssetPreview(@WebParam(partName="session-id") String sessionId, @WebParam(partName="catalog") String catalogName, 
            @WebParam(partName="page-number") int pageNumber, @WebParam(partName="assetId") String assetId) throws AssetFault;
    
    /**
     * The timeout is a long count of seconds.
     */
    @WebMethod void setSessionInactivityTimeout(@WebParam(partName="session-id") String sessionId, @WebParam(partName="timeout") long seconds) throws AssetFault;		
    
    /**
     * Neither this operation nor getAudioExtensions takes a session id or declares AssetFault.
     */
    @WebMethod String[] getVideoExtensions();
    
    @WebMethod String[] getAudioExtensions();

    /**
     * Sends a client-supplied log message under the given session.
     */
    @WebMethod void addLogMsg(@WebParam(partName="session-id") String sessionId, @WebParam(partName="log-msg") String logMsg) throws AssetFault;

}
