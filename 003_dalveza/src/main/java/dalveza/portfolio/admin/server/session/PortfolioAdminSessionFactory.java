/*
 * Keeps the admin server's in-memory login sessions in one process-wide singleton. Each session id
 * maps to the user name, password and type it was opened with and to its last-activity time in
 * milliseconds, and it is also listed under its type. newSession and addSession register a session
 * in all three maps, isValid and validate check it and push its expiry forward, and
 * invalidateSession removes it from all three. Each map is wrapped with
 * Collections.synchronizedMap, so each single call on a map is synchronized, but a sequence of
 * calls across the maps is not atomic.
 */
package dalveza.portfolio.admin.server.session;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortfolioAdminSessionFactory
{
  /**
   * The kind of client a session belongs to; it keys sessionIdsByType so that invalidateSessions
   * can drop every session of one kind at once.
   */
  public enum SessionType
  {
    Regular,
    Admin,
    Identity;
  }

  private static final Logger log = LoggerFactory.getLogger(PortfolioAdminSessionFactory.class);

  private static final PortfolioAdminSessionFactory SESSION_FACTORY = new PortfolioAdminSessionFactory();
  /**
   * Inactivity limit in milliseconds, read once when the class loads from the
   * session.inactivity.timeout preference; any value that parseLong rejects, including null, falls
   * back to 900000, which is 15 minutes.
   */
  private static final long DEFAULT_SESSION_TIMEOUT;
  static
  {
    long value;
    try
    {
      value = Long.parseLong(new PreferencesManager().getDefaultPreference("session.inactivity.timeout"));
    }
    catch (NumberFormatException nfe)
    {
      log.debug("Could not get sessionInactivity from preferences, using default value.", nfe);
      value = 900000L;
    }
    DEFAULT_SESSION_TIMEOUT = value;
  }

  /**
   * Maps a session id to the credentials and type it was opened with; having a key here is what
   * makes a session exist.
   */
  private Map<String, Identity> activeSessions = Collections.synchronizedMap(new HashMap<String, Identity>());
  /**
   * Maps a session id to the time of its creation or of its last successful isValid call, taken
   * from System.currentTimeMillis.
   */
  private Map<String, Long> lastActivity = Collections.synchronizedMap(new HashMap<String, Long>());
  private Map<SessionType, List<String>> sessionIdsByType = Collections.synchronizedMap(new HashMap<SessionType, List<String>>());

  private PortfolioAdminSessionFactory()
  {

  }

  public static PortfolioAdminSessionFactory getInstance()
  {
    return SESSION_FACTORY;
  }

  /**
   * Returns the id list for a type and stores a new empty synchronized list the first time that
   * type is seen, so callers never get null.
   */
  private List<String> getSessionIdListByType(SessionType type)
  {
    List<String> result = sessionIdsByType.get(type);
    if (null == result)
    {
      result = Collections.synchronizedList(new ArrayList<String>());
      sessionIdsByType.put(type, result);
    }
    return result;
  }

  /**
   * Rejects a null or empty user name, then uses a fresh UUID string as the id; the password is
   * stored as given and the credentials are not checked here.
   */
  public String newSession(String userName, String password, SessionType type)
  {
    if (null == userName || 0 == userName.length())
    {
      throw new IllegalArgumentException("userName cannot be null or empty");
    }
    String newSessionId = new UUID().toString();
    activeSessions.put(newSessionId, new Identity(userName, password, type));
    lastActivity.put(newSessionId, System.currentTimeMillis());
    List<String> sessions = getSessionIdListByType(type);
    sessions.add(newSessionId);
    if (log.isDebugEnabled())
    {
      log.debug("new session created: userName=" + userName + ", sessionId=" + newSessionId);
    }
    return newSessionId;
  }

  /**
   * Works like newSession but takes the id from the caller; if that id is already present, its
   * entries in the credential and activity maps are overwritten.
   */
  public void addSession(String sessionId, String userName, String password, SessionType type)
  {
    if (null == userName || 0 == userName.length())
    {
      throw new IllegalArgumentException("userName cannot be null or empty");
    }
    activeSessions.put(sessionId, new Identity(userName, password, type));
    lastActivity.put(sessionId, System.currentTimeMillis());
    List<String> sessions = getSessionIdListByType(type);
    if (log.isDebugEnabled())
    {
      log.debug("new session created: userName=" + userName + ", sessionId=" + sessionId);
    }
    sessions.add(sessionId);
  }

  /**
   * Finds the type list through the stored Identity, then removes the id from that list, from the
   * activity map and from the session map; it returns true only if the session existed.
   */
  public boolean invalidateSession(String sessionId)
  {
    if (log.isDebugEnabled())
    {
      log.debug("invalidating session: " + sessionId);
    }
    Identity i = activeSessions.get(sessionId);
    if (null != i)
    {
      List<String> sessions = getSessionIdListByType(i.type);
      sessions.remove(sessionId);
    }
    lastActivity.remove(sessionId);
    return null != activeSessions.remove(sessionId);
  }

  public void invalidateSessions(SessionType type)
  {
    List<String> sessions = getSessionIdListByType(type);
    // Loops over a snapshot because invalidateSession removes each id from this same list, and
    // changing the list while iterating over it would throw ConcurrentModificationException.
    List<String> copy = new ArrayList<String>();
    copy.addAll(sessions);
    for (String s : copy)
    {
      invalidateSession(s);
    }
  }

  /**
   * Uses a sliding expiry. With the default 900000 ms, activity at t=0 keeps the session valid up
   * to t=900000; at t=900001 the session is invalidated and false is returned. Each successful
   * check resets the clock to now.
   */
  public boolean isValid(String sessionId)
  {
    if (!activeSessions.keySet().contains(sessionId))
    {
      return false;
    }
    long lastActivity = this.lastActivity.get(sessionId).longValue();
    if (lastActivity + DEFAULT_SESSION_TIMEOUT < System.currentTimeMillis())
    {
      invalidateSession(sessionId);
      return false;
    }
    this.lastActivity.put(sessionId, System.currentTimeMillis());
    return true;
  }

  public void validate(String sessionId) throws InvalidCredentialsException
  {
    // A null id is refused before isValid is called, so it never reaches the map lookups.
    if (null == sessionId || !isValid(sessionId))
    {
      throw new InvalidCredentialsException("session-id is invalid or expired.");
    }
  }

  /**
   * Returns null for an unknown or removed id but does not check expiry, so an expired session
   * that isValid has not yet seen still yields its name.
   */
  public String getUserNameForSessionId(String sessionId)
  {
    if (null == sessionId)
    {
      throw new IllegalArgumentException("sessionId cannot be null.");
    }
    Identity i = activeSessions.get(sessionId);
    if (null == i)
    {
      return null;
    }
    return i.userName;
  }
  public String getPasswordForSessionId(String sessionId)
  {
    if (null == sessionId)
    {
      throw new IllegalArgumentException("sessionId cannot be null.");
    }
    Identity i = activeSessions.get(sessionId);
    if (null == i)
    {
      return null;
    }
    return i.password;
  }

  /**
   * Holds the credentials and type of one session; equals compares all three fields while hashCode
   * uses only the name and password, which still gives equal objects equal hash codes.
   */
  private static class Identity
  {
    String userName;
    String password;
    SessionType type;
    Identity(String userName, String password, SessionType type)
    {
      this.userName = userName;
      this.password = password;
      this.type = type;
    }

    /**
     * Matches on username/password credentials and session type.
     */
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if(!(obj instanceof Identity))
      {
        return false;
      }

      Identity that = (Identity)obj;

      // field comparison
      String thisUserName = this.userName;
      String thatUserName = that.userName;
      if (thisUserName == null) {
        if (thatUserName != null) {
          return false;
          }
        } else if (!thisUserName.equals(thatUserName)) {
          return false;
      }
      String thisPassword = this.password;
      String thatPassword = that.password;
      if (thisPassword == null) {
        if (thatPassword != null) {
          return false;
          }
        } else if (!thisPassword.equals(thatPassword)) {
          return false;
      }
      if (this.type != that.type)
      {
        return false;
      }

      return true;
    }

    public int hashCode()
    {
      int result = 17;
      if (null != userName)
      {
        result = 37 * result + userName.hashCode();
      }
      if (null != password)
      {
        result = 37 * result + password.hashCode();
      }
      return result;
    }
  }
}
