/*
 * Tests Role creation and deletion rules. validateAndStampForCreate trims the name and gives the
 * role a UUID. It refuses built-in role names with AlreadyExists, and blank names or a null role
 * with InvalidParameters. validateForDelete allows only custom roles and answers NotAllowed
 * otherwise.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalveza.portfolio.util.DamEspException;

import org.junit.Test;

public class RoleTest {

	private static Role role(String name) {
		Role r = new Role();
		r.setName(name);
		return r;
	}

	private static void assertFault(FaultCode code, Role role) {
		try {
			Role.validateAndStampForCreate(role);
			fail("accepted");
		} catch (DamEspException e) {
			assertEquals(code, e.getFaultCode());
		}
	}

	@Test
	public void createTakesCustomNamesOnly() throws Exception {
		Role r = role("  Reviewer ");
		Role.validateAndStampForCreate(r);
		assertEquals("Reviewer", r.getName());
		assertNotNull(r.getUuid());

		// Both "editor" and "Catalog Administrator" are taken as built-in names, so creating
		// either one is refused.
		assertFault(FaultCode.AlreadyExists, role("editor"));
		assertFault(FaultCode.AlreadyExists, role("Catalog Administrator"));
		assertFault(FaultCode.InvalidParameters, role(" "));
		assertFault(FaultCode.InvalidParameters, null);
	}

	@Test
	public void onlyCustomRolesAreDeleted() throws Exception {
		assertTrue(Role.isRoleCustom("Reviewer"));
		// DEMOTED_ROLE_LEVEL names a role that is not custom.
		assertFalse(Role.isRoleCustom(Role.DEMOTED_ROLE_LEVEL));
		Role.validateForDelete("Reviewer");
		try {
			// "Publisher" counts as built-in, so deleting it is refused.
			Role.validateForDelete("Publisher");
			fail("deleted a built-in role");
		} catch (DamEspException e) {
			assertEquals(FaultCode.NotAllowed, e.getFaultCode());
		}
	}
}
