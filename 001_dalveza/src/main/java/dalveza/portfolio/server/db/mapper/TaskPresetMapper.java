/*
 * Builds a Task from a task preset row: the name, the guid as the task id, a type parsed by
 * TaskType.fromString, settings applied from the JSON in the value column, and the catalog guid.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TaskPresetMapper implements ResultSetMapper<Task> {

    public Task map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        Task t = new Task();

        t.setName( r.getString("name") );
        t.setTaskId( r.getString( "guid" ) );
        t.setType( TaskType.fromString( r.getString( "type" ) ) );

        t.applySettingsJSON( r.getString( "value" ) );

        t.setCatalogId( r.getString( "catalog_guid" ) );

        return t;
    }

}
