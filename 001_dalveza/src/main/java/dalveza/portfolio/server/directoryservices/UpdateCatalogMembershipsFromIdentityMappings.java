package dalveza.portfolio.server.directoryservices;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResultItem;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IdentityMappingEntry;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInternalInfo;
import dalveza.portfolio.server.implementation.identity.CreateIdentityMappings;
import dalveza.portfolio.server.implementation.identity.UpdateIdentityMapping;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateCatalogMembershipsFromIdentityMappings implements Invocable<Boolean> {

	private static final Logger log = LoggerFactory.getLogger(UpdateCatalogMembershipsFromIdentityMappings.class);
	private static volatile boolean inProgress = false;

	
	private DirectoryServiceDescription service;
	private DirectoryServiceConnection connection;
	private TransientSyncData syncData = null;
	
	
	public UpdateCatalogMembershipsFromIdentityMappings(DirectoryServiceDescription service) {
		this.service = service;
	}
	
	
	public static synchronized boolean updateInProgressState(boolean desiredProgressState) {
		if (inProgress != desiredProgressState) {
			inProgress = desiredProgressState;
			return true;
		}
		else {
			return false;
		}
	}
	
	
	
	@Override
	public Boolean invoke() throws DamEspException {
		
		boolean value = updateInProgressState(true);
		
		if (!value) {
			log.warn("Skipping Directory service sync: another directory service sync is "
					+ "already in progress.");
			return false;
		}
		
		log.info("Starting Directory Service Sync...");
		
		
		try {

			if (!LicenseUtils.isLicensedForDirectoryServices()) {
				throw new DamEspException(FaultCode.UnexpectedError, "InvalidLicense; directory "
									+ "services synchronization requires a UTS pro license.");
			}
			
			resolveServiceAndConnect();
			initializeData();
			buildAndRunTransactions();
			
			log.info("LDAP Sync Complete");
		}
		catch (EspException e) {
			log.info("LDAP Sync Failed");
			log.error(e.getMessage(), e);
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
		}
		finally {
			if (connection != null && connection.isConnected()) {
				try {
					connection.disconnect();					
				}
				catch (Exception e) {
					log.error("JNDI/LDAP disconnect failed", e);
				}
			}
			connection = null;
			service = null;
			updateInProgressState(false);
		}
		
		return true;

	}


	
	public static final boolean isInProgress() {
		return inProgress;
	}
	
	
	public void initializeData() throws EspException {
		DirectoryServiceState serviceState = buildCurrentServiceMappingState();
		if (log.isDebugEnabled()) {
			log.debug("DirectoryService number of LDAP users: " + serviceState.getAllMappedLdapUserAccountNames().size());
		}
		CatalogMembershipState membershipState = buildCurrentCatalogMembershipState(serviceState);
		if (log.isDebugEnabled()) {
			log.debug("DirectoryService number of existing UTS LDAP users: " + membershipState.getLdapUserNames().size());
		}
		buildUpdateSyncData(serviceState, membershipState);
	}
	
	
	protected void resolveServiceAndConnect() throws DamEspException {
		if (null == service || null == service.getUuid() || service.getUuid().isEmpty()) {
			throw new DamEspException(FaultCode.UnexpectedError, "UnknownIdentityService");
		}

		DirectoryServiceDescription serviceFromDb = new DB().getDirectoryServiceForUuid(service.getUuid());
		if (null == serviceFromDb) {
			throw new DamEspException(FaultCode.UnexpectedError, "UnknownIdentityService");
		}

		// Start from the stored service description; credentials are chosen below.
		DirectoryServiceDescription s = new DirectoryServiceDescription();
		s.copyAllFieldsExceptCredentials(serviceFromDb);
		
		if (s.isCacheCredentials()) {
			// use the credentials stored with the service
			s.setLoginDN(serviceFromDb.getLoginDN());
			s.setCredential(serviceFromDb.getCredential());
		}
		else {
			// prefer whatever is specified in the service object 
			s.setLoginDN(service.getLoginDN());
			s.setCredential(service.getCredential());
		}
		
		service = s;
		connection = new DirectoryServiceConnection(service);

		try {	
			connection.connect();
		}
		catch (Exception e) {
			connection = null;
			log.error(e.getMessage(), e);
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
		}
		
	}
	
	
	private static double maximumUpdateTransactionTime = 300.0;	// 5 minutes


	public static synchronized double getMaximumUpdateTransactionTime() {
		return maximumUpdateTransactionTime;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	//  Methods for building state of the auth service identity mappings, the equivalent
	//  user and workgroup set from those gathered from LDAP,
	//  and the users and workgroups that should exist in portfolio
	
	
	private DirectoryServiceState buildCurrentServiceMappingState() throws EspException {
		DB db = new DB();
		List<IdentityMapping> mappings = db.getIdentityMappingsForService(service.getUuid());
		DirectoryServiceState mappingState = new DirectoryServiceState(service.getUuid());
		
		mappingState.setMappingsAndBuildRelatedMaps(mappings);

		Set<String> sourceDNs = mappingState.getAllMappedSourceDNs();
		for (String dn : sourceDNs) {
			Integer type = mappingState.getEntrySourceType(dn);
			switch (type) {
			case 1:	// OU
				processLdapOUForServiceMappingState(mappingState, dn);
				break;
			case 2:	// group
				processLdapGroupForServiceMappingState(mappingState, dn);
				break;
			case 3:	// user
			case 4:	// excluded user
				processLdapUserForServiceMappingState(mappingState, dn);
				break;
			default:
				log.warn("Unknown source type for identity mapping DN " + dn);
			}
		}		
		
		// Now that the state is built, then do one more sweep, building up the map of all user
		// account names to user DNs
		mappingState.buildUserAccountNameToDNMap();
		
		return mappingState;
	}
	
	
	private void processLdapGroupForServiceMappingState(DirectoryServiceState mappingState, String groupDN) throws EspException {
		DirectoryServiceQueryResultItem queryResult = mappingState.getCachedQueryResultItem(groupDN);
		boolean foundInCache = null != queryResult;
		
		if (foundInCache) {
			List<String> childUserDNs = mappingState.getChildUserDNs(groupDN);
			if (null != childUserDNs) {
				return; // done here - already had cached info for this
			}
		}
		else {
			queryResult = DirectoryServiceLDAPQueries.queryForLdapGroupByDN(groupDN, connection);
		}
		
		if (null == queryResult) {
			mappingState.addMissingSourceDN(groupDN);
			log.warn("missing LDAP object for mapped DN: " + groupDN);
		}
		else {
			if (!foundInCache) {
				mappingState.cacheQueryResultItem(groupDN, queryResult);
			}
			Collection<String> leafChildDNs = null;
			if (connection.isActiveDirectory()) {
				leafChildDNs = processADGroupChildrenForServiceMappingState(mappingState, groupDN, queryResult);
			}
			else {
				leafChildDNs = processODGroupChildrenForServiceMappingState(mappingState, groupDN, queryResult);
			}

			// For each mapping record uuid of the group, relate the child users to it,
			// skipping those excluded from the mapping's target workgroup.
			Collection<String> mappingUuids = mappingState.getMappingUUIDsForEntrySourceDN(groupDN);
			for (String mappingUuid : mappingUuids) {
				String wgGuid = mappingState.getCatalogGuidForMappingUUID(mappingUuid);
				Set<String> excludedUserDNs = mappingState.getExcludedUserDNsForWogrkoup(wgGuid);
				for (String childDN : leafChildDNs) {
					if (null != excludedUserDNs && excludedUserDNs.contains(childDN)) {
						continue;
					}
					mappingState.appendMappingUuidForUserDN(childDN, mappingUuid);
					mappingState.setChildItemRoleInWorkgroupByParent(childDN, groupDN);
				}				
			}
		}		
	}
	
	
	private List<String> processADGroupChildrenForServiceMappingState(DirectoryServiceState mappingState, String groupDN, DirectoryServiceQueryResultItem groupQueryResult) throws EspException {
		List<String> memberDNs = groupQueryResult.getValuesForAttributeName("member");
		Set<String> groupDNCircularGuardSet = new HashSet<String>();
		groupDNCircularGuardSet.add(groupDN);
		List<String> childUserDNs = queryADForDeepGroupChildUsers(memberDNs, groupDNCircularGuardSet, mappingState);
		mappingState.setChildUserDNs(groupDN, childUserDNs);
		return childUserDNs;
	}
	
	
	private Collection<String> processODGroupChildrenForServiceMappingState(DirectoryServiceState mappingState, String groupDN, DirectoryServiceQueryResultItem groupQueryResult) throws EspException {
		List<String> memberGuids = groupQueryResult.getValuesForAttributeName("apple-group-memberguid");
		List<String> nestedGroupGuids = groupQueryResult.getValuesForAttributeName("apple-group-nestedgroup");

		Set<String> groupDNCircularGuardSet = new HashSet<String>();
		groupDNCircularGuardSet.add(groupDN);
		List<String> childUserDNs = queryODForDeepGroupChildUsers(memberGuids, nestedGroupGuids, groupDNCircularGuardSet, mappingState);
		mappingState.setChildUserDNs(groupDN, childUserDNs);
		return childUserDNs;		
	}

	
	private void processLdapOUForServiceMappingState(DirectoryServiceState mappingState, String ouDN) throws EspException {
		boolean foundInCache = false;
		DirectoryServiceQueryResultItem queryResult = mappingState.getCachedQueryResultItem(ouDN);
		foundInCache = (null != queryResult);
		
		Collection<String> childUserDNs = null;
		
		if (foundInCache) {
			childUserDNs = mappingState.getChildUserDNs(ouDN);
			if (null != childUserDNs) {
				return; // done here - already had cached info for this
			}
		}
		
		if (!foundInCache) {
			queryResult = DirectoryServiceLDAPQueries.queryForLdapOUByDN(ouDN, connection);
		}		
		
		if (null == queryResult) {
			mappingState.addMissingSourceDN(ouDN);
		}
		else {
			if (!foundInCache) {
				mappingState.cacheQueryResultItem(ouDN, queryResult);
			}
			
			Collection<String> leafChildDNs = processOUChildrenForServiceMappingState(mappingState, ouDN);

			List<String> mappingUuids = mappingState.getMappingUUIDsForEntrySourceDN(ouDN);
			for (String childDN : leafChildDNs) {
				mappingState.appendMappingUuidsForUserDN(childDN, mappingUuids);
				mappingState.setChildItemRoleInWorkgroupByParent(childDN, ouDN);
			}
		}	
	}
	
	
	private Collection<String> processOUChildrenForServiceMappingState(DirectoryServiceState mappingState, String ouDN) throws EspException {
		List<String> childUserDNs = mappingState.getChildUserDNs(ouDN);
		if (null != childUserDNs) {
			return childUserDNs;
		}
		Set<String> groupDNCircularGuardSet = new HashSet<String>();
		groupDNCircularGuardSet.add(ouDN);
		childUserDNs = queryADForOUChildUsers(ouDN, groupDNCircularGuardSet, mappingState);
		mappingState.setChildUserDNs(ouDN, childUserDNs);
		return childUserDNs;
	}
	
	
	
	private void processLdapUserForServiceMappingState(DirectoryServiceState mappingState, String userDN) throws EspException {
		boolean foundInCache = false;
		DirectoryServiceQueryResultItem queryResult = mappingState.getCachedQueryResultItem(userDN);
		foundInCache = (null != queryResult);
		if (!foundInCache) {
			queryResult = DirectoryServiceLDAPQueries.queryForLdapUserByDN(userDN, connection);
			mappingState.cacheQueryResultItem(userDN, queryResult);
		}
		if (null == queryResult) {
			mappingState.addMissingSourceDN(userDN);
		}
	}
	
	
	
	// When searching deeper for actual user members of groups, we may need to search for multiple objects given
	// the accumulated member list from more than one.
	private List<String> queryODForDeepGroupChildUsers(List<String> memberGuids, List<String> nestedGroupGuids, Set<String> circularNestingGuard, DirectoryServiceState mappingState) throws EspException {
		List<String> childUserDNs = new ArrayList<String>();
		for (String memberGuid : memberGuids) {	// look up each member individually by its generated uid
			DirectoryServiceQueryResultItem memberItem = DirectoryServiceLDAPQueries
					.queryForLdapUserByGloballyUniqueAttribute("apple-generateduid", memberGuid, connection);
			if (null == memberItem) {
				continue;
			}
			String memberDN = memberItem.getDn();
			if (null == mappingState.getCachedQueryResultItem(memberDN)) { 
				mappingState.cacheQueryResultItem(memberDN, memberItem);
			}
			childUserDNs.add(memberDN);
		}		
		if (null != nestedGroupGuids) {
			for (String ngg : nestedGroupGuids) {
				DirectoryServiceQueryResultItem nestedGroupItem = DirectoryServiceLDAPQueries
						.queryForLdapGroupByGloballyUniqueAttribute("apple-generateduid", ngg, connection);
				if (null != nestedGroupItem) {
					String groupDN = nestedGroupItem.getDn();
					if (circularNestingGuard.contains(groupDN)) {
						log.warn("The LDAP tree has circular group inclusion for group " + groupDN);
						continue;
					}
					circularNestingGuard.add(groupDN);
					if (null == mappingState.getCachedQueryResultItem(groupDN)) {
						mappingState.cacheQueryResultItem(groupDN, nestedGroupItem);
					}
					List<String> nestedMemberGuids = nestedGroupItem.getValuesForAttributeName("apple-group-memberguid");
					List<String> nestedSubGroupGuids = nestedGroupItem.getValuesForAttributeName("apple-group-nestedgroup");
					childUserDNs.addAll(queryODForDeepGroupChildUsers(nestedMemberGuids, nestedSubGroupGuids, circularNestingGuard, mappingState));
				}
			}
		}
		return childUserDNs;
	}
	
	
	
	private List<String> queryADForDeepGroupChildUsers(List<String> memberDNs, Set<String> circularNestingGuard, DirectoryServiceState mappingState) throws EspException {
		List<String> childUserDNs = new ArrayList<String>();
		// for each member, see if it's a user or group, and if it's a group then
		// process that recursively
		for (String memberDN : memberDNs) {
			DirectoryServiceQueryResultItem memberItem = mappingState.getCachedQueryResultItem(memberDN);
			if (null == memberItem) {
				memberItem = DirectoryServiceLDAPQueries.queryForLdapUnknownByDN(memberDN, connection);
				if (null != memberItem) {
					mappingState.cacheQueryResultItem(memberDN, memberItem);
				}
			}
			if (null == memberItem) {
				continue;
			}
			if (memberItem.isUser()) {
				childUserDNs.add(memberDN);
			}
			else if (memberItem.isGroup()) {
				if (circularNestingGuard.contains(memberDN)) {
					log.warn("The LDAP tree has circular group inclusion for group " + memberDN);
					continue;
				}
				else {
					circularNestingGuard.add(memberDN);
				}
				List<String> nestedMemberDNs = memberItem.getValuesForAttributeName("member");
				childUserDNs.addAll(queryADForDeepGroupChildUsers(nestedMemberDNs, circularNestingGuard, mappingState));
			}
			else if (memberItem.isOU()) {
				if (circularNestingGuard.contains(memberDN)) {
					log.warn("The LDAP tree has circular OU inclusion for OU " + memberDN);
					continue;
				}
				else {
					circularNestingGuard.add(memberDN);
				}				
				childUserDNs.addAll(queryADForOUChildUsers(memberDN, circularNestingGuard, mappingState));
			}
		}
		return childUserDNs;
	}


	private List<String> queryADForOUChildUsers(String ouDN, Set<String> circularNestingGuard, DirectoryServiceState mappingState) throws EspException {
		List<String> childUserDNs = new ArrayList<String>();
		List<DirectoryServiceQueryResultItem> childItems = DirectoryServiceLDAPQueries.queryForOUChildUserOrGroupItems(ouDN, connection, false);
		if (null == childItems || childItems.size() == 0) {
			return childUserDNs;
		}
		for (DirectoryServiceQueryResultItem childItem : childItems) {
			String childItemDN = childItem.getDn();
			if (null == mappingState.getCachedQueryResultItem(childItemDN)) { 
				mappingState.cacheQueryResultItem(childItemDN, childItem);
			}
			// the query returns only users and groups
			if (childItem.isUser()) {
				childUserDNs.add(childItemDN);
			}
			else if (childItem.isGroup()) {
				if (circularNestingGuard.contains(childItemDN)) {
					log.warn("The LDAP tree has circular group inclusion for group " + childItemDN);
					continue;
				}
				else {
					circularNestingGuard.add(childItemDN);
				}
				List<String> nestedMemberDNs = childItem.getValuesForAttributeName("member");
				childUserDNs.addAll(queryADForDeepGroupChildUsers(nestedMemberDNs, circularNestingGuard, mappingState));
			}
		}
		return childUserDNs;
	}
	
	
	
	private CatalogMembershipState buildCurrentCatalogMembershipState(DirectoryServiceState mappingState) throws EspException {
		CatalogMembershipState catalogMembershipState = new CatalogMembershipState();
		// query the database for only those workgroups that are targeted by this compiled service mapping state
		queryForMappedWorkgroupsAndAppendToState(mappingState.getAllMappedWorkgroupGuids(), catalogMembershipState);		
		queryForLocalLdapUsersAndAppendToState(catalogMembershipState);		
		return catalogMembershipState;
	}
	
	
	// Queries the database only for the workgroups targeted by the directory service mappings.
	private void queryForMappedWorkgroupsAndAppendToState(Set<String> workgroupGuids, CatalogMembershipState membershipState) throws EspException {
		DB db = new DB();
		List<CatalogState> catalogs = db.queryForCatalogsByGuidsReturningNameAndUsers(workgroupGuids);
		if (null == catalogs) {
			return;
		}
		for (CatalogState cat : catalogs) {
			membershipState.appendCatalogAndUpdateRelatedMaps(cat);
		}
	}
	

	private void queryForLocalLdapUsersAndAppendToState(CatalogMembershipState membershipState) throws EspException {
		List<User> ldapUsers = new DB().getUsersForDirectoryService(service.getUuid());
		for (User ldapUser : ldapUsers) {
			membershipState.appendUserToRelevantMaps(ldapUser, null, null);
		}			
	}
	
	
	private void buildUpdateSyncData(DirectoryServiceState serviceState, CatalogMembershipState membershipState) throws EspException {
		syncData = new TransientSyncData(serviceState, membershipState);
		determineMissingMappedCatalogs();
		determineUsersToCreateAndPromote();
		determineUsersToDemote();
		determineUsersToAddToGroups();
		determinePromotedUsersUnmappedGroupRelations();
		determineUsersToRemoveFromGroups();
		determineUsersToDelete();
	}
	
	
	private void buildAndRunTransactions() throws EspException {
		List<User> addedUsers = new ArrayList<User>();

		DB db = new DB();

		syncData.buildUsersToAdd(service);
		if (syncData.hasUsersToAdd()) {
			List<User> usersToAdd = new ArrayList<User>(syncData.getUsersToAdd());
			log.debug("DirectoryService: we have users to add: " + usersToAdd.size());
			for (User u : usersToAdd) {
				User.validateForCreate(u);
				User.stampUserForCreate(u, "administrator");
				u.setIdentSvcUuid(service.getUuid());
				db.createUser(u);
				addedUsers.add(u);
				if (updateIsInOvertime()) {
					setIncomplete(true);
					return;
				}
			}
		}

		syncData.buildCatalogMembershipsToUpdate(addedUsers);
		List<UserCatalogInternalInfo> membershipToAddOrUpdate = syncData.getCatalogMembershipsToAddOrUpdate();
		Map<String, Set<String>> membershipToRemove = syncData.getCatalogMembershipsToRemove();

		
		// add/update first, then remove
		db.addOrUpdateCatalogMembershipsInternal(membershipToAddOrUpdate);
		if (null != membershipToRemove) {
			for (String catalogGuid : membershipToRemove.keySet()) {
				Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
				db.removeUsersFromCatalog(info.internalId, membershipToRemove.get(catalogGuid));
			}
		}

		
		syncData.buildUsersToPromote();
		if (syncData.hasUsersToPromote()) {
			log.debug("Directory Service: we have users to promote: " + syncData.getUsersToPromote().size());
			for (String userName : syncData.getUsersToPromoteByName().keySet()) {
				db.convertNativeUserToDirectoryServicesUser(
						service.getUuid(), userName, syncData.serviceState.getUserDNForAccountName(userName),
						"administrator");
			}
		}


		if (syncData.hasUsersToDemote()) {
			if (service.isDeleteMissingUsersOnUpdate()) {
				// Queue the users to demote for deletion instead, skipping any that are already queued.
				Set<String>	userGuidsToDelete = syncData.getUserGuidsToDelete();
				for (String userName : syncData.getUserNamesToDemote())	{
					String userGuid = syncData.membershipState.getUserGuidByName(userName);
					if (!userGuidsToDelete.contains(userGuid)) {
						userGuidsToDelete.add(userGuid);
					}
				}
			}
			else { 
				// Just convert to native users; the users remain.
				Set<String> userNamesToDemote = syncData.getUserNamesToDemote();
				if (null != userNamesToDemote) {
					for (String userName : userNamesToDemote) {
						db.convertDirectoryServiceUserToNative(service.getUuid(), userName, "administrator");
					}
				}
			}
		}
		
		
		if (syncData.hasUsersToDelete()) {
			for (String userGuid : syncData.getUserGuidsToDelete()) {
				db.deleteUserByGuid(userGuid);
			}
		}

		
		syncData.buildAddAndUpdateIdentityMappings();
		
		if (syncData.hasIdentityMappingsToAddOrUpdate()) {
			for (IdentityMapping m : syncData.getIdentityMappingsToAddOrUpdate()) {
				db.deleteEntriesForIdentityMapping(m.getUuid());
				db.createEntriesForIdentityMapping(m.getUuid(), new ArrayList<IdentityMappingEntry>(m.getEntries()));
			}
		}
		
	}
	
	
	private void determineMissingMappedCatalogs() throws EspException {
		// Find mapped workgroups that no longer exist, and queue their mappings for deletion.
		Set<String> catalogGuids = syncData.serviceState.getAllMappedWorkgroupGuids();
		if (null != catalogGuids) {
			for (String checkGuid : catalogGuids) {
				// Pseudo workgroups are never found as catalogs
				if (IdentityMapping.isPseudoWorkgroup(checkGuid)) {
					continue;
				}
				CatalogState catalog = syncData.membershipState.getCatalogForGuid(checkGuid);
				if (null == catalog) {
					syncData.appendMissingMappedCatalogGuid(checkGuid);
				}
			}
		}

		Set<String> missingCatalogGuids = syncData.getMissingMappedWorkgroupGuids();
		if (null != missingCatalogGuids) {
			for (String catalogGuid : missingCatalogGuids) {
				IdentityMapping mappingToDelete = syncData.serviceState.removeMappingTargetingWorkgroup(catalogGuid);
				syncData.appendMappingToDelete(mappingToDelete);
			}
		}		
	}
	
	
	private void determineUsersToCreateAndPromote() throws EspException {
		
		// Start by presuming all mapped users need to be created; those found to exist are removed below.
		Set<String> candidateNamesForCreate = new HashSet<String>();
		candidateNamesForCreate.addAll(syncData.serviceState.getAllMappedLdapUserAccountNames());
		
		// Strip out those that are completely excluded.
		syncData.serviceState.buildCompletelyExcludedDNs();
		Set<String> excludedDNs = syncData.serviceState.getCompletelyExcludedDNs();
		if (null != excludedDNs && !excludedDNs.isEmpty()) {
			Iterator<String> candidateNameIterator = candidateNamesForCreate.iterator();
			while (candidateNameIterator.hasNext()) {
				String accountName = candidateNameIterator.next();
				String candidateDN = syncData.serviceState.getUserDNForAccountName(accountName);
				if (excludedDNs.contains(candidateDN)) {
					candidateNameIterator.remove();
				}
			}
		}
		
		
		// Map lowercase account names to the names as LDAP returned them, so existing users
		// can be matched case-insensitively.
		Map<String, String> caseInsensitiveLDAPAccountNameMap = new HashMap<String, String>();
		for (String candidateName : candidateNamesForCreate) {
			caseInsensitiveLDAPAccountNameMap.put(candidateName.toLowerCase(), candidateName);
		}
		
		// Find which of the candidate users already exist, then decide which to promote and which to create:
		List<User> users = new DB().getUsersForNames(candidateNamesForCreate);
		if (null != users) {
			for (User u : users) {
				// An existing user is not created. If it is not a directory services user already,
				// mark it to promote.
				String matchingLdapName = caseInsensitiveLDAPAccountNameMap.get(u.getName().toLowerCase());
				candidateNamesForCreate.remove(matchingLdapName);
				if (!u.isFromLDAP()) {
					syncData.addUserToPromote(u);
					// Use the LDAP casing of the account name if it differs only in case
					if (!u.getName().equals(matchingLdapName) && u.getName().equalsIgnoreCase(matchingLdapName)) {
						u.setName(matchingLdapName);
					}
					syncData.membershipState.appendUserToRelevantMaps(u, u.getName(), false);
					// Also record the promoted user's existing catalog memberships in the membership state.
					List<String> catalogGuids = new DB().getCatalogsForMember(u.getUuid());
					if (null != catalogGuids) {
						for (String guid : catalogGuids) {
							syncData.membershipState.appendUserToCatalogMembership(u.getUuid(), guid);
						}
					}
				}
			}
		}
	
		syncData.setUserNamesToCreate(candidateNamesForCreate);
		
	}
	

	
	
	private void determineUsersToDemote() throws EspException {
		
		// Start with the full set of existing LDAP users ...
		Set<String> demoteUserNames = new HashSet<String>();
		demoteUserNames.addAll(syncData.membershipState.getLdapUserNames());

		// And remove the ones that are still mapped ...
		demoteUserNames.removeAll(syncData.serviceState.getAllMappedLdapUserAccountNames());
		
		// And then add completely excluded users, unless they are in either of the pseudo workgroups.
		syncData.serviceState.buildCompletelyExcludedDNs();
		Set<String> excludedDNs = syncData.serviceState.getCompletelyExcludedDNs();
		for (String excludedDN : excludedDNs) {
			Set<String> workgroupsForUser = syncData.serviceState.getCatalogGuidsForUserDN(excludedDN);
			if (workgroupsForUser.contains("8B63F84B-5139-4a33-841B-5CAA6052743E") || workgroupsForUser.contains("9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0")) {
				continue;
			}
			String userName = syncData.serviceState.getUserAccountNameForDN(excludedDN);
			if (syncData.membershipState.getLdapUserNames().contains(userName)) {
				demoteUserNames.add(userName);
			}
		}

		syncData.setUserNamesToDemote(demoteUserNames);
	}
	
	
	private void determineUsersToAddToGroups() throws EspException {

		// Nomenclature:
		// "new mapped" user has an entry in the LDAP server but doesn't correspond to a portfolio user.
		// "old mapped" user has an entry in the LDAP server and does match a portfolio LDAP user
		
		Set<String> mappedUserNames = syncData.serviceState.getAllMappedLdapUserAccountNames();
		for (String userName : mappedUserNames) {
			String guid = syncData.membershipState.getUserGuidByName(userName);
			
			String dn = syncData.serviceState.getUserDNForAccountName(userName);
			Set<String> allWorkgroupGuids = syncData.serviceState.getCatalogGuidsForUserDN(dn);
			Set<String> workgroupGuidsToRelate = new HashSet<String>();
			if (allWorkgroupGuids.contains("9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0")) {
				// Relate the user to every real workgroup that does not exclude the user.
				for (String wgGuid : getAllRealWorkgroupGuids()) {
					Set<String> excluded = syncData.serviceState.getExcludedUserDNsForWogrkoup(wgGuid);
					if (null == excluded || false == excluded.contains(dn)) {
						workgroupGuidsToRelate.add(wgGuid);
					}
				}
			}
			else {
				// Otherwise just add the user to whatever real groups are in the mapping for this user.
				for (String wgGuid : allWorkgroupGuids) {
					if (IdentityMapping.isPseudoWorkgroup(wgGuid)) { 
						continue;
					}
					workgroupGuidsToRelate.add(wgGuid);
				}
			}
			
			if (guid != null) {	// existing user
				// Skip workgroups the user is already a member of.
				Set<String> alreadyInGroupGuids = syncData.membershipState.getCatalogMembershipsForUserGuid(guid);
				if (null != alreadyInGroupGuids && !alreadyInGroupGuids.isEmpty()) {
					if (!workgroupGuidsToRelate.isEmpty()) {
						workgroupGuidsToRelate.removeAll(alreadyInGroupGuids);
					}
				}
				syncData.setOldMappedUserNewMappedWorkgroupGuids(userName, workgroupGuidsToRelate);
			}
			else { // user doesn't exist yet
				syncData.setNewMappedUserToMappedWorkgroupGuids(userName, workgroupGuidsToRelate);
			}
			
		}
		
	}
	
	
	// For users being promoted, collect the workgroups they are already in that their mapping does not cover.
	private void determinePromotedUsersUnmappedGroupRelations() throws EspException {
		
		Map<String, User> promoteMap = syncData.getUsersToPromoteByName();
		Set<String> userNames = promoteMap.keySet();
		for (String userName : userNames) {
			User u = promoteMap.get(userName);
			Set<String> alreadyInGroupGuids =  syncData.membershipState.getCatalogMembershipsForUserGuid(u.getUuid());
			
			String ldapUserName = u.getName();
			String userDn = syncData.serviceState.getUserDNForAccountName(ldapUserName);
			if (userDn == null) {
				log.error("Logic/integrity error; userDn null for user " + ldapUserName);
				continue;
			}
			Set<String> mappedWorkgroupGuids = syncData.serviceState.getWorkgroupGuidsForUserDN(userDn);
			Set<String> workgroupsWhereMappingsNeedToHappen = new HashSet<String>();
			if (null != alreadyInGroupGuids) {
				workgroupsWhereMappingsNeedToHappen.addAll(alreadyInGroupGuids);
				if (mappedWorkgroupGuids != null && mappedWorkgroupGuids.size() > 0) {
					if (workgroupsWhereMappingsNeedToHappen.size() > 0) {
						workgroupsWhereMappingsNeedToHappen.removeAll(mappedWorkgroupGuids);
					}
				}
			}
			
			syncData.setPromotingUserGuidsNeedToMapToWorkgroupGuids(u.getUuid(), workgroupsWhereMappingsNeedToHappen);
		}
		
	}
	
	
	// For each existing LDAP user, find the workgroups they are a member of that their mappings
	// no longer cover, or whose mapping excludes them.
	private void determineUsersToRemoveFromGroups() throws EspException {
		for (String userName : syncData.membershipState.getLdapUserNames()) {
			String userGuid = syncData.membershipState.getUserGuidByName(userName);
			Set<String> alreadyInGroupGuids = syncData.membershipState.getCatalogMembershipsForUserGuid(userGuid);
			if (alreadyInGroupGuids != null) {
				String userDN = syncData.serviceState.getUserDNForAccountName(userName);
				Set<String> mappedGroupGuids = null;
				if (userDN != null) {
					mappedGroupGuids = syncData.serviceState.getCatalogGuidsForUserDN(userDN);
					if (null != mappedGroupGuids) {
						// A user mapped to the all-workgroups pseudo workgroup is mapped to every real workgroup.
						if (mappedGroupGuids.contains("9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0")) {
							for (String wgGuid : getAllRealWorkgroupGuids()) {
								mappedGroupGuids.add(wgGuid);
							}
						}
				    }
				}
				Set<String> guidsOfGroupsNoLongerMapped = new HashSet<String>();
				guidsOfGroupsNoLongerMapped.addAll(alreadyInGroupGuids);
				
				if (null != mappedGroupGuids) {
					guidsOfGroupsNoLongerMapped.removeAll(mappedGroupGuids);
				}

				// Also remove the user from mapped workgroups whose mapping excludes the user.
				if (null != mappedGroupGuids) {
					for (String groupGuid : mappedGroupGuids) {
						Set<String> excludedDNs = syncData.serviceState.getExcludedUserDNsForWogrkoup(groupGuid);
						if (null != excludedDNs && excludedDNs.contains(userDN)) {
							guidsOfGroupsNoLongerMapped.add(groupGuid);
						}
					}					
				}

				
				if (guidsOfGroupsNoLongerMapped.size() > 0) {
					syncData.setOldUserGuidToWorkgroupNoLongerMappedGuids(userGuid, guidsOfGroupsNoLongerMapped);
				}
			}
		}

	}
	
	
	
	// When enabled on the service, existing LDAP users are deleted if their DN is no longer mapped
	// to any workgroup, or is among the missing source DNs.
	private void determineUsersToDelete() throws EspException {
		if (!service.isDeleteMissingUsersOnUpdate()) {
			return;
		}
		
		Set<String> mappedDNs = new HashSet<String>();
		Set<String> mappedDNsIncludingPseudoWorkgroups = syncData.serviceState.getAllDeepMappedUserDNs();
		for (String dn : mappedDNsIncludingPseudoWorkgroups) {
			Set<String> wgGuids = syncData.serviceState.getCatalogGuidsForUserDN(dn);
			int size = wgGuids.size();
			if (size > 0) {
				mappedDNs.add(dn);
			}
		}
		
		Set<String>	existingDNs = syncData.membershipState.getAllLdapUserDNs();
			
		Set<String> missingSourceDNs = syncData.serviceState.getMissingSourceDNs();
		
		Set<String> userDNsNoLongerMapped = new HashSet<String>();
		userDNsNoLongerMapped.addAll(existingDNs);
	
		userDNsNoLongerMapped.removeAll(mappedDNs);
		for (String missingDN : missingSourceDNs) {
			if (existingDNs.contains(missingDN)) {
				userDNsNoLongerMapped.add(missingDN);
			}
		}
		
		for (String userDN : userDNsNoLongerMapped) {
			String userGuid = syncData.membershipState.getUserGuidForLdapDN(userDN);
			syncData.appendUserGuidToDelete(userGuid);
		}
	}
	
	
	
	private Set<String> getAllRealWorkgroupGuids() throws EspException {
		Set<String> allRealWorkgroupsGuids = new HashSet<String>();
		DB db = new DB();
		List<Catalog> catalogs = db.listCatalogs();
		if (null != catalogs) {
			for (Catalog c : catalogs) {
				allRealWorkgroupsGuids.add(c.getCatalogId());
			}
		}
		return allRealWorkgroupsGuids;
	}
	
	
	
	
	
	// True once this sync has been running longer than the maximum update transaction time.
	boolean updateIsInOvertime() {
		return secondsRunning() > getMaximumUpdateTransactionTime();
	}
	
	
	public double secondsRunning() {
		Long sinceTime = System.nanoTime() - instantiationTime;
		return ((double) sinceTime.longValue()) / 1000000000.0; 
	}


	void setIncomplete(boolean incomplete) {
		this.incomplete = incomplete;
	}


	private Long instantiationTime = System.nanoTime();
	private boolean incomplete = false;
	
	
	
	

	// Updates the identity mappings of a directory service to reflect the given workgroup membership
	// additions and removals.
	public static void updateDirectoryServiceMappingsFromUserCatalogInternalInfo(DB db, DirectoryServiceDescription inputService, Collection<UserGroupMembership> toAdd, Collection<UserGroupMembership> toDelete) throws EspException {

		// Resolve, then connect.
		resolveServiceAndConnect(inputService);

		// Map of target workgroup guids to identity mappings
		Collection<IdentityMapping> mappings = db.getIdentityMappingsForService(inputService.getUuid());
		Map<String,IdentityMapping> groupsToMappings = new HashMap<String, IdentityMapping>();
		for (IdentityMapping mapping : mappings) {
			groupsToMappings.put(mapping.getTargetGroupGuid(), mapping);
		}
		Map<String,String> accountNameToDN = new HashMap<String, String>();
		
		// Entry ids to remove and entries to add, both keyed by target workgroup guid
		Map<String,Set<Long>> entriesToRemoveByGroup = new HashMap<String,Set<Long>>();
		Map<String,Collection<IdentityMappingEntry>> entriesToAddByGroup = new HashMap<String,Collection<IdentityMappingEntry>>();

		// Mapping of the all-workgroups pseudo workgroup, if any
		IdentityMapping allWorkgroupsMapping = groupsToMappings.get("9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0");
		
		// Process any adds
		if (null != toAdd) {
			Set<String> detectDuplicates = new HashSet<String>();
			for (UserGroupMembership i : toAdd) {

				IdentityMapping mapping = groupsToMappings.get(i.groupUuid);
				if (null == mapping) {
					mapping = new IdentityMapping();
				}

				// Resolve DN
				String userDN = userDnFromAccountName(i.userAccountName, accountNameToDN);
				
				// Nothing to do for a user not found in the directory
				if (null == userDN) {
					continue;
				}
				// Skip dupes
				if (!detectDuplicates.add(userDN + "; " + i.groupUuid)) {
					continue;
				}
								
				Set<Long> entriesToRemove = new HashSet<Long>();
				
				// Add a user entry unless one exists already, or the user is already included
				// through the all-workgroups mapping.
				if (shouldAddEntryForUser(userDN, mapping, entriesToRemove)) {
					if (false == isUserInMapping(userDN, allWorkgroupsMapping)) {
						addMappingEntry(3, userDN, i, entriesToAddByGroup);		
					}
				}

				// Exclude entries that stand in the way should be removed.
				addMappingEntriesToRemove(i.groupUuid, entriesToRemove, entriesToRemoveByGroup);
			}
		}
		
		// Process any removes
		if (toDelete != null) {
			Set<UserGroupMembership> newMemberships = new HashSet<UserGroupMembership>();
			Set<String> usersToExcludeFromAllWorkgroups = new HashSet<String>();
			
			// Expand any remove of a user from all workgroups ("*") into removes from each
			// workgroup in the installation
			for (UserGroupMembership info : toDelete) {
				if ("*".equals(info.groupUuid)) {
					Set<String> allRealWorkgroups = db.getAllCatalogGuids(); 
					for (String group : allRealWorkgroups) {
						newMemberships.add(new UserGroupMembership(info.userAccountName, group, null));
					}
					if (needsExclusion(info.userAccountName, allWorkgroupsMapping, null)) {
						usersToExcludeFromAllWorkgroups.add(info.userAccountName);
					}
				}
			}
			toDelete.addAll(newMemberships);

			Set<String> detectDuplicates = new HashSet<String>();
			for (UserGroupMembership i : toDelete) {
				IdentityMapping mapping = groupsToMappings.get(i.groupUuid);
				if (mapping == null) {
					mapping = new IdentityMapping();
				}
				String userDN = userDnFromAccountName(i.userAccountName, accountNameToDN);
				if (userDN == null) {
					continue;
				}
				if ("*".equals(i.groupUuid)) {
					continue;	// already expanded above
				}
				if (!detectDuplicates.add(userDN + "; " + i.groupUuid)) {
					// skip dupes
					continue;
				}
				
				Set<Long> entriesToRemove = new HashSet<Long>();
				// Direct user entries for the user are removed; an exclusion entry is added if the
				// user may still be included through a group or OU entry.
				if (needsExclusion(userDN, mapping, entriesToRemove)) {
					addMappingEntry(4, userDN, i, entriesToAddByGroup);
				}
				else if (!hasEntryForDnOfType(mapping, userDN, 4)
						&& !"8B63F84B-5139-4a33-841B-5CAA6052743E".equals(i.groupUuid)
						&& isUserPossiblyIncluded(userDN, allWorkgroupsMapping))
				{
					// The user may be included through the all-workgroups mapping, so exclude them here.
					if (!usersToExcludeFromAllWorkgroups.contains(i.userAccountName)) {
						addMappingEntry(4, userDN, i, entriesToAddByGroup);
					}
				}
				
				addMappingEntriesToRemove(i.groupUuid, entriesToRemove, entriesToRemoveByGroup);
			}
		}

		// For each affected workgroup, either create a new mapping, or update the existing one
		Set<String> groupGuids = new HashSet<String>();
		groupGuids.addAll(entriesToAddByGroup.keySet());
		groupGuids.addAll(entriesToRemoveByGroup.keySet());
		for (String group : groupGuids) {
			Set<Long> entriesToRemove = entriesToRemoveByGroup.get(group);
			IdentityMapping original = groupsToMappings.get(group);
			IdentityMapping mapping;
			boolean doAdd = false;
			if (null == original) {
				mapping = new IdentityMapping();
				mapping.setIdentityServiceUuid(inputService.getUuid());
				mapping.setTargetGroupGuid(group);
				mapping.setUuid(UUID.randomUUID().toString().toUpperCase());
				original = mapping;
				doAdd = true;
			}
			else {
				// Copy of the mapping that will get only the remaining and added entries.
				mapping = new IdentityMapping();
				mapping.setIdentityServiceUuid(original.getIdentityServiceUuid());
				mapping.setTargetGroupGuid(original.getTargetGroupGuid());
				mapping.setUuid(original.getUuid());
			}
			
			Collection<IdentityMappingEntry> entries = original.getEntriesAsList();

			Set<IdentityMappingEntry> newEntries = new HashSet<IdentityMappingEntry>();
			for (IdentityMappingEntry entry : entries) {
				if (null == entry.getId() || null == entriesToRemove || false == entriesToRemove.contains(entry.getId())) {
					IdentityMappingEntry newEntry = new IdentityMappingEntry(entry);
					newEntries.add(newEntry);
				}
			}

			// append any added entries for DNs that don't have an entry yet
			entries = entriesToAddByGroup.get(group);
			if (null != entries) {
				for (IdentityMappingEntry entry : entries) {
					if (!hasEntryForDN(newEntries, entry.getSourceDN())) {
						newEntries.add(entry);
					}
				}

			}
			mapping.setEntries(newEntries);

			try {
				if (doAdd) {
					List<IdentityMapping> l = new ArrayList<IdentityMapping>();
					l.add(mapping);
					CreateIdentityMappings.CreateIdentityMappingsTransaction.createIdentityMappings(db, l);
				}
				else {
					UpdateIdentityMapping.UpdateIdentityMappingTransaction.updateIdentityMapping(db, mapping);
				}
			} catch (Exception e) {
				throw DamEspException.damEspExceptionForException(e);
			}
		}

	}
	
	
	
	
	// Utility functions
	
	// Get a user DN from an account name
	private static String userDnFromAccountName(String accountName, Map<String,String> accountNameToDN) throws EspException {
		String userDN = accountNameToDN.get(accountName);
		
		if (null == userDN) {
			DirectoryServiceConnection conn = new DirectoryServiceConnection(ManagerUtils.getDirectoryService());
			try {
				conn.connect();
			} catch (Exception e) {
				throw new EspException(e.getMessage(), e);
			}

			DirectoryServiceQueryResultItem item = DirectoryServiceLDAPQueries.queryForLdapUserByAccountName(accountName, conn);
			if (null != item) {
				userDN = item.getDn();
				accountNameToDN.put(accountName, userDN);
			}
		}
		
		return userDN;
	}
	
	
	
	// False if the mapping already has a user entry for the DN; exclusion entries for the DN are collected for removal.
	private static boolean shouldAddEntryForUser(String userDN, IdentityMapping mapping, Collection<Long> entriesToRemove) {
		// default to not already having a member entry
		boolean result = true;
		for (IdentityMappingEntry entry : mapping.getEntries()) {
			switch (entry.getSourceType()) {
			case 3:	// user
				if (userDN.equals(entry.getSourceDN())) {
					result = false;
				}
				break;
			case 4:	// excluded user
				if (userDN.equals(entry.getSourceDN())) {
					entriesToRemove.add(entry.getId());
				}				
				break;
			default:
				break;
			}
		}
		return result;
	}		
	
	// True if the mapping has a user entry for the DN and no exclusion entry stopping the scan first.
	private static boolean isUserInMapping(String userDN, IdentityMapping mapping) {
		if (mapping == null) {
			return false;
		}
		// default to not already having a member entry
		boolean result = false;
		boolean done = false;
		for (IdentityMappingEntry entry : mapping.getEntries()) {
			switch (entry.getSourceType()) {
			case 3:	// user
				if (userDN.equals(entry.getSourceDN())) {
					result = true;
				}
				break;
			case 4:	// excluded user
				if (userDN.equals(entry.getSourceDN())) {
					result = false;	// user specifically and directly excluded
					done = true;
				}				
				break;
			default:
				break;
			}
			if (done) {
				break;
			}
		}
		return result;
	}	
	
	
	private static void addMappingEntry(int sourceType, String userDN, UserGroupMembership info, Map<String,Collection<IdentityMappingEntry>> entriesToAdd) {
		
		IdentityMappingEntry newEntry = new IdentityMappingEntry();
		newEntry.setRoleOverrideGuid(info.roleUuid);
		newEntry.setSourceDN(userDN);
		newEntry.setSourceType(sourceType);
		
		// Add the entry, and if we need to, a list with the entry
		Collection<IdentityMappingEntry> newEntries = entriesToAdd.get(info.groupUuid);
		if (null == newEntries)	{
			newEntries = new ArrayList<IdentityMappingEntry>();
		}
		newEntries.add(newEntry);
		entriesToAdd.put(info.groupUuid, newEntries);		
	}
	
	
	private static void addMappingEntriesToRemove(String groupGuid, Set<Long> entriesToRemove, Map<String,Set<Long>> entriesToRemoveByGroup) {
		if (null != entriesToRemove && !entriesToRemove.isEmpty()) {
			Set<Long> setForGroup = entriesToRemoveByGroup.get(groupGuid);
			if (null == setForGroup) {
				entriesToRemoveByGroup.put(groupGuid, entriesToRemove);
			}
			else {
				setForGroup.addAll(entriesToRemove);
			}
		}
	}
	
	
	// True if the user is not excluded yet but may be included through a group or OU entry;
	// user entries for the DN are collected for removal.
	private static boolean needsExclusion(String userDN, IdentityMapping mapping, Collection<Long> entriesToRemove) {
		if (mapping == null) {
			return false;
		}
		boolean isAlreadyExcluded = false;
		boolean mightBeIncludedFromGroup = containsGroupEntry(mapping);		
		for (IdentityMappingEntry entry : mapping.getEntries()) {
			switch (entry.getSourceType()) {
			case 3:	// user
				if (userDN.equals(entry.getSourceDN())) {
					if (null != entriesToRemove) {
						entriesToRemove.add(entry.getId());
					}
				}
				break;
			case 4:	// excluded user
				if (userDN.equals(entry.getSourceDN())) {
					isAlreadyExcluded = true;
				}
				break;
			default:
				break;
			}
		}
		return !isAlreadyExcluded && mightBeIncludedFromGroup;
	}
	
	
	
	private static boolean hasEntryForDnOfType(IdentityMapping mapping, String userDN, Integer type) {
		if (mapping == null && userDN == null) {
			return false;
		}
		for (IdentityMappingEntry entry : mapping.getEntries()) {
			if (userDN.equals(entry.getSourceDN()) && (type == null || type.equals(entry.getSourceType()))) {
				return true;
			}
		}
		return false;
	}
	
	

	// True if the user is not excluded and is included directly or may be included through a group or OU entry.
	private static boolean isUserPossiblyIncluded(String userDN, IdentityMapping mapping) {
		if (mapping == null) {
			return false;
		}
		boolean isExcluded = false;
		boolean mightBeIncludedFromGroup = containsGroupEntry(mapping);
		boolean isIncluded = false;
		for (IdentityMappingEntry entry : mapping.getEntries()) {
			switch (entry.getSourceType()) {
			case 3:	// user
				if (userDN.equals(entry.getSourceDN())) {
					isIncluded = true;
				}
				break;
			case 4:	// excluded user
				if (userDN.equals(entry.getSourceDN())) {
					isExcluded = true;
				}
				break;
			default:
				break;
			}
		}
		if (isExcluded) {
			return false;
		}		
		return isIncluded || mightBeIncludedFromGroup;
	}

	
	// True if the mapping has an OU or group entry.
	private static boolean containsGroupEntry(IdentityMapping mapping) {
		boolean result = false;
		for (IdentityMappingEntry entry : mapping.getEntries()) {
			switch (entry.getSourceType()) {
			case 1:	// OU
			case 2:	// group
				result = true; // inclusion might be possible
				break;
			default:
				break;
			}
			if (result) {
				break;
			}
		}
		return result;
	}

	

	private static boolean hasEntryForDN(Collection<IdentityMappingEntry> entries, String dn) {
		if (entries == null || dn == null) {
			return false;
		}
		for (IdentityMappingEntry entry : entries) {
			if (dn.equals(entry.getSourceDN())) {
				return true;
			}
		}
		return false;
	}
	
	
	
	private static void resolveServiceAndConnect(DirectoryServiceDescription service) throws DamEspException {
		if (null == service || null == service.getUuid() || service.getUuid().isEmpty()) {
			throw new DamEspException(FaultCode.UnexpectedError, "UnknownIdentityService");
		}

		DirectoryServiceDescription serviceFromDb = new DB().getDirectoryServiceForUuid(service.getUuid());
		if (null == serviceFromDb) {
			throw new DamEspException(FaultCode.UnexpectedError, "UnknownIdentityService");
		}

		// Start from the stored service description; credentials are chosen below.
		DirectoryServiceDescription s = new DirectoryServiceDescription();
		s.copyAllFieldsExceptCredentials(serviceFromDb);
		
		if (s.isCacheCredentials())	{
			// use the credentials stored with the service
			s.setLoginDN(serviceFromDb.getLoginDN());
			s.setCredential(serviceFromDb.getCredential());
		}
		else {
			// prefer whatever is specified in the service object 
			s.setLoginDN(service.getLoginDN());
			s.setCredential(service.getCredential());
		}
		
		DirectoryServiceConnection connection = new DirectoryServiceConnection(s);

		try {			
			connection.connect();
		}
		catch (Exception e) {
			connection = null;
			log.error(e.getMessage(), e);
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
		}
		
	}
	
	
}
