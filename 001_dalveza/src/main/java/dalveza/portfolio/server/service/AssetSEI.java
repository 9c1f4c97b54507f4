/*
 * Exposes asset, catalog, gallery, watch-folder, job, preset and user-setting operations as a SOAP
 * web service, with each operation taking a session id. Most operations build a command object
 * from their parameters and pass it to ImplementationMethodWrapper.execute. That method refuses
 * the call while the core service is unavailable, runs the command, converts any exception into an
 * AssetFault and clears the DB handle once the command has run. Job and session-timeout operations
 * instead build private AssetServiceMethod subclasses. Their doIt methods resolve the session and
 * pass the session's lower-cased user name to AsyncJobManager. A few operations work locally: they
 * turn collections into arrays, raise a FileLocked fault from a locked-asset count, convert ids,
 * or list enum constants.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.exception.EspException;
import dalveza.esp.product.CoreServiceInitializer;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.RTI.RTI_Events;
import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogChangeStatus;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.RemoveAssetsResult;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.implementation.AddItemsToGallery;
import dalveza.portfolio.server.implementation.AddLogMsg;
import dalveza.portfolio.server.implementation.AddNestedPredefinedValues;
import dalveza.portfolio.server.implementation.AddOrRemovePredefinedValues;
import dalveza.portfolio.server.implementation.AddWatchFolder;
import dalveza.portfolio.server.implementation.ChangeNestedPredefinedValue;
import dalveza.portfolio.server.implementation.Checkin;
import dalveza.portfolio.server.implementation.CreateGallery;
import dalveza.portfolio.server.implementation.CreateSubfolder;
import dalveza.portfolio.server.implementation.CreateTaskPreset;
import dalveza.portfolio.server.implementation.DeleteGallery;
import dalveza.portfolio.server.implementation.DeleteNestedPredefinedValues;
import dalveza.portfolio.server.implementation.DeleteSubfolder;
import dalveza.portfolio.server.implementation.DeleteTaskPreset;
import dalveza.portfolio.server.implementation.GetAssetPreview;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetCatalogChangeStatus;
import dalveza.portfolio.server.implementation.GetCatalogPermissions;
import dalveza.portfolio.server.implementation.GetCatalogingOptions;
import dalveza.portfolio.server.implementation.GetCatalogsForUser;
import dalveza.portfolio.server.implementation.GetCompletionTerms;
import dalveza.portfolio.server.implementation.GetDefaultViewSettings;
import dalveza.portfolio.server.implementation.GetDetailsForWatchFolder;
import dalveza.portfolio.server.implementation.GetExclusionInfo;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.GetFolderTreeForWatchFolder;
import dalveza.portfolio.server.implementation.GetGalleries;
import dalveza.portfolio.server.implementation.GetIngestConfig;
import dalveza.portfolio.server.implementation.GetRsaPublicKey;
import dalveza.portfolio.server.implementation.GetServerFeatures;
import dalveza.portfolio.server.implementation.GetServerFolderNames;
import dalveza.portfolio.server.implementation.GetServerSystemInformation;
import dalveza.portfolio.server.implementation.GetTaskPresets;
import dalveza.portfolio.server.implementation.GetUserPreferences;
import dalveza.portfolio.server.implementation.GetUserViewSettings_SOAP;
import dalveza.portfolio.server.implementation.GetWatchFolder;
import dalveza.portfolio.server.implementation.GetWatchFolders;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.Login;
import dalveza.portfolio.server.implementation.Logout;
import dalveza.portfolio.server.implementation.MoveNestedPredefinedValue;
import dalveza.portfolio.server.implementation.MoveSubfolder;
import dalveza.portfolio.server.implementation.PrimeAssetPreviews;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.implementation.RemoveItemsFromGallery;
import dalveza.portfolio.server.implementation.RemoveWatchFolder;
import dalveza.portfolio.server.implementation.RunJob;
import dalveza.portfolio.server.implementation.SetDefaultViewSettings;
import dalveza.portfolio.server.implementation.SetPredefinedValues;
import dalveza.portfolio.server.implementation.SetUserPreferences;
import dalveza.portfolio.server.implementation.SetUserViewSettings_SOAP;
import dalveza.portfolio.server.implementation.SynchronizeFolder;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.implementation.UpdateGallery;
import dalveza.portfolio.server.implementation.UpdateTaskPreset;
import dalveza.portfolio.server.implementation.UpdateWatchFolder;
import dalveza.portfolio.server.implementation.UploadAssetContent;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.AddAssets;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(targetNamespace = "http://portfolio.dalveza/service/asset", name = "AssetSEI")
@SOAPBinding
public class AssetSEI implements AssetService
{
	/**
	 * Static, so the inner job classes and the static ImplementationMethodWrapper all log through
	 * this one logger.
	 */
	private static Logger log = LoggerFactory.getLogger(AssetSEI.class);
	
    /**
     * JAX-WS needs a public no-argument constructor to create the endpoint; the class keeps no
     * instance fields, so every instance behaves the same.
     */
    public AssetSEI() 
    {
    }
        
	public String[] addAssetsByPath(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "assetPaths", name = "assetPaths") String[] assetPaths) throws AssetFault
    {
    	// Goes through the AssetServiceMethod path rather than ImplementationMethodWrapper, so the
    	// availability check and the exception mapping in execute do not apply to this call; the
    	// returned array holds whatever ids AddAssets.addAssetsByPath reports.
    	AssetServiceMethod<String[]> m = new AddAssetsByPathMethod(sessionId,catalogId,assetPaths);
    	return(m.invoke());
    }
    
    @Override
	public void addItemsToGallery(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "galleryId", name = "galleryId") String galleryId,
    		@WebParam(partName = "assets", name = "assets") AssetQuery assets) throws AssetFault
    {
		// The type argument is inferred from the call; the result is discarded, since the
		// operation returns nothing.
		new ImplementationMethodWrapper<>("addItemsToGallery").execute(
				new AddItemsToGallery(sessionId, catalogId, galleryId, assets));
	}

    @Override
	public void cancelJob(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "jobId", name = "jobId") String jobId,
    		@WebParam(partName = "deleteJob", name = "deleteJob") boolean deleteJob) throws AssetFault
	{
    	// The job is cancelled inside CancelJobServiceMethod.doIt, which finds the job under the
    	// caller's user name; the Object result is always null and is ignored.
    	AssetServiceMethod<Object> m = new CancelJobServiceMethod(sessionId,jobId,deleteJob);
    	m.invoke();
	}
    
    @Override
	public Gallery createGallery(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "gallery", name = "gallery") Gallery gallery) throws AssetFault
    {
    	// Returns the Gallery produced by CreateGallery, not the gallery object the caller passed
    	// in.
    	return new ImplementationMethodWrapper<Gallery>("createGallery").execute(
    			new CreateGallery(sessionId, catalogId, gallery));
    
    }

    @Override
	public WatchFolder getWatchFolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "folderId", name = "folderId") String folderId) throws AssetFault
    {
    	return new ImplementationMethodWrapper<WatchFolder>("getWatchFolder").execute(new GetWatchFolder(sessionId,catalogId,folderId));
    }
    
    @Override
	public WatchFolder addWatchFolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "folder", name = "folder") WatchFolder folder,
    		@WebParam(partName = "createFolderOnDisk", name = "createFolderOnDisk") boolean createFolderOnDisk,
    		@WebParam(partName = "combineChildFolders", name = "combineChildFolders") boolean combineChildFolders) throws AssetFault
	{
		// Both flags go to AddWatchFolder unchanged; this layer does not check how they combine.
		return new ImplementationMethodWrapper<WatchFolder>("AssetSEI.addWatchFolder").execute(
				new AddWatchFolder(sessionId, catalogId, folder, createFolderOnDisk, combineChildFolders));
	}

    @Override
	public void updateWatchFolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "folder", name = "folder") WatchFolder folder) throws AssetFault
	{
    	new ImplementationMethodWrapper<Object>("AssetSEI.updateWatchFolder").execute(new UpdateWatchFolder(sessionId, catalogId, folder));
	}
	
    @Override
	public void removeWatchFolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "folderId", name = "folderId") String folderId) throws AssetFault
	{
    	new ImplementationMethodWrapper<Object>("AssetSEI.removeWatchFolder").execute(new RemoveWatchFolder(sessionId, catalogId, folderId));
	}

    @Override
	public void createSubfolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "watchFolderId", name = "watchFolderId") String watchFolderId,
    		@WebParam(partName = "relativeSubfolderPath", name = "relativeSubfolderPath") String relativeSubfolderPath) throws AssetFault
	{
    	new ImplementationMethodWrapper<Object>("AssetSEI.createSubfolder").execute(
    			new CreateSubfolder(sessionId, catalogId, watchFolderId, relativeSubfolderPath));
	}

    @Override
	public void deleteGallery(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "galleryId", name = "galleryId") String galleryId) throws AssetFault
    {
    	new ImplementationMethodWrapper<Object>("AssetSEI.deleteGallery").execute(
    			new DeleteGallery(sessionId, catalogId, galleryId));
	}

    @Override
	public void deleteSubfolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "watchFolderId", name = "watchFolderId") String watchFolderId,
    		@WebParam(partName = "relativePath", name = "relativePath") String relativePath) throws AssetFault
	{
    	// DeleteSubfolder reports its outcome as a RemoveAssetsResult instead of throwing, so this
    	// method inspects the result itself.
    	RemoveAssetsResult result = new ImplementationMethodWrapper<RemoveAssetsResult>(
    			"AssetSEI.deleteSubfolder").execute(
    					new DeleteSubfolder(sessionId, catalogId, watchFolderId, relativePath));
    	// Any count above zero turns the call into a FileLocked fault, raised after
    	// DeleteSubfolder has returned; for example, 3 locked assets give the fault and 0 gives a
    	// normal return.
    	if (result.getNumberOfLockedAssetsNotRemoved()>0)
    	{
    		throw new AssetFault(FaultCode.FileLocked, "Some files were locked and were not removed.");
    	}
	}

    @Override
	public String getAssetPreview(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "pageNumber", name = "pageNumber") int pageNumber,
    		@WebParam(partName = "assetId", name = "assetId") String assetId) throws AssetFault
    {
    	// The page number and asset id go to GetAssetPreview unchanged; no range check is made
    	// here.
    	return new ImplementationMethodWrapper<String>("AssetSEI.getAssetPreview").execute(
    			new GetAssetPreview(sessionId, catalogId, pageNumber, assetId));
    }

    @Override
	public AssetQueryResults getAssets(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "assets", name = "assets") AssetQuery assets,
    		@WebParam(partName = "resultOptions", name = "resultOptions") AssetQueryResultOptions resultOptions) throws AssetFault
    {
        return new ImplementationMethodWrapper<AssetQueryResults>(
        		"AssetSEI.getAssets").execute(
        				new GetAssets(sessionId, catalogId, assets, resultOptions));
    }
    
    @Override
    public CatalogPermissions[] getCatalogPermissions(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault
    {
    	// GetCatalogPermissions returns a Set, and SOAP returns an array, so the set is copied;
    	// element order follows the set's iteration order.
    	Set<CatalogPermissions> result = new ImplementationMethodWrapper<Set<CatalogPermissions>>(
    			"AssetSEI.getCatalogPermissions").execute(
    					new GetCatalogPermissions(sessionId));
        // Passing a zero-length array lets toArray allocate one of exactly the set's size with the
        // right component type.
        return result.toArray(new CatalogPermissions[0]);
    }
    
    @Override
    public Catalog[] getCatalogs(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault
    {
    	// Only the session id is passed; GetCatalogsForUser works out which catalogs belong in the
    	// list.
    	List<Catalog> results = new ImplementationMethodWrapper<List<Catalog>>(
    			"AssetSEI.getCatalogs").execute(
    					new GetCatalogsForUser(sessionId));
		return results.toArray(new Catalog[0]);
    }
    
    public Attribute[] getDetailsForWatchFolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "watchFolderId", name = "watchFolderId") String watchFolderId) throws AssetFault
    {
    	List<Attribute> result = new ImplementationMethodWrapper<List<Attribute>>("AssetSEI.getDetailsForWatchFolder").execute(
    			new GetDetailsForWatchFolder(sessionId, catalogId, watchFolderId));
        // Pre-sizing the array gives the same result as the zero-length form used elsewhere:
        // toArray fills the given array when it is large enough.
        return result.toArray(new Attribute[result.size()]);
    }
    
    @Override
	public Attribute[] getErrorDetailsForJob(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "jobId", name = "jobId") String jobId) throws AssetFault
	{
    	// Looks up the error details under the session's lower-cased user name, so only the
    	// caller's jobs are searched.
    	AssetServiceMethod<Attribute[]> m = new GetErrorDetailsForJobServiceMethod(sessionId, jobId);
    	return m.invoke();
	}
    
    
    @Override
    public FieldDefinition[] getFieldDefinitions(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "fieldNames", name = "fieldNames") String[] fieldNames,
    		@WebParam(partName = "getPredefinedValues", name = "getPredefinedValues") Boolean getPredefinedValues) throws AssetFault
    {
    	Set<FieldDefinition> defs = new ImplementationMethodWrapper<Set<FieldDefinition>>("getFieldDefinitions").execute(
    			new GetFieldDefinitions(sessionId, catalogId,fieldNames,getPredefinedValues));
        return defs.toArray(new FieldDefinition[0]);
    }
    
	public void addOrRemovePredefinedValues(
			@WebParam(partName = "sessionId",name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId",name = "catalogId")	String catalogId,
			@WebParam(partName = "fieldDefinition",name = "fieldDefinition") FieldDefinition fieldDefinition,
			@WebParam(partName = "addPredefinedValues",name = "addPredefinedValues") List<String> addPredefinedValues,
			@WebParam(partName = "removePredefinedValues",name = "removePredefinedValues") List<String> removePredefinedValues) throws AssetFault
	{
		try
		{
			// Checked before anything else, because fieldDefinition.getId() is read below and a
			// null value would otherwise fail there.
			ValidationUtils.checkNullParameter(fieldDefinition, "fieldDefinition");
		}
		catch (DamEspException e)
		{
			// The check runs outside ImplementationMethodWrapper, so its DamEspException is
			// converted here, keeping its fault code and message.
			throw damEspExceptionToFaultCode(e);
		}
		// A null list stays null and is not turned into an empty array, so the command can tell an
		// omitted list from an empty one; only the field's id, not the whole definition, is passed
		// on.
		String[] addValuesArray = addPredefinedValues == null ? null : addPredefinedValues.toArray(new String[0]);
		String[] removeValuesArray = removePredefinedValues == null ? null : removePredefinedValues.toArray(new String[0]);
		new ImplementationMethodWrapper<Object>("addOrRemovePredefinedValues").execute(
				new AddOrRemovePredefinedValues(sessionId, catalogId, fieldDefinition.getId(), addValuesArray, removeValuesArray));
	}

	public void setPredefinedValues(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinition", name = "fieldDefinition") FieldDefinition fieldDefinition,
			@WebParam(partName = "predefinedValues", name = "predefinedValues") List<String> predefinedValues) throws AssetFault
	{
		// Unlike addOrRemovePredefinedValues, this passes the whole FieldDefinition and the list
		// unchanged, with no local null check.
		new ImplementationMethodWrapper<Object>("AssetSEI.setPredefinedValues").execute(
				new SetPredefinedValues(sessionId, catalogId, fieldDefinition,predefinedValues));
	}
	
	public List<NestedValue> addNestedPredefinedValues(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinitionId", name = "fieldDefinitionId") String fieldDefinitionId,
			@WebParam(partName = "newValueList", name = "newValueList") List<NestedValue> newValueList,
			@WebParam(partName = "parentId", name = "parentId") String parentId) throws AssetFault 
	{
    	// Returns the list produced by AddNestedPredefinedValues, which may differ from
    	// newValueList; parentId is passed through as given.
    	return new ImplementationMethodWrapper<List<NestedValue>>("addNestedPredefinedValues").execute(
    			new AddNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, newValueList, parentId));
	}

	public void changeNestedPredefinedValue(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinitionId", name = "fieldDefinitionId") String fieldDefinitionId,
			@WebParam(partName = "nestedValueId", name = "nestedValueId") String nestedValueId,
			@WebParam(partName = "newValue", name = "newValue") String newValue) throws AssetFault
	{
		new ImplementationMethodWrapper<Object>("changeNestedPredefinedValue").execute(
				new ChangeNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, nestedValueId, newValue));
	}

	public String checkinFile(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "assetId", name = "assetId") String assetId,
			@WebParam(partName = "contents", name = "contents") byte[] contents,
			@WebParam(partName = "comment", name = "comment") String comment) throws AssetFault
	{
		// The byte array is wrapped in a stream before execute runs, so anything thrown while
		// building it is not converted by the wrapper's exception mapping.
		Map<String,Object> result = new ImplementationMethodWrapper<Map<String,Object>>("checkinFile").execute(
				new Checkin(sessionId, catalogId, assetId, new ByteArrayInputStream(contents), comment));
		// The Checkin result map is serialized with Jettison's JSONObject, so the client receives
		// the map's keys and values as one JSON object string.
		return new JSONObject(result).toString();
	}

	public void moveNestedPredefinedValue(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinitionId", name = "fieldDefinitionId") String fieldDefinitionId,
			@WebParam(partName = "nestedValueId", name = "nestedValueId") String nestedValueId,
			@WebParam(partName = "newParentId", name = "newParentId") String newParentId) throws AssetFault
	{
		new ImplementationMethodWrapper<Object>("moveNestedPredefinedValue").execute(
				new MoveNestedPredefinedValue(
						sessionId, catalogId, fieldDefinitionId, nestedValueId, newParentId));
	}

	public void deleteNestedPredefinedValues(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinitionId", name = "fieldDefinitionId") String fieldDefinitionId,
			@WebParam(partName = "nestedValueIds", name = "nestedValueIds") List<String> nestedValueIds) throws AssetFault
	{
		new ImplementationMethodWrapper<Object>("deleteNestedPredefinedValues").execute(
				new DeleteNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, nestedValueIds));
	}

    @Override
	public Folder getFolderTreeForWatchFolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "watchFolderId", name = "watchFolderId") String watchFolderId) throws AssetFault
	{
        return new ImplementationMethodWrapper<Folder>(
        		"getFolderTreeForWatchFolder").execute(
        				new GetFolderTreeForWatchFolder(sessionId, catalogId, watchFolderId));
	}

    @Override
	public List<Gallery> getGalleries(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault
    {
        return new ImplementationMethodWrapper<List<Gallery>>(
        		"AssetSEI.getGalleries").execute(new GetGalleries(sessionId,catalogId));
    }
    
    @Override
	public String[] getJobIDs(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault
	{
    	// Returns the ids of the jobs kept under the caller's lower-cased user name.
    	AssetServiceMethod<String[]> m = new GetJobIDsServiceMethod(sessionId);
    	return(m.invoke());
    }

    public KeySpecification getRSAPublicEncryptionKey() throws AssetFault
    {
        // Takes no session id, so the key is available before login; it still goes through the
        // wrapper's availability check.
        return new ImplementationMethodWrapper<KeySpecification>(
        		"AssetSEI.getRSAPublicEncryptionKey").execute(
        				new GetRsaPublicKey());
    }

	@Override
	public String[] getServerFeatures(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault 
	{
		Set<String> features = new ImplementationMethodWrapper<Set<String>>(
				"AssetSEI.getServerFeatures").execute(
						new GetServerFeatures(sessionId));
		// The feature names come back as a Set and are copied into a pre-sized array.
		return features.toArray(new String[features.size()]);
	}
    
    public Attribute[] getServerSystemInformation(
     		@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault
    {
        // The wrapper is held in a local only for readability; it behaves the same as the inline
        // form used elsewhere.
        ImplementationMethodWrapper<Attribute[]> wrapper = new ImplementationMethodWrapper<Attribute[]>(
        		"AssetSEI.getServerSystemInformation");
        return wrapper.execute(new GetServerSystemInformation(sessionId));
     }
     
    /**
     * Resolves a session id for the inner job classes. A missing session and a lookup failure end
     * up as different fault codes, so clients can tell an expired session from an internal error.
     */
    private SessionFactory.Session getSession(String sessionId) throws AssetFault 
    { 
    	try 
    	{ 
        	SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId); 
            // A null session from the factory is reported as SessionExpired.
            if (session == null) 
            {
                throw new AssetFault(FaultCode.SessionExpired, "session was null");
            } 
            return(session); 
        }
        catch (EspException e) 
        { 
            // Only the EspException message is kept; the exception's type and cause are not
            // carried into the fault.
            throw new AssetFault(FaultCode.UnexpectedError, e.getMessage()); 
        } 
    }    
 
    @Override
	public JobStatus[] getStatusForJobs(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "jobIds", name = "jobIds") String[] jobIds) throws AssetFault
	{
    	// Statuses are looked up under the caller's lower-cased user name, for the ids given.
    	AssetServiceMethod<JobStatus[]> m = new GetStatusForJobsServiceMethod(sessionId, jobIds);
    	return(m.invoke());
    }
    
    @Override
	public WatchFolder[] getWatchFolders(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault
	{
    	ImplementationMethodWrapper<Set<WatchFolder>> wrapper = new ImplementationMethodWrapper<Set<WatchFolder>>(
    			"AssetSEI.getWatchFolders");
        // The set from GetWatchFolders is copied into an array.
        return wrapper.execute(new GetWatchFolders(sessionId, catalogId)).toArray(new WatchFolder[0]);
	}

    @Override
	public String login(
    		@WebParam(partName = "userName", name = "userName") String userName,
    		@WebParam(partName = "encryptedPassword", name = "encryptedPassword") String encryptedPassword) throws AssetFault
	{
		// The Login object is kept in a local, not created inline, so that isApi can be read from
		// it after execute returns.
		Login loginMethod = new Login(userName,encryptedPassword, true);
		// The result is the string produced by the Login command; a failed login throws from
		// execute before the tracking step below is reached.
		String result = new ImplementationMethodWrapper<String>(
				"AssetSEI.login").execute(loginMethod);
		
		// Record the fact that the user is using the classic client
		if (!loginMethod.isApi())
		{
			// Runs only after a successful login whose Login object reports isApi as false.
			RTI_Events.sendRTITrackEvent("Browser Type","Classic Client");
		}
		
		return result;
	}

    @Override
	public void logout(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault
	{
    	new ImplementationMethodWrapper<Object>(
    			"AssetSEI.logout").execute(new Logout(sessionId));
	}

    @Override
	public void moveSubfolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "sourceWatchFolderId", name = "sourceWatchFolderId") String sourceWatchFolderId,
    		@WebParam(partName = "sourceRelativeFolderPath", name = "sourceRelativeFolderPath") String sourceRelativeFolderPath,
    		@WebParam(partName = "destinationWatchFolderId", name = "destinationWatchFolderId") String destinationWatchFolderId,
    		@WebParam(partName = "destinationRelativeFolderPath", name = "destinationRelativeFolderPath") String destinationRelativeFolderPath)
    		throws AssetFault
	{
    	new ImplementationMethodWrapper<Object>("AssetSEI.moveSubfolder").execute(new MoveSubfolder(sessionId,catalogId, sourceWatchFolderId, sourceRelativeFolderPath, destinationWatchFolderId, destinationRelativeFolderPath));
	}

    @Override
    public void removeAssetsFromCatalog(
        @WebParam(name="sessionId") String sessionId,
        @WebParam(name="catalogId") String catalogId,
        @WebParam(name="assets") AssetQuery assets,
        @WebParam(name="deleteOriginalFromDisk") boolean deleteOriginalFromDisk) throws AssetFault
    {
    	// As in deleteSubfolder, removal reports locked files through the result instead of an
    	// exception.
    	RemoveAssetsResult result= new ImplementationMethodWrapper<RemoveAssetsResult>(
    			"AssetSEI.removeAssetsFromCatalog").execute(
    					new RemoveAssetsFromCatalog(sessionId, catalogId, assets, deleteOriginalFromDisk));
    	// A positive locked count becomes a FileLocked fault after RemoveAssetsFromCatalog has
    	// returned.
    	if (result.getNumberOfLockedAssetsNotRemoved()>0)
    	{
    		throw new AssetFault(FaultCode.FileLocked, "Some files were locked and were not removed.");
    	}
    }
    
    @Override
	public void removeItemsFromGallery(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "galleryId", name = "galleryId") String galleryId,
    		@WebParam(partName = "assets", name = "assets") AssetQuery assets) throws AssetFault
    {
		new ImplementationMethodWrapper<Object>("removeItemsFromGallery").execute(
				new RemoveItemsFromGallery(sessionId, catalogId, galleryId, assets));
	}
    
    @Override
	public String runJob(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "assets", name = "assets") AssetQuery assets,
    		@WebParam(partName = "job", name = "job") Job job) throws AssetFault
	{
        // The guard skips building the long concatenated message when debug logging is off; the
        // query and job are logged through their toString.
        if (log.isDebugEnabled())
        {
        	log.debug("[AssetSEI.runJob] params={sessionId="+sessionId+", catalogId="+catalogId+", query="+assets+", job="+job+"}.");
        }
    	// The returned string is whatever RunJob produces; it is passed back unchanged.
    	String result =  new ImplementationMethodWrapper<String>("AssetSEI.runJob").execute(
    			new RunJob(sessionId, catalogId, assets, job));
    	return(result);
	}
    
    public CatalogingOptions getCatalogingOptions(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault
    {
        if (log.isDebugEnabled())
        {
        	log.debug("[AssetSEI.getCatalogingOptions] params={sessionId="+sessionId+", catalogId="+catalogId+"}.");
        }		
        ImplementationMethodWrapper<CatalogingOptions> method = new ImplementationMethodWrapper<CatalogingOptions>("AssetSEI.getCatalogingOptions");
        // Like the other operations, this goes through the wrapper, so an unavailable server
        // yields a NotAllowed fault before GetCatalogingOptions runs.
        CatalogingOptions result = method.execute(new GetCatalogingOptions(sessionId, catalogId));
        return result;
    }
	
    public IngestConfig getIngestConfig(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "getPredefinedValues", name = "getPredefinedValues") boolean getPredefinedValues) throws AssetFault
	{
        if (log.isDebugEnabled())
        {
        	log.debug("[AssetSEI.getIngestConfig] params={sessionId="+sessionId+", catalogId="+catalogId+", getPredefinedValues="+getPredefinedValues+"}.");
        }
		// The boolean is passed straight to GetIngestConfig, which decides how it changes the
		// result.
		return(new ImplementationMethodWrapper<IngestConfig>("AssetSEI.getIngestConfig").execute(
				new GetIngestConfig(sessionId,catalogId,getPredefinedValues)));
	}
	
    @Override
	public void synchronizeFolder(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "watchFolderId", name = "watchFolderId") String watchFolderId,
    		@WebParam(partName = "relativeFolderPath", name = "relativeFolderPath") String relativeFolderPath) throws AssetFault
	{
    	new ImplementationMethodWrapper<Object>("AssetSEI.synchronizeFolder").execute(
    			new SynchronizeFolder(sessionId,catalogId,watchFolderId,relativeFolderPath));
	}

	@Override
	public String[] getServerFolderNames(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "parentPath", name = "parentPath") String parentPath) throws AssetFault
	{
		// The String[] result is returned as produced, so no collection-to-array copy is needed
		// here.
		return new ImplementationMethodWrapper<String[]>("AssetSEI.getServerFolderNames").execute(
				new GetServerFolderNames(sessionId, parentPath));
	}

    @Override
    public void updateAssetFieldValues(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "assets", name = "assets") AssetQuery assets,
    		@WebParam(partName = "changes", name = "changes") FieldValuesChange[] changes,
    		@WebParam(partName = "embedChangesInOriginal", name = "embedChangesInOriginal") boolean embedChangesInOriginal) throws AssetFault
    {
    	// Every change in the array applies to the assets matched by the query;
    	// embedChangesInOriginal is passed through unchanged.
    	new ImplementationMethodWrapper<Object>("AssetSEI.updateAssetFieldValues").execute(
    			new UpdateAssetFieldValues(sessionId, catalogId, assets, changes, embedChangesInOriginal));
    }

	@Override
    public void updateGallery(
    		@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
    		@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
    		@WebParam(partName = "gallery", name = "gallery") Gallery gallery) throws AssetFault
	{
    	new ImplementationMethodWrapper<Object>("AssetSEI.updateGallery").execute(
    			new UpdateGallery(sessionId, catalogId, gallery));
	}
	
	@Override
	public void addLogMsg(
    		@WebParam(partName = "session-id") String sessionId,
    		@WebParam(partName = "log-msg") String logMsg) throws AssetFault
	{
		// The parameters carry only partName, so their element names follow the JAX-WS defaults
		// rather than the names used by the other operations.
		new ImplementationMethodWrapper<Object>("AssetSEI.addLogMsg").execute(
				new AddLogMsg(sessionId, logMsg));
	}
	
	@Override
	public Task createTaskPreset(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "task", name = "task") Task task) throws AssetFault
	{
		// Returns the Task produced by CreateTaskPreset, which may differ from the task passed in.
		Task newTask = new ImplementationMethodWrapper<Task>("AssetSEI.createTaskPreset").execute(
				new CreateTaskPreset(sessionId, task));
		return newTask;
	}

	// Methods listing the Task enumerations
	public TaskSetting[] listTaskSettings()
	{
		// Enum values() returns a new array on each call, so a caller that changes the returned
		// array does not affect the enum or later calls.
		TaskSetting[] theTasks = TaskSetting.values();
		return theTasks;
	}

	/**
	 * Like listTaskSettings and the list methods after it, this skips the session and the wrapper,
	 * so it answers even while the core service is unavailable.
	 */
	public Task.ColorMode[] listColorMode()
	{
		Task.ColorMode[] theModes = Task.ColorMode.values();
		return theModes;
	}

	public Task.OutputFileFormat[] listOutputFileFormat()
	{
		Task.OutputFileFormat[] theFormats = Task.OutputFileFormat.values();
		return theFormats;
	}

	public Task.OutputDestination[] listOutputDestination()
	{
		Task.OutputDestination[] theDestinations = Task.OutputDestination.values();
		return theDestinations;
	}

	public Task.RenameType[] listRenameType()
	{
		Task.RenameType[] theTypes = Task.RenameType.values();
		return theTypes;
	}

	public Task.DNGEmbedRawFile[] listDNGEmbedRawFile()
	{
		Task.DNGEmbedRawFile[] theValues = Task.DNGEmbedRawFile.values();
		return theValues;
	}

	public Task.WatermarkType[] listWatermarkType()
	{
		Task.WatermarkType[] theValues = Task.WatermarkType.values();
		return theValues;
	}

	public Task.WatermarkPosition[] listWatermarkPosition()
	{
		Task.WatermarkPosition[] theValues = Task.WatermarkPosition.values();
		return theValues;
	}

	public Task.AddToCatalog[] listAddToCatalog()
	{
		Task.AddToCatalog[] theValues = Task.AddToCatalog.values();
		return theValues;
	}

	public Task.CompressionType[] listCompressionType()
	{
		Task.CompressionType[] theCompTypes = Task.CompressionType.values();
		return theCompTypes;
	}

	public Task.DngCameraRawVersion[] listDngCameraRawVersion()
	{
		Task.DngCameraRawVersion[] theRawTypes = Task.DngCameraRawVersion.values();
		return theRawTypes;
	}

	public Task.DngJpegPreviewType[] listDngJpegPreviewType()
	{
		Task.DngJpegPreviewType[] theJpgTypes = Task.DngJpegPreviewType.values();
		return theJpgTypes;
	}
	
	public Task.ResizeType[] listResizeType()
	{
		Task.ResizeType[] theResizeType = Task.ResizeType.values();
		return theResizeType;
	}

	public Task.Unit[] listUnit()
	{
		Task.Unit[] theUnits = Task.Unit.values();
		return theUnits;
	}

	@Override
	public void deleteTask(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "task", name = "task") Task task) throws AssetFault
	{
		// The operation is named deleteTask, but it runs the DeleteTaskPreset command with the
		// given task.
		new ImplementationMethodWrapper<Object>("AssetSEI.deleteTask").execute(
				new DeleteTaskPreset(sessionId, task));
	}

	@Override
	public CatalogChangeStatus[] getCatalogChangeStatus(
			@WebParam(name = "sessionId") String sessionId) throws AssetFault
	{
		// The set from GetCatalogChangeStatus is copied into an array in the same expression, so
		// the set itself is never held in a local.
		return(new ImplementationMethodWrapper<Set<CatalogChangeStatus>>("AssetSEI.getCatalogChangeStatus").execute(
				new GetCatalogChangeStatus(sessionId)).toArray(new CatalogChangeStatus[0]));
	}

	@Override
	public String getDefaultViewSettings(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault
	{
		return(new ImplementationMethodWrapper<String>("AssetSEI.getDefaultViewSettings").execute(
				new GetDefaultViewSettings(sessionId, catalogId)));
	}

	@Override
	public ExclusionInfo getExclusionInfoForCatalog(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault
	{
		return new ImplementationMethodWrapper<ExclusionInfo>("AssetSEI.getExclusionInfoForCatalog").execute(
				new GetExclusionInfo(sessionId, catalogId));
	}
	
	@Override
	public Task[] getTaskPresets(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "taskType", name = "taskType") String taskType) throws AssetFault
	{
		List<Task> t = new ImplementationMethodWrapper<List<Task>>("AssetSEI.getTaskPresets").execute(
				new GetTaskPresets(sessionId, catalogId, taskType));
		// The list of presets is copied into a pre-sized array, which keeps the list's order.
		return(t.toArray(new Task[t.size()]));
	}

	@Override
	public String getUserPreferences(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault
	{
		return(new ImplementationMethodWrapper<String>("AssetSEI.getUserPreferences").execute(
				new GetUserPreferences(sessionId)));
	}

	@Override
	public String getUserViewSettings(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault
	{
		return(new ImplementationMethodWrapper<String>("AssetSEI.getUserViewSettings").execute(
				new GetUserViewSettings_SOAP(sessionId, catalogId)));
	}

	@Override
	public void primeAssetPreviews(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "rids", name = "rids") long[] rids) throws AssetFault
	{
		// Starts as an empty array, so a null rids argument reaches PrimeAssetPreviews as zero
		// ids, not as null.
		String[] assetIds = new String[0];
		if (rids!=null)
		{
			// The output array matches the input length one to one.
			assetIds = new String[rids.length];
			for (int i=0; i< rids.length; i++)
			{
				// Each numeric id becomes its decimal string; for example {42, 7} becomes {"42",
				// "7"}.
				assetIds[i] = String.valueOf(rids[i]);
			}
		}
		new ImplementationMethodWrapper<Object>("AssetSEI.primeAssetPreviews").execute(
				new PrimeAssetPreviews(sessionId, catalogId, assetIds));
	}
	
	@Override
	public void setDefaultViewSettings(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "settings", name = "settings") String settings) throws AssetFault
	{
		new ImplementationMethodWrapper<Object>("AssetSEI.setDefaultViewSettings").execute(
				new SetDefaultViewSettings(sessionId, catalogId, settings));
	}

	@Override
	public void setSessionInactivityTimeout(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "timeoutInSeconds", name = "timeoutInSeconds") long timeoutInSeconds) throws AssetFault
	{
    	// Runs through SetSessionsInactivityTimeoutMethod; the value is in seconds and is passed
    	// on unchanged.
    	AssetServiceMethod<Object> m = new SetSessionsInactivityTimeoutMethod(sessionId, timeoutInSeconds);
    	m.invoke();
	}	

	@Override
	public void setUserPreferences(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "settings", name = "settings") String settings) throws AssetFault
	{
		new ImplementationMethodWrapper<Object>("AssetSEI.setUserPreferences").execute(
				new SetUserPreferences(sessionId, settings));
	}

	@Override
	public void setUserViewSettings(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "settings", name = "settings") String settings) throws AssetFault
	{
		new ImplementationMethodWrapper<Object>("AssetSEI.setUserViewSettings").execute(
				new SetUserViewSettings_SOAP(sessionId, catalogId, settings));
	}

	@Override
	public Task updateTaskPreset(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "task", name = "task") Task task) throws AssetFault
	{
		Task updatedTask = new ImplementationMethodWrapper<Task>("AssetSEI.updateTaskPreset").execute(
				new UpdateTaskPreset(sessionId, task));
		return updatedTask;
	}
	
	public String uploadFile(
			String sessionId,
			String catalogId,
			String destinationFolder,
			String fileName,
			byte[] upload,
			String ingestFields) throws AssetFault
	{
		// The file name, destination folder and ingest field values travel to UploadAssetContent
		// in one UploadParameters object.
		UploadAssetContent.UploadParameters params = new UploadAssetContent.UploadParameters();
		params.destinationFolder = destinationFolder;
		params.filename = fileName;
		params.ingestFields = ingestFields;
		// The upload bytes are wrapped in a stream before execute runs, like checkinFile; the
		// fourth command argument is null and the returned string is whatever UploadAssetContent
		// produces.
		return new ImplementationMethodWrapper<String>("AssetSEI.completion").execute(
				new UploadAssetContent(sessionId, catalogId, params, null, new ByteArrayInputStream(upload)));
	}

	@Override
	public String[] getVideoExtensions()
	{
		// Returns the array from MediaTypes directly, with no session, no wrapper and no
		// availability check.
		String[] extensions = MediaTypes.getVideoExtensions();
		return extensions;
	}

	@Override
	public String[] getAudioExtensions()
	{
		String[] extensions = MediaTypes.getAudioExtensions();
		return extensions;
	}

	public Collection<String> completion(
			@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "completionTerm", name = "completionTerm")String completionTerm) throws AssetFault
	{
		// Returns the terms collection exactly as GetCompletionTerms builds it, without copying it
		// into an array.
		return new ImplementationMethodWrapper<Collection<String>>("AssetSEI.completion").execute(
				new GetCompletionTerms(sessionId, catalogId, completionTerm));
	}
	
	/**
	 * Inner (non-static) so that it can use the enclosing class's logger; sessionId and the invoke
	 * flow come from AssetServiceMethod.
	 */
	private class AddAssetsByPathMethod extends AssetServiceMethod<String[]>
	{
		private static final String NAME = "addAssetsByPath";
		private String catalogId;
		private String[] assetPaths;
		
		public AddAssetsByPathMethod(String sessionId,String catalogId,String[] assetPaths)
		{
			super(sessionId,NAME,true);
			this.catalogId = catalogId;
			this.assetPaths = assetPaths;
		}
		
		@Override
		protected String[] doIt() throws Exception
		{
	        if (log.isDebugEnabled())
	        {
	        	log.debug("[addAssetsByPath] params={sessionId="+sessionId+", catalogId="+catalogId+", assetPaths="+assetPaths+"}.");
	        }
			// Only the catalog id and paths are supplied; the other AddAssets arguments are fixed
			// at null, null and false. The returned ids are copied into an array.
			Collection<String> assetIds = AddAssets.addAssetsByPath(sessionId, catalogId, null, assetPaths, null,false);
			return assetIds.toArray(new String[0]);
		}
	}
	
	/**
	 * Non-static so that doIt can call the enclosing AssetSEI.getSession.
	 */
	private class CancelJobServiceMethod extends AssetServiceMethod<Object>
	{
		private static final String NAME = "cancelJob";
    	private String jobId;
    	private boolean deleteJob;
    	
		public CancelJobServiceMethod(String sessionId,String jobId,boolean deleteJob)
		{
			super(sessionId,NAME,true);
			this.jobId = jobId;
			this.deleteJob = deleteJob;
		}
		
    	@Override
		public Object doIt() throws Exception
		{
	        if (log.isDebugEnabled())
	        {
	        	log.debug("[cancelJob] params={sessionId="+sessionId+", jobId="+jobId+", deleteJob="+deleteJob+"}.");
	        }
	        // Resolved first so that an unknown session fails here with SessionExpired before
	        // AsyncJobManager is called.
	        SessionFactory.Session session = AssetSEI.this.getSession(sessionId);
	        // Jobs are keyed by lower-cased user name, so "Alice" and "alice" reach the same job
	        // list; deleteJob is passed on unchanged.
	        AsyncJobManager.cancelJob(session.getUsernameLowerCase(),jobId,deleteJob);
			return(null);
		}
	}
    	
	/**
	 * Holds only the job id; the session id lives in the AssetServiceMethod base class.
	 */
	private class GetErrorDetailsForJobServiceMethod extends AssetServiceMethod<Attribute[]>
	{
		private static final String NAME = "getErrorDetailsForJob";
    	private String jobId;
    	
		public GetErrorDetailsForJobServiceMethod(String sessionId,String jobId)
		{
			super(sessionId,NAME,true);
			this.jobId = jobId;
		}
		
    	@Override
		public Attribute[] doIt() throws Exception
		{
	        if (log.isDebugEnabled())
	        {
	        	log.debug("[getErrorDetailsForJob] params={sessionId="+sessionId+", jobId="+jobId+"}.");
	        }
	        SessionFactory.Session session = AssetSEI.this.getSession(sessionId);
	        // Returns the attribute array from AsyncJobManager as is.
	        return(AsyncJobManager.getErrorDetailsForJob(session.getUsernameLowerCase(),jobId));
		}
	}

	/**
	 * Has no fields of its own, because the session id held by the base class is the only input.
	 */
	private class GetJobIDsServiceMethod extends AssetServiceMethod<String[]>
	{
		private static final String NAME = "getJobIDs";
		
		GetJobIDsServiceMethod(String sessionId)
		{
			super(sessionId,NAME,true);
		}
		
		@Override
		protected String[] doIt() throws Exception
		{
	        if (log.isDebugEnabled())
	        {
	        	log.debug("[getJobIDs] params={sessionId="+sessionId+"}.");
	        }
	        SessionFactory.Session session = AssetSEI.this.getSession(sessionId);
			// The array from AsyncJobManager is returned directly.
			return AsyncJobManager.getJobIDs(session.getUsernameLowerCase());
		}
	}

    /**
     * Holds the requested job ids; the session id is kept by the base class.
     */
    private class GetStatusForJobsServiceMethod extends AssetServiceMethod<JobStatus[]>
    {
    	private static final String NAME = "getStatusForJobs";
    	private String[] jobIds;
    	
		public GetStatusForJobsServiceMethod(String sessionId,String[] jobIds)
		{
			super(sessionId,NAME,true);
			this.jobIds = jobIds;
		}
		
    	@Override
		public JobStatus[] doIt() throws Exception
		{
	        if (log.isDebugEnabled())
	        {
	        	log.debug("[getStatusForJobs] params={sessionId="+sessionId+", jobIds="+jobIds+"}.");
	        }
	        SessionFactory.Session session = AssetSEI.this.getSession(sessionId);
	        // Same lookup as the other job classes: resolve the session, then query under its
	        // lower-cased user name.
	        return(AsyncJobManager.getStatusForJobs(session.getUsernameLowerCase(),jobIds));
		}
    }
    
	/**
	 * The only inner method class that does not go through getSession.
	 */
	private class SetSessionsInactivityTimeoutMethod extends AssetServiceMethod<Object>
	{
		private static final String NAME = "setSessionInactivityTimeout";
    	private long inactivityTimeout;
        
    	public SetSessionsInactivityTimeoutMethod (String sessionId,long inactivityTimeout)
    	{
    		super(sessionId,NAME,true);
    		this.inactivityTimeout = inactivityTimeout;
    	}
    	
		@Override
		protected Object doIt() throws Exception
		{
			if (log.isDebugEnabled())
			{
				log.debug("[setSessionInactivityTimeout] params={sessionId="+sessionId+", inactivityTimeout="+inactivityTimeout+"}.");
			}	
			// Looks the session up directly in SessionFactory and sets its timeout in place.
			SessionFactory.getInstance().getSession(sessionId).setInactivityTimeout(inactivityTimeout);
			return null;
		}
	}
    /**
     * Static and public, so it holds no reference to an AssetSEI instance; each operation creates
     * one for a single execute call.
     */
    public static class ImplementationMethodWrapper<T>
    {
    	/**
    	 * Used only as a label in log output; it does not affect dispatch.
    	 */
    	private String serviceMethodName;
    	
    	public ImplementationMethodWrapper(String serviceMethodName)
    	{
    		this.serviceMethodName = serviceMethodName;
    	}

		/**
		 * Runs one command and returns its result unchanged. Every exception, checked or
		 * unchecked, comes out as an AssetFault, so callers deal with one fault type.
		 */
		public T execute(Invocable<? extends T> method) throws AssetFault
		{
			// Logged unconditionally at debug level, before the availability check, so refused
			// calls appear in the log too.
			log.debug(serviceMethodName+" invoked.");
			// Checked before the try block, so a refused call neither runs the command nor reaches
			// DB.clearHandle in the finally block.
			if (!CoreServiceInitializer.isAvailable())
			{
				throw new AssetFault(FaultCode.NotAllowed, "Portfolio server is unavailable");
			}
			// Catching Exception, not Throwable, means Errors skip the mapping below but still
			// pass through the finally block.
			try
			{
				T result = method.invoke();
				return result;
			} 
			catch(Exception e) 
			{
				// Exactly one branch below assigns this, so the fault thrown is never null.
				AssetFault assetFault = null;
				if (e.getClass().toString().equals(AssetFault.class.toString()))
				{
					/*
					 * Matched by class name rather than with instanceof, so that an
					 * AssetFault loaded by a different ClassLoader is still recognized.
					 */
					assetFault = (AssetFault)e;
				} 
				else if(e instanceof DamEspException)
				{
					DamEspException dee = (DamEspException)e;
					
					// Tested before the general EspException branch, so that a DamEspException
					// which is also an EspException still keeps its own fault code and message.
					assetFault = new AssetFault(dee.getFaultCode(), dee.getMessage(), null);					
				}
				else if(EspException.class.isAssignableFrom(e.getClass()))
				{					
					// Covers EspException and all its subclasses;
					// AssetFault.assetFaultForEspException decides the fault code.
					assetFault = AssetFault.assetFaultForEspException((EspException)e);
				}
				else 
				{
	                // Anything else becomes UnexpectedError with the exception's message, which
	                // may be null for exceptions created without one.
	                assetFault = new AssetFault(FaultCode.UnexpectedError, e.getMessage(), null);
				}
				
				// Logged here, once for each failed call, before the fault reaches the SOAP layer.
				ImplementationUtils.printExceptionAppropriately(log, assetFault);
	            
	            // Throwing from the catch block still runs the finally block below.
	            throw assetFault;
	        }
	        finally
	        {
	        	// Runs whether the command returned or threw, so the DB handle is cleared after
	        	// every call that got past the availability check.
	        	DB.clearHandle();
	        }
		}
    }

	/**
	 * Keeps the fault code and message but drops the original exception; only
	 * addOrRemovePredefinedValues uses it, for validation done outside the wrapper.
	 */
	private AssetFault damEspExceptionToFaultCode(DamEspException e) 
	{
		return new AssetFault(e.getFaultCode(),e.getMessage());
	}
}
