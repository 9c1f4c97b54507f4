/*
 * Maps one action row to an Action: the integer id is widened to long, name becomes an Action.Name
 * constant, and data is copied as text.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.Action;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ActionMapper implements ResultSetMapper<Action>
{
	@Override public Action map(int index, ResultSet r, StatementContext ctx) throws SQLException
	{
		Integer id 		= r.getInt("id");
		String name  	= r.getString("name");
		String data	    = r.getString("data");

		Action action	= new Action();
		action.setId(id.longValue());
		// valueOf needs the exact constant name and throws IllegalArgumentException for any other
		// string.
		action.setName(Action.Name.valueOf(name));
		action.setData(data);

		return action;
	}
}
