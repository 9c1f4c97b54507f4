package dalveza.portfolio.server.implementation;

import dalveza.esp.util.OSUtils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.FolderUtils;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetServerFolderNames implements Invocable<String[]> {
	private String sessionId;
	private String parentPath;
	boolean requireAdmin = false;
	
	public GetServerFolderNames(final String sessionId, final String parentPath)
	{
		this.sessionId = sessionId;
		this.parentPath = parentPath;
	}
	
	public GetServerFolderNames(final String sessionId, final String parentPath, final boolean requireAdmin)
	{
		this.sessionId = sessionId;
		this.parentPath = parentPath;
		this.requireAdmin = requireAdmin;
	}

	@Override
	public String[] invoke() throws DamEspException {
		
		if (requireAdmin)
			ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
		else
			ImplementationUtils.checkSessionId(sessionId, null);

        return getServerFolderNames(parentPath, false);
	}

    /**
	 * Return the names of the contents of a folder.
	 * 
	 * @param parentPath Path of the directory to get contents for the server file system.
	 * @param showHidden Whether hidden entries are included.
	 * @return String array of folder names contained by the provided folder.
	 */
	private static String[] getServerFolderNames(String parentPath, boolean showHidden) throws DamEspException {
		List<String> result = new ArrayList<String>();
		
		try {
            PortfolioPath ppParent = new PortfolioPath(parentPath);

            // Resolve network paths (and UNC paths on non-Windows systems) to a
            // native path when the resolved path exists.
            if (PortfolioPath.PathType.Internal_Network == ppParent.getType()
                    || (! OSUtils.isWin() && PortfolioPath.PathType.UNC == ppParent.getType())) {
                final String nativePath = ImplementationUtils.resolvePath(parentPath);
                if (nativePath != null && new File(nativePath).exists()) {
                    parentPath = nativePath;
                }
            }

			File[] folders = FolderUtils.getFilesInFolder(parentPath, false, showHidden, null);
			
			if (parentPath != null && parentPath.length() > 0) {
				for (File folder : folders) {
					result.add(folder.getName());
				}
			} else {
				for (File folder : folders) {
					if (folder.isDirectory())
						result.add(folder.getAbsolutePath());
				}
			}
		} catch (SecurityException secEx) {
			throw new DamEspException(FaultCode.InsufficientPrivileges, "Portfolio Server does not have file system security privileges to read contents of path '"
					+ parentPath + "'");
		}

		return result.toArray(new String[0]);
	}
}
