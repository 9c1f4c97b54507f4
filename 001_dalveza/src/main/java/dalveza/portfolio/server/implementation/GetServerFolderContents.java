/*
 * Lists the contents of a server folder for browsing. invoke validates the session and lets admins
 * through without a permission lookup. For other sessions it asks about catalog administration and
 * folder-structure permissions across catalogs. Without them it throws InsufficientPrivileges
 * before FolderUtils reads the folder.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.FolderUtils;
import dalveza.portfolio.util.Invocable;

import java.util.HashSet;
import java.util.Set;

public class GetServerFolderContents implements Invocable<Set<FileSystemObject>> {

    private String sessionId;
    private String parentFolder;
    private boolean includeFiles;
    private boolean showHidden;
    private String[] fileSuffixes;

	public GetServerFolderContents(final String sessionId, final String parentFolder, final boolean includeFiles, final boolean showHidden, final String[] fileSuffixes) {
		this.sessionId = sessionId;
		this.parentFolder = parentFolder;
		// Boolean.TRUE.equals on the boxed primitive yields the same value as includeFiles.
		this.includeFiles = Boolean.TRUE.equals(includeFiles);
		this.showHidden = showHidden;
        this.fileSuffixes = fileSuffixes;
	}

	@Override
	public Set<FileSystemObject> invoke() throws DamEspException {

        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);

        // If not admin, check if the session may administer catalogs or modify
        // folder structure in any catalog.

        Set<UserPermission> permsToCheck = new HashSet<UserPermission>();
		permsToCheck.add(UserPermission.canAdministerCatalog);
		permsToCheck.add(UserPermission.canModifyFolderStructure);

        // The flag starts as true so that admins pass; only non-admin sessions replace it with the
        // result of the catalog lookup.
        boolean hasPermission = true;

        if( !session.isAdmin() ) {
            try {
                hasPermission = session.hasPermissionsInAnyCatalog(permsToCheck, false);
            } catch (Exception e) {
                // A failure in the permission lookup is wrapped and thrown, so browsing never
                // proceeds without the lookup having completed.
                throw DamEspException.damEspExceptionForException(e);
            }
        }

		if (!hasPermission) {
			throw new DamEspException(FaultCode.InsufficientPrivileges, "insufficient privileges for browsing server folders");
		}

		return FolderUtils.getServerFolderContents(parentFolder, includeFiles, showHidden, fileSuffixes);
	}
}
