/*
 * Maps a gallery row to a Gallery, turning type and access_type into enum constants and parsing
 * the saved_find column from XML into an AssetQueryTerm.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.GalleryType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class GalleryMapper implements ResultSetMapper<Gallery>
{
	@Override public Gallery map(int i, ResultSet r, StatementContext statementContext) throws SQLException
	{
		String id 			= r.getString("id");
		String name			= r.getString("name");
		String type			= r.getString("type");
		String owner		= r.getString("shortname");
		String accessType	= r.getString("access_type");
		String savedFind	= r.getString("saved_find");

		Gallery gallery = new Gallery();
		gallery.setGalleryId(id);
		gallery.setName(name);
		// Both enum lookups need an exact constant name and throw IllegalArgumentException
		// otherwise.
		gallery.setType(GalleryType.valueOf(type));
		gallery.setOwner(owner);
		gallery.setAccessType(GalleryAccessType.valueOf(accessType));
		gallery.setSavedFind(parseAssetQueryTermXML(savedFind));

		return gallery;
	}

	/**
	 * Reads the XML with a new Simple XML Persister per call; null input gives null, and any parse
	 * failure is rethrown as a RuntimeException, which ends the mapping of that row.
	 */
	private AssetQueryTerm parseAssetQueryTermXML(String xml)
	{
		if(null == xml)
			return null;

		try
		{
			Serializer serializer   = new Persister();
			AssetQueryTerm result 	= serializer.read(AssetQueryTerm.class, xml);

			return result;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
