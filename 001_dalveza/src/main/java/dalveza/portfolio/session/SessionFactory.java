package dalveza.portfolio.session;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.UUID;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.util.DamEspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for managing and releasing user sessions
 *
 */
public class SessionFactory {

	private static final Logger log = LoggerFactory.getLogger(SessionFactory.class);

	public static enum SessionType {
		Regular,
		Admin,
		AuthenticatedNonseated,
		NonAuthenticated,
		Anonymous,
		Token;

		public static boolean isSeatedType(SessionType type) {
			return SessionType.Regular.equals(type);
		}
	}

	/**
	 * Single instance of session factory
	 */
	private static final SessionFactory SESSION_FACTORY = new SessionFactory();


	/**
	 * Default session inactivity timeout in millis (900000 equates to 15 minutes)
	 */
	private static final long DEFAULT_SESSION_TIMEOUT;

	private Map<String, Session> activeSessions = new HashMap<String, Session>();
	private Map<String, List<Session>> userSessions = new HashMap<String, List<Session>>();

	private static AtomicInteger seatCount = new AtomicInteger(0);

	static {
		long value;
		try {
			value = Long.parseLong(new PreferencesManager().getDefaultPreference("session.inactivity.timeout"));
		} catch (NumberFormatException nfe) {
			value = 15 * 60 * 1000;
		}

		DEFAULT_SESSION_TIMEOUT = value;
	}

	private SessionFactory() {/** do nothing **/}


	/**
	 *
	 * @return the single instance of this class
	 */
	public static SessionFactory getInstance() {
		return SESSION_FACTORY;
	}


	private void checkUserName(String userName) throws IllegalArgumentException {
		if ((null == userName) || (0 == userName.length())) {
			throw new IllegalArgumentException("userName cannot be null or empty");
		}
	}

	/**
	 * Creates and returns a new session for the given user with the specified credentials
	 *
	 * @param userName User to create session for
	 * @param password Password of user
	 * @return New session Id
	 */
	public synchronized String newSession(String userName, String password, SessionType type) {
		checkUserName(userName);
		String newSessionId = (new UUID()).toString();

		Session session = new Session(newSessionId, userName, password, type);

		this.activeSessions.put(newSessionId, session);

		if (SessionType.isSeatedType(type)) {
			seatCount.incrementAndGet();
		}

		List<Session> uSessions = this.userSessions.get(session.getUsernameLowerCase());
		if (null == uSessions) {
			uSessions = new ArrayList<Session>();
			this.userSessions.put(session.getUsernameLowerCase(), uSessions);
		}
		uSessions.add(session);

		if (log.isInfoEnabled()) {
			log.info("new session created: userName=" + userName + ", sessionId=" + newSessionId);
		}

		return newSessionId;
	}

	/**
	 * Get or create a non-authenticated session for the specified user
	 *
	 * @param username Current username
	 * @return  session id
	 */
	public synchronized String getNonAuthenticatedSession(String username) {

		try {
			checkUserName(username);
		} catch (Exception e) {
			return null;
		}

		String result = null;

		Session session = getExistingSessionOfType(username, SessionType.NonAuthenticated);

		if (session != null) {
			session.lastActivity = System.currentTimeMillis();
			result = session.getSessionId();
		} else {
			result = newSession(username, null, SessionType.NonAuthenticated);
		}

		return result;
	}

	/**
	 *
	 * @return the number of seated licenses in use
	 */
	public int getSeatCount() {
		clearExpiredSeats();
		return seatCount.get();
	}

	/**
	 *
	 * @return the default expiration interval for sessions.
	 */
	public long getDefaultSessionTimeout() {
		return DEFAULT_SESSION_TIMEOUT;
	}

	/**
	 * Clear the user session and remove it from mapping
	 *
	 * @param sessionId  Session Id to invalidate
	 * @return true if removed
	 */
	public synchronized boolean invalidateSession(String sessionId) {
		if (log.isDebugEnabled()) {
			log.debug("invalidating session: " + sessionId);
		}

		Session session = this.activeSessions.remove(sessionId);

		if (null != session) {

			if (SessionType.isSeatedType(session.type)) {
				seatCount.decrementAndGet();
			}

			List<Session> uSessions = this.userSessions.get(session.userNameLowerCase);
			if (null != uSessions) {
				uSessions.remove(session);
			}
		}

		return (null != session);
	}

	private boolean isValid(Session session) {
		boolean result = true;

		switch (session.type) {
			case Anonymous:
			case Token:
				// Anonymous and token sessions never expire
				break;
			default:
				result = (session.lastActivity + session.getInactivityTimeout()) > System.currentTimeMillis();
		}

		return result;
	}

