/*
 * Builds a MetadataMapping from a metadata mappings row, linking a field definition id to a
 * metadata definition id with a priority and an extract or embed type decoded from an integer
 * column.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class MetadataMappingMapper implements ResultSetMapper<MetadataMapping> {

    // metadata_mappings.field_definition_id,
    // metadata_mappings.metadata_definition_id, metadata_mappings.priority, metadata_mappings.type
    public MetadataMapping map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        MetadataMapping m = new MetadataMapping();

        m.setFieldDefinitionId( r.getString( "field_definition_id" ));
        m.setMetadataDefinitionId( r.getString( "metadata_definition_id" ));
        m.setPriority( r.getInt( "priority" ) );

        // todo: remove these type switches into mapper or other shared class
        MetadataMappingType type = MetadataMappingType.extract;
        // Code 0 is extract and 1 is embed. Any other value, and a NULL that getInt reads as 0,
        // falls back to extract without logging, unlike the converters in
        // MetadataDefinitionMapper.
        int db_type = r.getInt( "type" );
        switch( db_type ) {
            case 0:
                type = MetadataMappingType.extract;
                break;
            case 1:
                type = MetadataMappingType.embed;
                break;
            default:
                break;
        }
        m.setType( type );

        return m;
    }
}
