/*
 * Checks that JSONArrayToUsers keeps the order of the array. Members an object carries become the
 * user's fields, and a member it lacks comes back as null; a null array maps to an empty one.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dalveza.portfolio.server.dto.User;

import org.codehaus.jettison.json.JSONArray;
import org.junit.Test;

public class JSONArrayToUsersTest {

	@Test
	public void mapsEachObjectToAUserInOrder() throws Exception {
		JSONArray json = new JSONArray("[{\"name\": \"ann\", \"email\": \"ann@example.com\", \"uuid\": \"U-1\"},"
				+ " {\"name\": \"bob\", \"fromLDAP\": true, \"ldapSourceDN\": \"cn=bob,dc=x\"}]");

		User[] users = new JSONArrayToUsers().map(json);

		assertEquals(2, users.length);
		assertEquals("ann", users[0].getName());
		assertEquals("ann@example.com", users[0].getEmail());
		assertEquals("U-1", users[0].getUuid());
		assertEquals("bob", users[1].getName());
		assertTrue(users[1].isFromLDAP());
		assertEquals("cn=bob,dc=x", users[1].getLdapSourceDN());
		// The second object has no email member, so its email is null rather than an empty string.
		assertNull(users[1].getEmail());
		assertEquals(0, new JSONArrayToUsers().map(null).length);
	}
}
