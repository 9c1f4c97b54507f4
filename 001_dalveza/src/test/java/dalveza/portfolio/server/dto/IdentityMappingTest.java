/*
 * Tests IdentityMapping, which ties an identity service and a target group GUID to a list of
 * source entries. validateAndPrepareForCreate gives each mapping a fresh UUID, sorts the entries
 * by mapping order and renumbers them from 0. It rejects an empty batch, a missing service or
 * target, bad entries, and a target that two mappings share. validateForUpdate needs the mapping's
 * UUID and also renumbers entries, and isPseudoWorkgroup recognizes two fixed group GUIDs.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalveza.portfolio.util.DamEspException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IdentityMappingTest {

	/**
	 * The order is an Integer so that a test can leave it null.
	 */
	private static IdentityMappingEntry entry(String dn, int type, Integer order) {
		IdentityMappingEntry e = new IdentityMappingEntry();
		e.setSourceDN(dn);
		e.setSourceType(type);
		e.setMappingOrder(order);
		return e;
	}

	/**
	 * Every mapping uses the same service UUID, so only the target and the entries vary between
	 * cases.
	 */
	private static IdentityMapping mapping(String target, IdentityMappingEntry... entries) {
		IdentityMapping m = new IdentityMapping();
		m.setIdentityServiceUuid("SERVICE");
		m.setTargetGroupGuid(target);
		m.setEntries(Arrays.asList(entries));
		return m;
	}

	private static void assertRejected(List<IdentityMapping> mappings) {
		try {
			IdentityMapping.validateAndPrepareForCreate(mappings);
			fail("accepted");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
	}

	@Test
	public void createGivesUuidsAndNumbersEntriesInOrder() throws Exception {
		IdentityMappingEntry user = entry("cn=ann,dc=x", 3, null);
		// The empty role override comes back as null after preparation.
		user.setRoleOverrideGuid("");
		IdentityMappingEntry group = entry("cn=staff,dc=x", 2, 7);
		IdentityMappingEntry ou = entry("ou=sales,dc=x", 1, 2);
		// The fourth entry repeats the third's DN and type with order 9, and only three entries
		// remain afterwards, so that copy is dropped.
		IdentityMapping m = mapping("CATALOG-1", user, group, ou, entry("ou=sales,dc=x", 1, 9));
		// An empty UUID is replaced, as the asserts on getUuid show.
		m.setUuid("");
		// This target is a pseudo workgroup GUID with no entries, and it is still accepted.
		IdentityMapping all = mapping("9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0");

		// Both mappings are prepared in one call and get different UUIDs.
		IdentityMapping.validateAndPrepareForCreate(new ArrayList<>(Arrays.asList(m, all)));

		assertNotNull(m.getUuid());
		assertFalse(m.getUuid().isEmpty());
		assertFalse(m.getUuid().equals(all.getUuid()));
		List<IdentityMappingEntry> entries = m.getEntriesAsList();
		// Sorting by order puts ou (2) before group (7), and the user with a null order goes last;
		// the three are then renumbered 0, 1 and 2.
		assertEquals(Arrays.asList(ou, group, user), entries);
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(entries.get(0).getMappingOrder(),
				entries.get(1).getMappingOrder(), entries.get(2).getMappingOrder()));
		// getEntries holds the same sorted entries as getEntriesAsList.
		assertEquals(entries, new ArrayList<>(m.getEntries()));
		assertNull(user.getRoleOverrideGuid());
	}

	@Test
	public void createRejectsMissingPartsBadEntriesAndSharedTargets() {
		assertRejected(null);
		// An empty list is rejected the same way as null.
		assertRejected(Collections.<IdentityMapping>emptyList());
		IdentityMapping noService = mapping("CATALOG-1");
		noService.setIdentityServiceUuid(null);
		assertRejected(Arrays.asList(noService));
		assertRejected(Arrays.asList(mapping("")));
		// An entry with an empty DN is rejected, as is one with source type 5.
		assertRejected(Arrays.asList(mapping("CATALOG-1", entry("", 3, null))));
		assertRejected(Arrays.asList(mapping("CATALOG-1", entry("cn=ann,dc=x", 5, null))));
		// Targets are compared ignoring case, so "CATALOG-1" and "catalog-1" count as one shared
		// target.
		assertRejected(Arrays.asList(mapping("CATALOG-1"), mapping("catalog-1")));
	}

	@Test
	public void updateNeedsTheMappingUuid() throws Exception {
		// The only entry's null order becomes 0 once validateForUpdate accepts the mapping.
		IdentityMapping m = mapping("CATALOG-1", entry("cn=ann,dc=x", 4, null));
		try {
			IdentityMapping.validateForUpdate(m);
			fail("accepted");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
		m.setUuid("MAPPING-1");
		IdentityMapping.validateForUpdate(m);
		assertEquals(Integer.valueOf(0), m.getEntriesAsList().get(0).getMappingOrder());
	}

	@Test
	public void knowsThePseudoWorkgroups() {
		assertTrue(IdentityMapping.isPseudoWorkgroup("9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0"));
		assertTrue(IdentityMapping.isPseudoWorkgroup("8b63f84b-5139-4a33-841b-5caa6052743e"));
		assertFalse(IdentityMapping.isPseudoWorkgroup("CATALOG-1"));
		// A null GUID gives false rather than throwing.
		assertFalse(IdentityMapping.isPseudoWorkgroup(null));
	}
}
