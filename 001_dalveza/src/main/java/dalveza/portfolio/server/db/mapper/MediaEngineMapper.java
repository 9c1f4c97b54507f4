/*
 * Builds a MediaEngine from one row of a JDBI query, copying the address, enabled flag, port, type
 * and filter columns as they are and storing the guid column as the engine's uuid, with no
 * conversion or checks.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.MediaEngine;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class MediaEngineMapper implements ResultSetMapper<MediaEngine> {

    public MediaEngine map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        MediaEngine result = new MediaEngine();

        result.setAddress( r.getString("address") );
        result.setEnabled( r.getBoolean("enabled") );
        result.setPort( r.getInt("port") );
        result.setType( r.getString("type") );
        result.setUuid( r.getString( "guid" ) );
        result.setFilter( r.getString( "filter") );

        return result;
    }
}
