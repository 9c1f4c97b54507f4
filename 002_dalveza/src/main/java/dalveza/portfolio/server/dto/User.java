/*
 * Holds one user account: names, email, password, UUID, version, audit fields, LDAP source,
 * identity-service id and token data, with JAXB annotations on most getters. The static UserData
 * enum names the fields. userDataFromStrings and containsUuidToken turn requested field names into
 * that enum, and UPDATE_FIELDS lists the fields that can be updated. The static stamp methods set
 * audit metadata for a create or an update, and the validate methods check a user before either
 * operation, converting empty strings in several fields to null as they go.
 */
package dalveza.portfolio.server.dto;

import dalveza.esp.util.ISO8601;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;

public class User {
	
	// This enum makes it easy to validate any field names that are sent in
	public static final User.UserData[] ALL_FIELDS = User.UserData.values();
	
	/**
	 * A "*" anywhere returns ALL_FIELDS at once and drops any matches made before it. Unknown or
	 * null strings are skipped, because valueOf throws and the catch ignores it. Matching is
	 * case-sensitive, and duplicates are kept: ["Email", "email", "Email"] gives [Email, Email]. A
	 * null list gives an empty array.
	 */
	public static UserData[] userDataFromStrings(List<String> strings) {
		List<UserData> goodData = new ArrayList<UserData>();
		if(null != strings) {
			for(String string : strings) {
				if("*".equals(string)) {
					return ALL_FIELDS;
				}
				
				try {
					UserData data = User.UserData.valueOf(string);
					goodData.add(data);
				}
				catch(Exception e) {
					// not a good string.
				}
			}
		}
		return goodData.toArray(new UserData[0]);
	}

	/**
	 * Constant names are the exact strings that userDataFromStrings and containsUuidToken accept.
	 */
	public enum UserData {
		Name, LongName, Email, UUID, 
		CreationDate, LastModifiedDate, CreatedBy, ModifiedBy,
		Notes, FromLdap, IdentSvcUuid, LdapSourceDN,
		IsToken, Token;
	}

	// These are the fields that we can UPDATE. 
	public static final UserData[] UPDATE_FIELDS;
	static {
		// Seven fields; UUID, CreationDate, CreatedBy, IsToken, Token and the LDAP source and
		// identity-service fields are left out.
		List<UserData> l = new ArrayList<UserData>();
		l.add(UserData.Email);
		l.add(UserData.FromLdap);
		l.add(UserData.LastModifiedDate);
		l.add(UserData.LongName);
		l.add(UserData.ModifiedBy);
		l.add(UserData.Name);
		l.add(UserData.Notes);
		
		UPDATE_FIELDS = l.toArray(new UserData[0]);
	}
	
	protected String name;
	protected String longName;
	protected String email;
	protected String password;
	protected String uuid;
	protected Integer version;	
	protected String creationDate;
	protected String lastModifiedDate;
	protected String createdBy;
	protected String modifiedBy;
	protected String notes;
	
	// This copy constructor creates a new user object by copying the attributes from the user
	// provided.
	public User(User u) {
		this.name = u.getName();
		this.longName = u.getLongName();
		this.email = u.getEmail();
		this.password = u.getPassword();
		this.uuid = u.getUuid();
		this.version=  u.getVersion();
		this.creationDate = u.getCreationDate();
		this.lastModifiedDate = u.getLastModifiedDate();
		this.createdBy = u.getCreatedBy();
		this.modifiedBy = u.getModifiedBy();
		this.notes = u.getNotes();
		this.fromLDAP = u.isFromLDAP();
		this.ldapSourceDN = u.getLdapSourceDN();
		this.identSvcUuid = u.getIdentSvcUuid();
		this.isToken = u.getIsToken();
		this.token = u.getToken();
	}
	
	public User() {
	}
	
