/*
 * Builds a NamespaceDefinition from one row, copying the id, the namespace and its preferred
 * abbreviation as strings; a NULL column leaves the matching value null.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.NamespaceDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NamespaceDefinitionMapper implements ResultSetMapper<NamespaceDefinition> {

    public NamespaceDefinition map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        NamespaceDefinition ns = new NamespaceDefinition();

        ns.setId( r.getString("id"));
        ns.setNamespace( r.getString( "namespace" ));
        ns.setPreferredAbbreviation( r.getString( "preferred_abbreviation" ));

        return ns;
    }

}
