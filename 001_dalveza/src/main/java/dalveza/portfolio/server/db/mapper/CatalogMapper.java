/*
 * Maps a catalog row to a Catalog, taking the name and using the guid column as the catalog id.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class CatalogMapper implements ResultSetMapper<Catalog>
{
	@Override public Catalog map(int index, ResultSet r, StatementContext ctx) throws SQLException
	{
		Catalog cat = new Catalog();

		cat.setName(r.getString("name"));
		cat.setCatalogId(r.getString("guid"));

		// The status detail is always set to online, whatever the row holds.
		cat.setDetail(CatalogDetail.status, "online");

		return cat;
	}
}
