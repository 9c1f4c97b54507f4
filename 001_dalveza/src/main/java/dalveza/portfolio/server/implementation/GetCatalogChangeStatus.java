/*
 * Builds a change-status report for each catalog the session can list, so a client can tell which
 * parts of a catalog changed since it last looked. For every catalog, invoke reads the change
 * numbers from the cached catalog info and turns each one into a name/value Attribute. It then
 * adds folder-structure tokens. Vault catalogs get a single token from the vault folder tree.
 * Other catalogs get one token per watch folder, named after the folder's path. The statuses are
 * collected in a HashSet, so the order of catalogs in the result is not defined.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogChangeStatus;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCatalogChangeStatus implements Invocable<Set<CatalogChangeStatus>> {
    private final static Logger log = LoggerFactory.getLogger(GetCatalogChangeStatus.class);


    /**
     * The session whose visible catalogs are reported; it is checked only when invoke runs.
     */
    private String sessionId;

    public GetCatalogChangeStatus(String sessionId)
        {
        this.sessionId = sessionId;
        }

    /**
     * The attribute name is the enum constant's text and the value is the count as a decimal
     * string. The map must hold an entry for each type asked for, because get returning null would
     * make toString throw.
     */
    private static Attribute changeStatusAttribute( ChangeStatusType type, Map<ChangeStatusType,Long> changeStatusNumbers )
        {
        return new Attribute(type.toString(),changeStatusNumbers.get(type).toString());
        }

    public Set<CatalogChangeStatus> invoke() throws DamEspException
        {
        // Prefix for folder-structure attribute names. For example, a watch folder at path
        // "/Photos" with change number 7 gives the attribute "rootfolderStructure:/Photos" = "7",
        // and a vault catalog gives "rootfolderStructure:" with an empty path.
        final String kFolderToken = ChangeStatusType.rootfolderStructure.toString();

        Set<CatalogChangeStatus> result = new HashSet<CatalogChangeStatus>();

        // A null catalog id validates the session without tying it to a particular catalog; the
        // returned session supplies the catalog list.
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
        Set<String> catalogIds = session.listCatalogIds();

        for(String catalogId : catalogIds )
            {
            CatalogChangeStatus status = new CatalogChangeStatus();
            status.setCatalogId(catalogId);

            ArrayList<Attribute> attrs = new ArrayList<Attribute>();

            // One map serves every fixed attribute below, so all of them reflect the same cached
            // snapshot of the catalog.
            Map<ChangeStatusType,Long> changeStatusNumbers = Cache.getCachedCatalogInfo(catalogId).getChangeStatusNumbers();

            attrs.add(changeStatusAttribute(ChangeStatusType.itemsAdded,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.itemsDeleted,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.itemsModified,changeStatusNumbers));


            attrs.add(changeStatusAttribute(ChangeStatusType.galleriesAdded,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.galleriesDeleted,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.galleriesModified,changeStatusNumbers));

            attrs.add(changeStatusAttribute(ChangeStatusType.rootfoldersAdded,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.rootfoldersDeleted,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.rootfoldersModified,changeStatusNumbers));

            attrs.add(changeStatusAttribute(ChangeStatusType.permissionsModified,changeStatusNumbers));
            
            attrs.add(changeStatusAttribute(ChangeStatusType.fieldDefsModified,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.smartKeywordsSettingsModified,changeStatusNumbers));

            attrs.add(changeStatusAttribute(ChangeStatusType.serverScriptsModified,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.diskPreviewInfoModified,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.catalogingOptionsModified,changeStatusNumbers));

            attrs.add(changeStatusAttribute(ChangeStatusType.ingestFieldsModified,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.pathExclusionsModified,changeStatusNumbers));
            attrs.add(changeStatusAttribute(ChangeStatusType.fieldListsModified,changeStatusNumbers));

			// The cache lookup is repeated here to decide which folder-token scheme applies.
			if (Cache.getCachedCatalogInfo(catalogId).isVault())
			{
				VaultFolderTree tree = VaultFolderTree.getTreeForCatalog(catalogId);
				// A vault catalog gets one change number for its entire folder tree, so the
				// attribute name has nothing after the colon.
				attrs.add(new Attribute(kFolderToken + ":",String.valueOf(tree.getChangeNumber())));
			}
			else
			{
				// add some tokens so the client knows which folder within the catalog has been modifed.
				// so the client doesn't have to refresh the whole catalog tree.
				try
				{
					WatchFolderManager.CatalogFolderManager folderManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
					// A catalog without a folder manager gets no per-folder tokens and still
					// returns its fixed attributes.
					if (null != folderManager)
					{
						for (WatchFolder wf : folderManager.getFolders())
						{
							int cn = folderManager.getFolderChangeNumber(wf.getWatchFolderId());
							attrs.add(new Attribute(kFolderToken + ":" + wf.getPath(),String.valueOf(cn)));
						}
					}
				}
				catch (Exception e)
				{
					// The error is logged and the catalog is still reported, keeping any folder
					// tokens added before the failure.
					log.error("unable to retrieve folder structure change numbers for catalog " + catalogId,e);
				}
			}

            // The array keeps insertion order: the fixed change numbers come first and the folder
            // tokens follow.
            status.setChangeNumbers(attrs.toArray(new Attribute[0]));
            result.add(status);
            }

        return result;
        }
    }