	/**
	 * Verify the session is valid and still active
	 *
	 * @param sessionId  Session Id to verify
	 *
	 * @throws InvalidCredentialsException if session is not valid
	 */
	public synchronized void validate(String sessionId) throws InvalidCredentialsException {
		boolean isValid = true;

		Session session = this.activeSessions.get(sessionId);

		// Check for Api token sessions
		if(session == null) {
			session = createTokenSession(sessionId);
			if (session == null) {
			    isValid = false;
			} else {
				this.activeSessions.put(sessionId, session);
			}
		}


		if (isValid && !isValid(session)) {
			//remove the expired session
			invalidateSession(sessionId);

			isValid = false;
		}

		if (isValid) {
			session.lastActivity = System.currentTimeMillis();
		}

		if (!isValid) {

			throw new InvalidCredentialsException("session-id is invalid or expired.");
		}
	}

	private Session getSessionInternal(String sessionId) throws InvalidCredentialsException {
		// Check sessionId
		if (null == sessionId) {

			throw new InvalidCredentialsException("sessionId cannot be null.");
		}

		try {
		 if (ImplementationUtils.isApiToken(sessionId) && !LicenseUtils.isLicensedForApi()) {
				throw new InvalidCredentialsException("not licensed for API use");
		 }
		} catch (SerialNumberException e) {
			log.error("Error checking for API license: " + e);
			throw new InvalidCredentialsException("not licensed for API use");
		}

		return this.activeSessions.get(sessionId);
	}

	/**
	 * Return the session associated with a given session id
	 *
	 * @param sessionId  Session Id to get
	 * @return Session associated with a given session id
	 * @throws InvalidCredentialsException if there is no such session or it is invalid or expired
	 */
	public synchronized Session getSession(String sessionId) throws InvalidCredentialsException {

		Session session = getSessionInternal(sessionId);

		if (null == session) {

			session = createTokenSession(sessionId);

			if (session != null) {
				this.activeSessions.put(sessionId, session);
			}
		}

		// Validate session (if exists)
		validate(sessionId);

		return session;
	}

	/**
	 * Return the userName associated with a given session id or null if there is no such session
	 *
	 * @param sessionId Session Id to get userName for
	 * @return User Name associated with a given session id or null if there is no such session
	 */
	public String getUserNameForSessionId(String sessionId) {
		Session session = null;

		try {
			session = getSession(sessionId);
		} catch (InvalidCredentialsException e) {
			return null;
		}

		if (null == session) {
			return null;
		}

		return session.userNameLowerCase;
	}

	public synchronized Session getExistingSessionOfType(String username, SessionType type) {

		if (null != username) {
			username = username.toLowerCase();
		}

		List<Session> uSessions = this.userSessions.get(username);

		if (null == uSessions) {
			return null;
		}

		// Search for session of correct type and return it (if found)
		Session result = null;
		List<Session> invalidSessions = new ArrayList<Session>();

		for (Session session : uSessions) {
			if (!isValid(session)) {
				// session is expired -> remove it.
				invalidSessions.add(session);
				continue;
			}

			if (type.equals(session.type)) {
				result = session;
				break;
			}
		}

		for (Session session : invalidSessions) {
			invalidateSession(session.sessionId);
		}

		return result;
	}

	public synchronized boolean hasSessionOfType(String username, SessionType type) {
		return (null != getExistingSessionOfType(username, type));
	}


	public static Session createAnonymousSession(String sessionId) {
		return new Session(sessionId, sessionId, null, SessionType.Anonymous);
	}

	public static Session createTokenSession(String sessionId) {
		// Check for allowed session format - api token
		if (!ImplementationUtils.isApiToken(sessionId)) {
			return null;
		}

		Session session = null;
		try {
		    session = new Session(sessionId, getUsernameForToken(sessionId), null, SessionType.Token);
		} catch (Exception e) {
			log.error("Error creating session: " + e);
		}

		return session;
	}

	private static String getUsernameForToken(String sessionId) throws Exception {
		return (new DB()).getUsernameForToken(sessionId);
	}

	public void invalidateCatalogDataCache(Set<String> catalogs, Set<String> users) {
     	Set<String> lowerCaseUsers = null;

	    if (users != null) {
	        lowerCaseUsers = new HashSet<String>();
	        for(String user : users) {
	            lowerCaseUsers.add(user.toLowerCase());
            }
        }
        List<Session> sessionsToProcess = new ArrayList<Session>();
        // Get all of the sessions to process from the session map
        synchronized(this) {
            Set<Map.Entry<String, Session>> sessions = this.activeSessions.entrySet();

            for (Map.Entry<String, Session> entry : sessions) {
                if ((lowerCaseUsers == null || lowerCaseUsers.contains(entry.getValue().getUsernameLowerCase()))) {
                   sessionsToProcess.add(entry.getValue());
                }
            }
        }
        // Update catalog permissions while not tied up by any synchronized lock
        for(Session session : sessionsToProcess) {
            session.invalidateCatalogPermissionCache(catalogs);
        }
	}

