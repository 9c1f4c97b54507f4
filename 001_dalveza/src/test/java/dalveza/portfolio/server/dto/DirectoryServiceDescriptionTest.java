/*
 * Tests validation of a directory service description and the LDAP URL built from its host, port
 * and SSL flag. Every rejected description must fail with the InvalidParameters fault code.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dalveza.portfolio.util.DamEspException;

import org.junit.Test;

public class DirectoryServiceDescriptionTest {

	private static DirectoryServiceDescription service(String host, String port, String type) {
		DirectoryServiceDescription d = new DirectoryServiceDescription();
		d.setHostname(host);
		d.setPort(port);
		d.setServiceType(type);
		return d;
	}

	@Test
	public void validationNeedsHostPortAndKnownType() throws Exception {
		// The port is trimmed and its leading zero dropped, so " 0389 " becomes "389"; the service
		// type is matched ignoring case.
		DirectoryServiceDescription ok = service("ldap.example.com", " 0389 ", "activedirectory");
		ok.setAutoUpdate(true);
		DirectoryServiceDescription.validateForCreateOrUpdate(ok);
		assertEquals("389", ok.getPort());

		DirectoryServiceDescription noInterval = service("ldap.example.com", "389", "OpenDirectory");
		noInterval.setAutoUpdate(true);
		noInterval.setUpdateInterval(0);
		// Each entry fails for one reason: a null description, no host, a non-numeric port, port
		// 70000, an unknown type, or auto-update with an interval of 0.
		DirectoryServiceDescription[] bad = { null, service(null, "389", "OpenDirectory"),
				service("ldap.example.com", "ldap", "OpenDirectory"), service("ldap.example.com", "70000", "OpenDirectory"),
				service("ldap.example.com", "389", "Novell"), noInterval };
		for (DirectoryServiceDescription d : bad) {
			try {
				DirectoryServiceDescription.validateForCreateOrUpdate(d);
				fail("accepted");
			} catch (DamEspException e) {
				assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
			}
		}
	}

	@Test
	public void ldapUrlFollowsHostPortAndSsl() {
		assertEquals("ldap://ldap.example.com:389", service("ldap.example.com", "389", "OpenDirectory").getLdapURL());
		// An IPv6 host is put in brackets, an empty port is left out of the URL, and useLdaps
		// switches the scheme to ldaps.
		DirectoryServiceDescription ssl = service("fe80::1", "", "ActiveDirectory");
		ssl.setUseLdaps(true);
		assertEquals("ldaps://[fe80::1]", ssl.getLdapURL());
	}
}
