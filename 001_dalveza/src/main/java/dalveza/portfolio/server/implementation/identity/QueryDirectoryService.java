/*
 * Runs a search against a registered directory service for a caller with admin rights. It checks
 * the session and requires a service GUID and a non-empty list of search criteria. It then looks
 * up the service description by that GUID and hands the criteria and restrictions, as arrays, to
 * DirectoryServiceUtils.queryIdentityService, whose result is returned unchanged.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResult;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryDirectoryService implements Invocable<DirectoryServiceQueryResult> {

	private static final Logger log = LoggerFactory.getLogger(QueryDirectoryService.class);

	private String sessionId;
	private String identityServiceGuid;
	private List<Attribute> searchCriteria;
	private List<String> restrictions;

	public QueryDirectoryService(final String sessionId,
		final String identityServiceGuid,
		List<Attribute> searchCriteria,
		List<String> restrictions) {

		this.sessionId = sessionId;
		this.identityServiceGuid = identityServiceGuid;
		this.searchCriteria = searchCriteria;
		this.restrictions = restrictions;
	}

	@Override
	public DirectoryServiceQueryResult invoke() throws DamEspException {
		ImplementationUtils.checkIfAdmin(sessionId, true);
		ValidationUtils.checkNullOrEmptyParameter(identityServiceGuid, "identityServiceGuid");
		ValidationUtils.checkNullParameter(searchCriteria, "searchCriteria");
		// The null check above does not cover an empty list, so an empty criteria list is refused
		// here with its own fault.
		if (this.searchCriteria.isEmpty()) {
			throw new DamEspException(FaultCode.InvalidParameters, "Required parameter was null");
		}
		DB db = new DB();
		DirectoryServiceDescription dsd = db.getDirectoryServiceForUuid(identityServiceGuid);
		// An unknown GUID fails as invalid parameters before any query is attempted.
		if (null == dsd) {
			throw new DamEspException(FaultCode.InvalidParameters, "UnknownIdentityService");
		}
		// Both lists are copied into arrays by toArray, which keeps their order.
		DirectoryServiceQueryResult result = DirectoryServiceUtils.queryIdentityService(dsd, searchCriteria.toArray(new Attribute[0]), restrictions.toArray(new String[0]));
		return result;
	}
}