	private synchronized void clearExpiredSeats() {

		Map<String, Session> sessionsCopy = new HashMap<String, Session>(activeSessions);

		for (Session session : sessionsCopy.values()) {
			if (!isValid(session)) {
				invalidateSession(session.getSessionId());
			}
		}
	}

	public synchronized List<String> listUsersWithSeatedSessions() {

		ArrayList<String> result = new ArrayList<String>();

		Collection<Session> values = this.activeSessions.values();
		for (Session session : values) {
			if (SessionType.isSeatedType(session.type)) {
				result.add(session.getUsernameLowerCase());
			}
		}

		return result;
	}

	public static class CatalogData {

		Set<UserPermission> permissions;

		public CatalogData() {
			this.permissions = new HashSet<UserPermission>();
		}
	}
	/**
	 * A user session with its cached catalog-id to permissions map
	 */
	public static class Session {
		String sessionId;
		String userNameLowerCase;
		String password;
		SessionType type;
		Map<String, CatalogData> catalogPermissions = null;
		private long inactivityTimeout;
		int permissionChangeNumber = 0;

		long lastActivity = System.currentTimeMillis();

		Session(String sessionId, String userName, String password, SessionType type) {

			this.sessionId = sessionId;
			this.userNameLowerCase = userName.toLowerCase();
			this.password = password;
			this.type = type;
			inactivityTimeout = DEFAULT_SESSION_TIMEOUT;

		}

		public String getSessionId() {
			return sessionId;
		}

		public String getUsernameLowerCase() {
			return userNameLowerCase;
		}

		public SessionType getType() {
			return type;
		}
		public long getInactivityTimeout() {
			return inactivityTimeout;
		}

		public void setInactivityTimeout(long timeout) throws DamEspException {
			long timeoutMillis = timeout * 1000;
			// a timeout of 0 would make a session immediately inactive - don't allow this
			// an invalid session id would essentially be returned (even though session would exist)
			if (0 >= timeoutMillis) {
				throw new DamEspException(FaultCode.InvalidParameters, "The session timeout must be a positive number.");
			}
			// a session just can't replace the default, something must fail here if caller tries to do so
			if (timeoutMillis > DEFAULT_SESSION_TIMEOUT) {
				throw new DamEspException(FaultCode.InvalidParameters, "The session timeout specified is too large. It cannot exceed the default session timeout.");
			}

			inactivityTimeout = timeoutMillis;
		}

		private synchronized void updatePermissionsMap(Set<CatalogPermissions> perms) {
			Map<String, CatalogData> permMap = new HashMap<String, CatalogData>();

			for (CatalogPermissions cp : perms) {
				CatalogData cd = new CatalogData();

				List<UserPermission> enabledPerms = cp.getEnabledPermissions();
				for (UserPermission perm : enabledPerms) {
					cd.permissions.add(perm);
				}

				permMap.put(cp.getCatalogId(), cd);
			}

			this.catalogPermissions = permMap;
		}

		private synchronized Map<String, CatalogData> ensureCatalogPermissions() throws DamEspException {
			if (null == this.catalogPermissions) {

				String userName = this.userNameLowerCase;

				Set<CatalogPermissions> perms = ManagerUtils.getCatalogPermissionsForUser(userName);

				updatePermissionsMap(perms);
			}

			return this.catalogPermissions;
		}

		public synchronized void invalidateCatalogPermissionCache(Set<String> catalogs) {

			// Nothing is cached yet, so there is nothing to invalidate.
			if (this.catalogPermissions == null) {
				return;
			}

			// If this session's permission info was cached and any of the catalogs specified are cached
			//   in this sessions permission info, it must be refreshed.
			boolean doInvalidate = false;

			search: // Enable breaking out of nested loop.
			{
				if (catalogs != null) {
					Set<String> cachedCatalogs = this.catalogPermissions.keySet();

					for (String cat : cachedCatalogs) {
						if (catalogs.contains(cat)) {
							doInvalidate = true;
							break search;
						}
					}
				}
				else {
					doInvalidate = true;
				}
			}

			if (doInvalidate) {

				// Increment the permission change number to force consumers to listen for changes
				++this.permissionChangeNumber;

				// Set to null to force it to be refreshed when next accessed.
				this.catalogPermissions = null;
			}
        }


