package dalveza.portfolio.admin.server.bonfire;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.DalvezaSystemDescription;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.LicensingInfo;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bonfire {

	private final static Logger log = LoggerFactory.getLogger(Bonfire.class);

	/**
	 * called to get the account that has been set; does not use a network
	 *
	 * @return the username Dalveza account name that has been previously set
	 * @throws DamEspException
	 */
	public static String getAccountName() throws DamEspException {
		BonfireAccount account = BonfireAccountStorage.retrieveAccount();
		return account.getAccountName();
	}

	/**
	 * called to set the account to use; authenticates to verify the Dalveza
	 * account / password works; does not take a systemId, because the account
	 * can have multiple licensed systems; if exactly one licensed system is
	 * found it is selected and activated, otherwise only the account is stored
	 *
	 * @param username
	 * @param password
	 * @throws DamEspException
	 */
	public static void setAccount(String username, String password) throws DamEspException {
		BonfireAccount account = new BonfireAccount(username, password, null);
		BonfireCommunication comm = new BonfireCommunication(account);
		try {
			comm.authenticate();
			List<String> systemIds = comm.getSystemIds();
			Map<String, LicensingInfo> systemIdMapLicensingInfo = new HashMap<>();
			if (systemIds != null) {
				for (String systemId : systemIds) {
					LicensingInfo licensingInfo = getLicensingInfo(comm, systemId);
					if (!licensingInfo.getSerialNumbers().isEmpty()) {
						systemIdMapLicensingInfo.put(systemId, licensingInfo);
					}
				}
			}
			if (systemIdMapLicensingInfo.isEmpty()) {
				throw new DamEspException(FaultCode.ItemNotFound, "No licensed systems found in the Dalveza account");
			} else if (systemIdMapLicensingInfo.keySet().size() == 1) {
				comm.getAccount().setSystemId(systemIdMapLicensingInfo.keySet().toArray()[0].toString());
				setAccountAndSystemId(comm);
			} else {
				BonfireAccountStorage.persistAccount(account);
			}
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		} finally {
			comm.logout();
		}
	}

	public static List<DalvezaSystemDescription> getSystemsForAccount() throws Exception {
		BonfireAccount account = BonfireAccountStorage.retrieveAccount();
		if (account == null) {
			throw new DamEspException(FaultCode.InvalidCredentials, "No Dalveza account found");
		}

		BonfireCommunication comm = new BonfireCommunication(account);
		comm.authenticate();
		List<DalvezaSystemDescription> systemDescriptions = new ArrayList<>();
		try {
			List<String> systemIds = comm.getSystemIds();
			for (String systemId : systemIds) {
				LicensingInfo licensingInfo = getLicensingInfo(comm, systemId);
				if (!licensingInfo.getSerialNumbers().isEmpty()) {
					systemDescriptions.add(new DalvezaSystemDescription(systemId, licensingInfo));
				}
			}
		} finally {
			comm.logout();
		}
		return systemDescriptions;
	}

	public static void setSystemIdForAccount(String systemId) throws Exception {
		BonfireAccount account = BonfireAccountStorage.retrieveAccount();
		if (account == null) {
			throw new DamEspException(FaultCode.InvalidCredentials, "No Dalveza account found");
		}

		BonfireCommunication comm = new BonfireCommunication(account);
		comm.authenticate();
		try {
			List<String> systemIds = comm.getSystemIds();
			if (!systemIds.contains(systemId)) {
				throw new DamEspException(FaultCode.InvalidCredentials, "SystemId not found for Dalveza account");
			}

			comm.getAccount().setSystemId(systemId);
			setAccountAndSystemId(comm);
		} finally {
			comm.logout();
		}
	}

	/**
	 * clears any account information and removes the current serial numbers
	 * from the license manager
	 *
	 * @throws DamEspException
	 */
	public static void clearAccount() throws DamEspException {
		BonfireAccountStorage.clearAccount();

		LicenseManagerIF lm = LicenseManagerImpl.getInstance();
		try {
			List<String> sns = licensesToSerialNumbers(lm.getLicenses());
			lm.setSerialNumbers(sns, new ArrayList<>(), null);
		} catch (SerialNumberException e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * gets the licensingInfo from the currently set Dalveza account, and sets
	 * the Portfolio license manager's serial numbers to match that account;
	 * returns an empty LicensingInfo object if no complete Dalveza account
	 * is set
	 *
	 * @return the licensing info of the account's system
	 * @throws java.lang.Exception
	 */
	public static LicensingInfo getLicensingInfoAndActivate() throws Exception {
		BonfireAccount account = BonfireAccountStorage.retrieveAccount();
		LicensingInfo result = new LicensingInfo();
		if (account != null && account.isComplete()) {
			BonfireCommunication comm = new BonfireCommunication(account);
			comm.authenticate();
			try {
				result = _getLicensingInfoAndActivate(comm);
			} finally {
				comm.logout();
			}
		}
		return result;
	}

	/**
	 * gets the licensingInfo from the Dalveza account and remove invalid licenses
	 *
	 * @param comm a communication object to use to get licensingInfo for the systemId
	 * @param systemId a systemId to get the licensingInfo for
	 * @return licensingInfo for the systemId if any in the standard format
	 * @throws Exception
	 */
	private static LicensingInfo getLicensingInfo(BonfireCommunication comm, String systemId) throws Exception {
		LicensingInfo result = comm.getLicensingInfo(systemId);
		if (result != null) {
			removeInvalidLicenses(result);
		}

		return result;
	}

	/**
	 * Filter out any licenses that are unknown or that are for a newer version than our current version from the licensingInfo object
	 * @param info a licensingInfo object to remove invalid licenses from
	 */
	private static void removeInvalidLicenses(LicensingInfo info) {
		LicenseManagerIF lm = LicenseManagerImpl.getInstance();
		info.setSerialNumbers(info.getSerialNumbers().stream().filter(s -> {
			try {
				License license = new License(s);
				return lm.isKnownProductId(license.getProductId()) && lm.isValidVersion(license);
			} catch (Exception e) {
				return false;
			}
		}).collect(Collectors.toList()));
	}

	/**
	 * gets the licensingInfo from the Dalveza account, and sets the Portfolio license manager's serial numbers to match that account; returns a LicensingInfo object
	 *
	 * @return the licensing info of the account's system
	 * @throws java.lang.Exception
	 */
	private static LicensingInfo _getLicensingInfoAndActivate(BonfireCommunication comm) throws Exception {
		LicensingInfo result = getLicensingInfo(comm, comm.getAccount().getSystemId());
		if (result != null) {
			activateLicensingInfo(result);
		}

		return result;
	}

	/**
	 * stores the account and sets the license manager's serial numbers to
	 * match the account's selected system
	 *
	 * @param comm an established communication connection to the Dalveza
	 * account
	 * @throws DamEspException
	 */
	private static void setAccountAndSystemId(BonfireCommunication comm) throws DamEspException {
		BonfireAccountStorage.persistAccount(comm.getAccount());

		try {
			_getLicensingInfoAndActivate(comm);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	private static void activateLicensingInfo(LicensingInfo info) throws Exception {
		LicenseManagerIF lm = LicenseManagerImpl.getInstance();
		Collection<License> oldLicenses = lm.getLicenses();
		Date maintenanceEndDate = lm.getMaintenanceEndDate();

		List<String> validSns = new ArrayList<>();
		for (String sn : info.getSerialNumbers()) {
			try {
				lm.createAndValidateLicense(sn);
				validSns.add(sn);
			} catch (SerialNumberException e) {
				// ignore invalid serial numbers
				log.info("ignoring invalid serial number " + sn);
			}
		}

		validSns = LicenseUtils.discernSerialNumbers(validSns);
		LicenseUtils.sortSerialNumbers(validSns);

		// only update the license manager when the serial numbers or the maintenance end date changed
		List<String> oldSns = licensesToSerialNumbers(oldLicenses);
		if (!haveSameElements(oldSns, validSns)
				|| !DateUtils.equal(maintenanceEndDate, info.getMaintenanceEndDate())) {
			lm.setSerialNumbers(licensesToSerialNumbers(oldLicenses), validSns, info.getMaintenanceEndDate());
		}
	}

	private static boolean haveSameElements(List<String> l1, List<String> l2) {
		if (l1.size() != l2.size()) {
			return false;
		}

		for (String s : l1) {
			if (!l2.contains(s)) {
				return false;
			}
		}

		return true;
	}

	private static List<String> licensesToSerialNumbers(Collection<License> licenses) {
		List<String> result = new ArrayList<String>();
		if (licenses != null) {
			for (License lic : licenses) {
				result.add(lic.getSerialNumber());
			}
		}
		return result;
	}
}
