/*
 * Builds a WatchFolder from one row. Any nonzero remove_missing means missing items are removed,
 * the three legacy schedule integers are handed to updateFromLegacyValues, and the int id becomes
 * a string.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.WatchFolder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class WatchFolderMapper implements ResultSetMapper<WatchFolder> {

    /*
    id
    , path
    , created_on
    , modified_on
    , remove_missing
    , sync_frequency
    , scan_frequency
    , start_time
     */
    public WatchFolder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        WatchFolder f = new WatchFolder();
        f.setPath( r.getString( "path" ) );
        f.setRemoveMissingItems( 0 != r.getInt( "remove_missing" ) );
        // The arguments go in the order sync frequency, start time, scan frequency, which differs
        // from the column order listed above.
        f.updateFromLegacyValues( r.getInt( "sync_frequency" ),
                r.getInt( "start_time" ),
                r.getInt( "scan_frequency" ) );
        f.setWatchFolderId( String.valueOf( r.getInt( "id" ) ) );
        return f;
    }
}
