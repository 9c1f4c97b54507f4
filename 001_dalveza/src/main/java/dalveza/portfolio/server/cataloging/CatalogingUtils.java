/*
 * Decides whether a file is kept out of cataloging. isFileExcluded tests the path exclusions
 * first. If none matches and not all file types are allowed, it excludes any file whose extension
 * is not listed by an enabled file type. A null path or null exclusion info means the file is not
 * excluded.
 */
package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FileType;
import dalveza.portfolio.util.CatalogSettingsUtils;
import dalveza.portfolio.util.PortfolioPath;

import java.util.regex.Pattern;

public class CatalogingUtils
{
	static final String STARTS_WITH = CatalogSettingsUtils.PathExclusionTypes.startsWith.toString();
	static final String CONTAINS	= CatalogSettingsUtils.PathExclusionTypes.contains.toString();
	static final String ENDS_WITH	= CatalogSettingsUtils.PathExclusionTypes.endsWith.toString();
	
	private static boolean isFileExcludedFromPathExclusions(PortfolioPath filePath, Attribute[] exclusions)
	{
		if (null != exclusions)
		{
			// Splits the lowercased path on its literal separator, so each rule is tested against
			// single folder or file names. For example, "/Photos/Drafts/a.jpg" gives "", "photos",
			// "drafts" and "a.jpg", so a startsWith rule of "Draft" excludes the file.
			String[] pathParts = filePath.toString().toLowerCase().split(Pattern.quote(String.valueOf(filePath.getSeparator())));

			for (Attribute att : exclusions)
			{			
				String name = att.getName();
				String value = att.getValue().toLowerCase();
				
				// Rules whose name matches none of the three types are ignored.
				if (name.equals(STARTS_WITH))
				{
					for (String part : pathParts) if (part.startsWith(value)) return true;
				}
				else if (name.equals(CONTAINS))
				{
					for (String part : pathParts) if (part.contains(value)) return true;
				}
				else if (name.equals(ENDS_WITH))
				{
					for (String part : pathParts) if (part.endsWith(value)) return true;
				}
			}
		}

		return false;
	}
	
	private static boolean isFileInAllowedFileTypes(PortfolioPath filePath, FileType[] fileTypes)
	{	
		// Only the file's extension is lowercased; listed extensions are compared as they are, so
		// they match only if stored in lowercase.
		String extensionLC = filePath.getExtension().toLowerCase();

		if (null != fileTypes)
		{
			// Disabled types and types without an extension list are skipped.
			for (FileType ft : fileTypes) if (ft.isEnabled() && ft.getExtensions() != null) for (String ext : ft.getExtensions()) if (extensionLC.equals(ext)) return true;
		}
		
		return false;
	}
	
	public static boolean isFileExcluded(ExclusionInfo exclusionInfo, PortfolioPath filePath)
	{
		boolean result = false;
		
		if (null != filePath && null != exclusionInfo)
		{
			if (isFileExcludedFromPathExclusions(filePath, exclusionInfo.getPathExclusions()))
			{
				result = true;
			}
			else if (!exclusionInfo.getAllowAllFileTypes() && !isFileInAllowedFileTypes(filePath, exclusionInfo.getFileTypes()))
			{
				result = true;
			}
		}
		
		return result;
	}
}
