package dalveza.portfolio.admin.server.bonfire;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.StringKobbler;
import dalveza.portfolio.domain.GlobalSetting;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;

import java.security.GeneralSecurityException;

/**
 * manages storage of the Dalveza account information (account name,
 * obfuscated password and systemId) in the app's preferences
 */
public class BonfireAccountStorage {

	/**
	 * retrieves and returns the Dalveza account from preferences
	 *
	 * @return a BonfireAccount object; its fields are null for settings that
	 * are not set
	 * @throws DamEspException when the stored password can't be decoded
	 */
	public static BonfireAccount retrieveAccount() throws DamEspException {
		PreferencesManager pf = new PreferencesManager();
		StringKobbler kob = new StringKobbler();

		String accountName = pf.getDefaultPreference(GlobalSetting.dalvezaAccountName.getName());

		String password = pf.getDefaultPreference(GlobalSetting.dalvezaAccountPassword.getName());
		try {
			if (password != null) {
				password = kob.unkobble(password);
			}
		} catch (GeneralSecurityException e) {
			throw new DamEspException(FaultCode.UnexpectedError, "Unable to retrieve account password", e);
		}

		String systemId = pf.getDefaultPreference(GlobalSetting.dalvezaAccountSystemId.getName());
		return new BonfireAccount(accountName, password, systemId);
	}

	public static void persistAccount(BonfireAccount account) throws DamEspException {
		PreferencesManager pf = new PreferencesManager();
		StringKobbler kob = new StringKobbler();

		pf.addDefaultPreference(GlobalSetting.dalvezaAccountName.getName(), account.getAccountName());
		try {
			pf.addDefaultPreference(GlobalSetting.dalvezaAccountPassword.getName(), kob.kobble(account.getPassword()));
		} catch (GeneralSecurityException e) {
			throw new DamEspException(FaultCode.UnexpectedError, "Unable to securely store account password", e);
		}

		if (account.getSystemId() != null) {
			pf.addDefaultPreference(GlobalSetting.dalvezaAccountSystemId.getName(), account.getSystemId());
		} else {
			pf.removeDefaultPreference(GlobalSetting.dalvezaAccountSystemId.getName());
		}
	}

	public static void clearAccount() {
		PreferencesManager pf = new PreferencesManager();

		final GlobalSetting[] settings = new GlobalSetting[]{
			GlobalSetting.dalvezaAccountName,
			GlobalSetting.dalvezaAccountPassword,
			GlobalSetting.dalvezaAccountSystemId
		};

		for (GlobalSetting gs : settings) {
			pf.removeDefaultPreference(gs.getName());
		}
	}
}
