/*
 * Turns a folder tree into nested JSON with short keys: n for the name, f and m for the two flag
 * values, and s for the array of subfolders. map first looks up the catalog in Cache and stores
 * whether it is a vault catalog in a field. The recursive folderToJSONObject then reads that
 * field. For vault catalogs the flags and the root changeNumber are left out.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class FolderTreeToJSONObject implements JSONMapper<Folder, JSONObject> {

    private String catalogId;

    private boolean isVaultCatalog = false;

    public FolderTreeToJSONObject(String catalogId) {
        this.catalogId = catalogId;
    }

    @Override
    public JSONObject map(Folder folder) throws Exception {
        Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);
        // This has to be set before folderToJSONObject runs, because every level of the recursion
        // reads the field instead of taking it as a parameter.
        this.isVaultCatalog = catInfo.isVault();

        JSONObject obj = folderToJSONObject(folder);
        if (!this.isVaultCatalog) {
            // changeNumber is added only to the root object, not to each subfolder.
            obj.put("changeNumber", folder.getChangeNumber());
        }
        return obj;
    }

    private JSONObject folderToJSONObject(Folder folder) throws Exception {
        JSONObject parentObj = new JSONObject();
        parentObj.put("n", folder.getName());
        if (!this.isVaultCatalog) {
            parentObj.put("f", folder.getFlags());
            parentObj.put("m", folder.getFolderFlags());
        }

        Folder[] subfolders = folder.getSubfolders();
        // A folder with null subfolders gets no s key. An empty subfolder array gives an empty s
        // array.
        if (subfolders != null) {

            JSONArray subfolderArray = new JSONArray();
            for (Folder sub : subfolders) {
                JSONObject obj = folderToJSONObject(sub);
                subfolderArray.put(obj);
            }
            parentObj.put("s", subfolderArray);
        }
        return parentObj;
    }
}
