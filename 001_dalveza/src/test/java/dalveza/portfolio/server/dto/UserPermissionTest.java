/*
 * Checks UserPermission.fromString, which maps each permission's name back to it and returns null
 * for unknown names or null.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UserPermissionTest {

	@Test
	public void permissionsAreParsedByName() {
		for (UserPermission p : UserPermission.values()) {
			assertSame(p, UserPermission.fromString(p.name()));
		}
		// " AddAsset " finds addAsset, so surrounding spaces and case do not matter.
		assertSame(UserPermission.addAsset, UserPermission.fromString(" AddAsset "));
		assertNull(UserPermission.fromString("fly"));
		assertNull(UserPermission.fromString(null));
	}
}
