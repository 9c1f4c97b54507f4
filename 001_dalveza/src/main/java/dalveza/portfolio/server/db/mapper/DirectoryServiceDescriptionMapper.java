/*
 * Maps one directory-service row to a DirectoryServiceDescription, reading every column through
 * the Schema.DIRECTORY_SERVICE constants. Plain columns are copied directly, while login_dn and
 * credential are passed through StringKobbler.unkobble first.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.esp.util.StringKobbler;
import dalveza.portfolio.server.db.Schema;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;

import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryServiceDescriptionMapper implements ResultSetMapper<DirectoryServiceDescription> {
    private static final Logger log = LoggerFactory.getLogger(DirectoryServiceDescriptionMapper.class);

    @Override public DirectoryServiceDescription map(int index, ResultSet rs, StatementContext ctx) throws SQLException {

        // A new StringKobbler is built for each mapped row.
        StringKobbler kobbler = new StringKobbler();

        DirectoryServiceDescription d = new DirectoryServiceDescription();

        d.setUuid           ( rs.getString(Schema.DIRECTORY_SERVICE.guid                      ));
        d.setHostname       ( rs.getString(Schema.DIRECTORY_SERVICE.host_name                 ));
        d.setPort           ( rs.getString(Schema.DIRECTORY_SERVICE.port                      ));
        d.setServiceType    ( rs.getString(Schema.DIRECTORY_SERVICE.service_type              ));
        // getBoolean and getInt return false and 0 for SQL NULL, so a missing flag or interval
        // reads as off or zero.
        d.setAutoUpdate     ( rs.getBoolean(Schema.DIRECTORY_SERVICE.auto_update              ));
        d.setUpdateInterval ( rs.getInt(Schema.DIRECTORY_SERVICE.update_interval              ));
        d.setDeleteMissingUsersOnUpdate(rs.getBoolean(Schema.DIRECTORY_SERVICE.delete_missing_on_update));
        d.setCacheCredentials(rs.getBoolean(Schema.DIRECTORY_SERVICE.cache_credentials        ));
        d.setDefaultSearchBase(rs.getString(Schema.DIRECTORY_SERVICE.default_search_base      ));
        d.setLastQuery      ( rs.getString(Schema.DIRECTORY_SERVICE.last_query                ));
        d.setUseLdaps       ( rs.getBoolean(Schema.DIRECTORY_SERVICE.use_ldaps                 ));

        // login_dn is set before credential is read, so if only the credential fails, the
        // description keeps its login DN but no credential.
        try {
            d.setLoginDN        ( kobbler.unkobble(rs.getString(Schema.DIRECTORY_SERVICE.login_dn)));
            d.setCredential     ( kobbler.unkobble(rs.getString(Schema.DIRECTORY_SERVICE.credential)));
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException is logged and the description is still returned, with
            // whichever of the two fields was not reached left unset.
            log.error("Error unkobbling directory service credentials.");
        }

        return d;
    }
}
