/*
 * Reports the pending work of one watch folder in a catalog as a list of name/value attributes.
 * The catalog, session and watch folder id are checked first. The catalog's folder manager then
 * confirms that the folder exists and supplies its queue name. The asset processing engine is
 * asked for the size of two subqueues under that name. A successful call returns three entries in
 * a fixed order: items being added, items being updated, and the current operation.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class GetDetailsForWatchFolder implements Invocable<List<Attribute>>
{
  public GetDetailsForWatchFolder(String sessionId, String catalogId, String watchFolderId)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.watchFolderId = watchFolderId;
  }

  @Override
  public List<Attribute> invoke() throws DamEspException
  {
    // catalogId is validated first because the session check below takes it as an argument.
    ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
    ImplementationUtils.checkSessionId(sessionId, catalogId);

    ValidationUtils.checkNullOrEmptyParameter(watchFolderId, "watchFolderId");

    List<Attribute> result = new ArrayList<>();

    try
    {
      WatchFolderManager.CatalogFolderManager catManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
      
      // An unknown id ends with ItemNotFound before any queue is read, so no counts are produced
      // for a folder the manager does not hold.
      if(null == catManager.getWatchFolder(watchFolderId))
        throw new DamEspException(FaultCode.ItemNotFound, "Watch folder for id " + watchFolderId + " not found.");

      String queueName = catManager.getWatchFolderQueueName(watchFolderId);
      AssetProcessingEngine eng = AssetProcessingEngine.instance();
      // Each count is turned into a string. The add count comes from the subqueue named "autosync
      // add", and the update count from the one named by the update queue item's type.
      result.add(new Attribute(WatchFolder.DetailType.ItemsBeingAdded.toString(), String.valueOf(eng.subqueueSize(queueName, "autosync add"))));
      result.add(new Attribute(WatchFolder.DetailType.ItemsBeingUpdated.toString(), String.valueOf(eng.subqueueSize(queueName, QueueItems.UpdateItem.type_))));
      
      // TODO: make CurrentOperation getting real value
      result.add(new Attribute(WatchFolder.DetailType.CurrentOperation.toString(), "scanning"));

      return result;

    }
    catch (EspException e)
    {
      throw DamEspException.damEspExceptionForEspException(e);
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }
  }

  private String sessionId;
  private String catalogId;
  private String watchFolderId;

}
