/*
 * Builds a Trigger from one row, widening the int id to a long and turning the collection id into
 * the gallery id string.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.Trigger;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TriggerMapper implements ResultSetMapper<Trigger> {

    public Trigger map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // getInt returns 0 for NULL, so a NULL id or collection_id becomes 0 or "0".
        Integer idInteger = r.getInt("id");
        Integer collectionId = r.getInt("collection_id");
        String nameString = r.getString("name");
        String data = r.getString("data");

        Trigger t = new Trigger();
        t.setId(idInteger.longValue());
        t.setGalleryId(String.valueOf(collectionId.longValue()));
        // Enum valueOf needs the exact constant name and throws for any other name or for null.
        t.setName(Trigger.Name.valueOf(nameString));
        t.setData(data);

        return t;
    }

}
