package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.NestedValue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NestedValueMapper implements ResultSetMapper<NestedValue> {

    public NestedValue map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        NestedValue nv = new NestedValue();

        nv.setId( r.getString("id"));

        // the value is taken from value_with_case rather than value
        nv.setValue( r.getString( "value_with_case" ) );


        // if there is a parent_id, use it
        if ( r.getString("parent_id") != null ) {
            nv.setParentId( r.getString("parent_id") );
        }

        return nv;
    }
}
