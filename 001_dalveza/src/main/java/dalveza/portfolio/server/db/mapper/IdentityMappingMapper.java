/*
 * Maps a row to an IdentityMapping with three guids: its own, a target guid read from
 * target_catalog_guid, and the directory service guid.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.IdentityMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class IdentityMappingMapper implements ResultSetMapper<IdentityMapping>
{

	@Override public IdentityMapping map(int index, ResultSet rs, StatementContext ctx) throws SQLException
	{
		IdentityMapping mapping = new IdentityMapping();

		mapping.setUuid                 (rs.getString("mapping_guid"));
		mapping.setTargetGroupGuid      (rs.getString("target_catalog_guid"));
		// directory_service_guid is stored as the identity service id.
		mapping.setIdentityServiceUuid  (rs.getString("directory_service_guid"));

		return mapping;
	}
}