	/**
	 * JAXB writes these elements even when a value is null, marking them as nil.
	 */
	@XmlElement(nillable = true, required = true)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlElement(nillable = true, required = true)
	public String getLongName() {
		return longName;
	}
	public void setLongName(String longName) {
		this.longName = longName;
	}
	@XmlElement(nillable = true, required = true)
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	@XmlElement(nillable = true, required = true)
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	@XmlElement(nillable = true, required = true)
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public Integer getVersion() {
		return version;
	}
	public void setVersion(Integer version) {
		this.version = version;
	}
	@XmlElement(nillable = true, required = true)
	public String getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}
	@XmlElement(nillable = true, required = true)
	public String getLastModifiedDate() {
		return lastModifiedDate;
	}
	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	@XmlElement(nillable = true, required = true)
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	@XmlElement(nillable = true, required = true)
	public String getModifiedBy() {
		return modifiedBy;
	}
	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
	@XmlElement(nillable = true, required = true)
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	/**
	 * A Boolean wrapper, so setFromLDAP(null) is possible; isFromLDAP reports that as false.
	 */
	private Boolean fromLDAP = false;
	private String identSvcUuid;
	private String ldapSourceDN;
	/**
	 * getIsToken can return null if it was set to null, which is why validateForCreate tests with
	 * Boolean.TRUE.equals.
	 */
	private Boolean isToken = false;
	private String token;

	@XmlElement(nillable = true, required = true)
	public Boolean isFromLDAP() {
		if(null == fromLDAP) {
			return false;
		}
		else {
			return fromLDAP;
		}
	}

	public void setFromLDAP(Boolean fromLDAP) {
		this.fromLDAP = fromLDAP;
	}

	public String getIdentSvcUuid() {
		return identSvcUuid;
	}

	public void setIdentSvcUuid(String identSvcUuid) {
		this.identSvcUuid = identSvcUuid;
	}

	public String getLdapSourceDN() {
		return ldapSourceDN;
	}

	public void setLdapSourceDN(String ldapSourceDN) {
		this.ldapSourceDN = ldapSourceDN;
	}

	public Boolean getIsToken() {
		return isToken;
	}

	// Alias of getIsToken for "is"-prefixed bean access.
	public Boolean isIsToken() {
		return isToken;
	}
	
	public void setIsToken(Boolean isToken) {
		this.isToken = isToken;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
	
	/**
	 * A null array means all fields; otherwise all fields are meant only when the first element is
	 * "*", so ["UUID", "*"] does not count and an empty array gives false.
	 */
	private static boolean isAllAttributes(String[] tokens) {
		if(tokens == null) {
			return true;
		}
		return tokens.length > 0 && "*".equals(tokens[0]);
	}
	
	/**
	 * Needs an exact match of "UUID"; a null element reached in the loop throws
	 * NullPointerException from token.equals.
	 */
	public static boolean containsUuidToken(String[] tokens) {
		if(isAllAttributes(tokens)) {
			return true;
		}
		
		for(String token : tokens) {
			if(token.equals(UserData.UUID.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates metadata (UUID, creation date, creator) for a new
	 * User
	 * @param user : User to be stamped
	 */
	public static void stampUserForCreate(User user, String userName) {
		// The current time is formatted by ISO8601.dateToString, and the random UUID is
		// upper-cased, so its hex letters A to F appear as capitals.
		String nowString = ISO8601.dateToString(new Date(
				java.lang.System.currentTimeMillis()));
		
		// Create the user guid from a random UUID
		java.util.UUID userUuid = java.util.UUID.randomUUID();
		String uuidString = userUuid.toString().toUpperCase();

		user.setUuid(uuidString);
		
		// Set creation metadata
		user.setCreatedBy(userName);
		// Clears the modification fields so that a new user carries only creation metadata.
		user.setModifiedBy(null);
		user.setCreationDate(nowString);
		user.setLastModifiedDate(null);
	}
	
	/**
	 * Stamp a user object with an updated metadata
	 * @param user
	 * @param userName
	 */
	public static void stampUserForUpdate(User user, String userName) {
		String nowString = ISO8601.dateToString(new Date(
				java.lang.System.currentTimeMillis()));
		
		// When updating an object, we can't be sure who created it
		// or when
		user.setCreatedBy(null);
		user.setCreationDate(null);
		// The updater name and time are set after the creation fields are cleared, so only
		// modification metadata is left.
		user.setModifiedBy(userName);
		user.setLastModifiedDate(nowString);
	}
	
	/*
	 * Validates a user for creation.
	 */
	public static void validateForCreate(User u) throws DamEspException {

		ValidationUtils.checkNullParameter(u, "no user specified to create.");
		
		// a name is always required; a password unless the user is a token

		ValidationUtils.checkNullOrEmptyParameter(u.getName(), "user name required when creating a user.");
		// A password is required unless isToken is exactly TRUE; a null isToken counts as not a
		// token.
		if(!Boolean.TRUE.equals(u.getIsToken())) {
			ValidationUtils.checkNullOrEmptyParameter(u.getPassword(), "password must contain at least one character.");
		}
		// Runs after the checks, so it changes the passed user only once validation has succeeded.
		clearEmptyStringFields(u);
	}

	private static final String NO_USERS_SPECIFIED_MESSAGE = "No users specified.";

	/*
	 * Validates updateUser method argument. 
	 */
	public static void validateForUpdate(User u) throws DamEspException {
				
		ValidationUtils.checkNullParameter(u, "no user(s) specified to create.");

		// Clearing runs before the identity check, so a uuid of "" becomes null and counts as
		// missing. The name field is not cleared, so a name of "" still passes: name "" with uuid
		// null is accepted, while name null with uuid "" throws.
		clearEmptyStringFields(u);
		
		// the user to update is identified by name or guid
		if(null == u.getName() && null == u.getUuid()) {
			throw new DamEspException(FaultCode.InvalidParameters,
						"Guid or username must be specified " 
							+ "in order to update a user.");
		}

	}
	
	/*
	 * Validates updateUser method arguments. 
	 */
	public static void validateForUpdate(List<User> users) throws DamEspException {
				
		// A null list and an empty list both throw with the same message. Users are checked in
		// order and the first failure stops the loop, leaving earlier users already changed by
		// clearEmptyStringFields.
		if(null != users) {
			if(0 == users.size()) {
				throw new DamEspException(FaultCode.InvalidParameters,
						NO_USERS_SPECIFIED_MESSAGE);
			}
			
			for(User u : users) {
				validateForUpdate(u);
			}
		}
		else {
			throw new DamEspException(FaultCode.InvalidParameters,
					NO_USERS_SPECIFIED_MESSAGE);
		}
	}

	/**
	 * Turns "" into null for seven fields: LDAP source DN, long name, email, created-by,
	 * modified-by, token and UUID. Name, password, notes, both dates and the identity-service id
	 * are left unchanged.
	 */
	private static void clearEmptyStringFields(User u) {
		if(null != u.getLdapSourceDN() && u.getLdapSourceDN().isEmpty()) {
			u.setLdapSourceDN(null);
		}
		if(null != u.getLongName() && u.getLongName().isEmpty()) {
			u.setLongName(null);
		}
		if(null != u.getEmail() && u.getEmail().isEmpty()) {
			u.setEmail(null);
		}
		if(null != u.getCreatedBy() && u.getCreatedBy().isEmpty()) {
			u.setCreatedBy(null);
		}
		if(null != u.getModifiedBy() && u.getModifiedBy().isEmpty()) {
			u.setModifiedBy(null);
		}
		if(null != u.getToken() && u.getToken().isEmpty()) {
			u.setToken(null);
		}
		if(null != u.getUuid() && u.getUuid().isEmpty()) {
			u.setUuid(null);
		}
	}
}
