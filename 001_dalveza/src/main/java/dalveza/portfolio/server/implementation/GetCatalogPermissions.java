/*
 * Returns the catalog permissions held by a session after first confirming that the session id is
 * valid. Both exception types are turned into DamEspException; only the general EspException path
 * also logs at error level.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCatalogPermissions implements Invocable<Set<CatalogPermissions>> {
    private static final Logger log = LoggerFactory.getLogger(GetCatalogPermissions.class);

    private String sessionId;

    public GetCatalogPermissions(String sessionId) {
        this.sessionId = sessionId;
        }

    public Set<CatalogPermissions> invoke() throws DamEspException {
        try {
            // Validation runs before the lookup, so an unknown or expired id fails here rather
            // than in getSession.
            SessionFactory.getInstance().validate(sessionId);
            SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
            return session.getCatalogPermissions();
            }
        catch (InvalidCredentialsException e) {
            // Credential failures are converted without being logged as errors.
            throw DamEspException.damEspExceptionForEspException(e);
            }
        catch (EspException ee) {
            log.error(ee.getMessage(), ee);
            throw DamEspException.damEspExceptionForEspException(ee);
            }
        }
    }
