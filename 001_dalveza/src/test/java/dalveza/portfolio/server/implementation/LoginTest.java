package dalveza.portfolio.server.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The user login behind the licence check. The check of the credential itself (native users by the stored password
 * hash, directory-service users by a bind) runs in ManagerUtils.authenticateUser against the database, so it is not
 * covered here.
 */
public class LoginTest {

	private static final String PREFS_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String savedPrefs;

	@BeforeClass
	public static void serverHomeWithoutLicence() throws Exception {
		savedPrefs = System.getProperty(PREFS_PROPERTY);
		System.setProperty(PREFS_PROPERTY, new File(tmp.getRoot(), "prefs").getPath());
		new PreferencesManager().addDefaultPreference("server.home", tmp.newFolder("home").getPath());
	}

	@AfterClass
	public static void restore() {
		if (savedPrefs == null) {
			System.clearProperty(PREFS_PROPERTY);
		} else {
			System.setProperty(PREFS_PROPERTY, savedPrefs);
		}
	}

	@Test
	public void withoutLicensedConnectionsNoLoginGetsASession() {
		// neither a password login nor a Kerberos-authenticated principal gets in without a licence
		for (Login login : new Login[] {
				new Login("administrator", "cGFzc3dvcmQ=", true),
				new Login("jdoe", "7C91D356-D289-428E-925C-C01404C18B65", false) }) {
			try {
				login.invoke();
				fail("login succeeded without a licence");
			} catch (DamEspException e) {
				assertEquals(FaultCode.LicenseCountExceeded, e.getFaultCode());
			}
		}
		assertEquals(0, SessionFactory.getInstance().getSeatCount());
	}
}
