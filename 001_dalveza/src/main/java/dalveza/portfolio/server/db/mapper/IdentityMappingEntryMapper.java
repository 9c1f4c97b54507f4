/*
 * Maps an identity mapping entry row, keeping SQL NULL as null for its three integer columns
 * instead of the 0 that getInt returns.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.IdentityMappingEntry;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class IdentityMappingEntryMapper implements ResultSetMapper<IdentityMappingEntry>
{

	@Override public IdentityMappingEntry map(int index, ResultSet rs, StatementContext statementContext) throws SQLException
	{
		IdentityMappingEntry entry = new IdentityMappingEntry();

		entry.setSourceDN				(rs.getString("source_dn"));
		entry.setRoleOverrideGuid		(rs.getString("role_guid"));
		// getInt runs as the argument, before getIntValueFromResultSet calls wasNull, which
		// reports on the last column read; a NULL entry_id therefore yields null, not 0.
		entry.setId						(getIntValueFromResultSet(rs.getInt("entry_id"), rs));
		Long value = getIntValueFromResultSet(rs.getInt("source_type"), rs);
		// source_type and mapping_order come back as Long and are narrowed to int, with null kept.
		entry.setSourceType				(null   == value ? null : value.intValue());
		value = getIntValueFromResultSet(rs.getInt("mapping_order"), rs);
		entry.setMappingOrder			(null  == value ? null : value.intValue());

		return entry;
	}

	private Long getIntValueFromResultSet(int intValue, ResultSet rs) throws SQLException
	{
		return rs.wasNull() ? null : new Long(intValue);
	}
}
