/*
 * Catalogs files in place: no content is copied into storage, media processing reads the asset's
 * recorded "Path" value, and removing a version leaves the file untouched.
 */
package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.util.DamEspException;

import java.io.File;

public class FSCataloger extends Cataloger
{ 
	FSCataloger(String catalogGuid) throws Exception
	{
		super(catalogGuid);
	}

	@Override
	protected String saveContents(File file, Asset asset, boolean isNewAsset) throws DamEspException
	{
		// Null means no stored-content reference exists for filesystem assets.
		return null;
	}

	@Override
	protected String getPathForMediaProcessing(Asset asset)
	{
		return asset.getSingleValueForName("Path");
	}
	
	@Override
	protected void removeContentsForVersion(Asset asset, String version) throws Exception
	{
		// do nothing for filesystem catalogs.
	}
}