		/**
		 * @return Catalog permissions for the user
		 * @throws EspException
		 */
		public synchronized Set<CatalogPermissions> getCatalogPermissions() throws EspException {

			ensureCatalogPermissions();

			if (null == catalogPermissions) {
				return null;
			}

			Set<CatalogPermissions> perms = new HashSet<CatalogPermissions>();

			Set<String> keys = this.catalogPermissions.keySet();
			for (String catalogId : keys) {
				CatalogPermissions permset = new CatalogPermissions();
				permset.setCatalogId(catalogId);
				permset.setEnabledPermissions(new ArrayList<UserPermission>(catalogPermissions.get(catalogId).permissions));

				perms.add(permset);
			}

			return perms;
		}


		/**
		 * @return true if user has access to the specified catalog
		 * @throws EspException
		 */
		public synchronized boolean hasCatalogAccess(String catalogId) throws EspException {
			ensureCatalogPermissions();

			if (null == catalogPermissions) {
				return false;
			}

			// list contains at least one mapping for given catalogId
			return (null != this.catalogPermissions.get(catalogId));
		}

		public int getPermissionChangeNumber() {
			return this.permissionChangeNumber;
		}


		public boolean isAdmin() {
			return "administrator".equals(this.userNameLowerCase);
		}

		public boolean isCatalogAdmin() throws EspException {
			if (isAdmin()) {
				return true;
			}

			HashSet<UserPermission> perms = new HashSet<UserPermission>();
			perms.add(UserPermission.canAdministerCatalog);

			return hasPermissionsInAnyCatalog(perms, true);
		}

		public boolean hasPermissionsInAnyCatalog(Set<UserPermission> permsToCheck, boolean requireAll) throws EspException {

			Set<CatalogPermissions> perms = getCatalogPermissions();
			if ((null == perms) || (0 == perms.size())) {
				return false;
			}

			Set<UserPermission> permsFound = new HashSet<UserPermission>();

			for (CatalogPermissions perm : perms) {

				List<UserPermission> userPerms = perm.getEnabledPermissions();
				if ((null == userPerms) || (0 == userPerms.size())) {
					break;
				}

				for (UserPermission userPerm : userPerms) {
					if (permsToCheck.contains(userPerm)) {
						permsFound.add(userPerm);
					}
				}
			}

			return (requireAll && (permsFound.size() == permsToCheck.size())) ||
					(!requireAll && !permsFound.isEmpty());
		}

		private boolean hasPermissionsForCatalogData(UserPermission[] perms, CatalogData cd) {

			boolean result = false;

			if (cd != null) {
				result = true;

				for (UserPermission perm : perms) {
					// Any missing permission fails.
					if (!cd.permissions.contains(perm)) {
						result = false;
						break;
					}
				}
			}

			return result;
		}

		public Set<UserPermission> getPermissionsForCatalog(String catalogId) throws Exception {

			Set<UserPermission> result = new HashSet<UserPermission>();

			Map<String, CatalogData> permMap = ensureCatalogPermissions();

			CatalogData catalogData = permMap.get(catalogId);

			if (catalogData != null) {
				result.addAll(catalogData.permissions);
			}

			return result;
		}

		public boolean hasPermissions(String catalogId, UserPermission[] perms) throws EspException {
			boolean result = false;

			if (!SessionType.Anonymous.equals(this.type)) {

				Map<String, CatalogData> permMap = ensureCatalogPermissions();

				if (catalogId == null) {

					// If a catalogId was not specified check against all catalogs in map
					for (Map.Entry<String, CatalogData> entry : permMap.entrySet()) {
						result = hasPermissionsForCatalogData(perms, entry.getValue());
						if (result) {
							break;
						}
					}
				}
				else {
					// Get catalog data from map
					CatalogData cd = permMap.get(catalogId);

					// Check for permissions
					result = hasPermissionsForCatalogData(perms, cd);
				}
			}

			return result;
		}


		/**
		 * @return true if the user has the given permission in the catalog (or in any catalog if catalogId is null)
		 * @throws EspException
		 */
		public boolean hasPermission(String catalogId, UserPermission perm) throws EspException {
			return hasPermissions(catalogId, new UserPermission[] {perm});
		}

		public Set<String> listCatalogIds() throws DamEspException {

			Map<String, CatalogData> permMap = ensureCatalogPermissions();

			if (permMap == null) {
				return null;
			}

			return permMap.keySet();
		}

		@Override
		public boolean equals(Object obj) {
			boolean result = false;

			if (this == obj) {
				result = true;
			}
			else if (obj instanceof Session) {
				Session that = (Session) obj;
				if (this.sessionId == null) {
					result = (that.sessionId == null);
				}
				else {
					result = this.sessionId.equals(that.sessionId);
				}
			}

			return result;
		}

		@Override
		public int hashCode() {
			if (this.sessionId == null) {
				return 0;
			}

			return this.sessionId.hashCode();
		}
	}
}
