/*
 * Turns a JSON catalog description into a Catalog, copying its id and name and storing five more
 * string values as details keyed by CatalogDetail.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToCatalog implements JSONMapper<JSONObject, Catalog>
{
	public Catalog map( JSONObject o ) throws Exception
	{
		Catalog result = new Catalog( );

		// optString without a fallback yields an empty string for an absent key, so each detail is
		// still set when the JSON lacks it.
		result.setCatalogId( o.optString( "id" ) );
		result.setName( o.optString( "name" ) );
		result.setDetail( CatalogDetail.catalogType, o.optString( "catalogType" ) );
		result.setDetail( CatalogDetail.catalogTypeLocale, o.optString( "catalogTypeLocale" ) );
		result.setDetail( CatalogDetail.collation, o.optString( "collation" ) );
		result.setDetail( CatalogDetail.isVersioningEnabled, o.optString( "isVersioningEnabled" ) );
		result.setDetail( CatalogDetail.storageType, o.optString( "storageType" ) );

		// The import flag is fixed to false whatever the input holds.
		result.setWereUsersImported( false );

		return result;
	}

}
