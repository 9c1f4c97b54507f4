/*
 * Tests a directory query result item: attribute lookup with names matched ignoring case, and
 * telling users, groups and organizational units apart by their objectClass values.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class DirectoryServiceQueryResultItemTest {

	/**
	 * Takes the arguments in pairs, name then value; an odd count throws at the last name.
	 */
	private static DirectoryServiceQueryResultItem item(String... namesAndValues) {
		DirectoryServiceQueryResultItem item = new DirectoryServiceQueryResultItem();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			item.addAttribute(new Attribute(namesAndValues[i], namesAndValues[i + 1]));
		}
		return item;
	}

	@Test
	public void readsAttributesIgnoringCaseOfTheirNames() {
		// Names that differ only in case count as one attribute, so member holds both values and
		// objectClass holds top and then group.
		DirectoryServiceQueryResultItem group = item("objectClass", "top", "objectclass", "group",
				"member", "cn=ann,dc=x", "Member", "cn=bob,dc=x");

		assertEquals(Arrays.asList("cn=ann,dc=x", "cn=bob,dc=x"), group.getValuesForAttributeName("MEMBER"));
		assertEquals("top", group.getAttributeValue("objectClass"));
		assertNull(group.getAttributeValue("mail"));
		// The plain map keeps one value per name, the first, under its first spelling; with true,
		// all the values are joined with ", ".
		Map<String, String> first = group.getAttributesAsMap();
		assertEquals(2, first.size());
		assertEquals("cn=ann,dc=x", first.get("member"));
		assertEquals("top, group", group.getAttributesAsMap(true).get("objectClass"));
	}

	@Test
	public void tellsUsersGroupsAndOUsByObjectClass() {
		DirectoryServiceQueryResultItem user = item("objectClass", "top", "objectClass", "person", "objectClass", "user");
		// This item carries person and user but is not a user, so the computer class rules it out.
		DirectoryServiceQueryResultItem computer = item("objectClass", "person", "objectClass", "user", "objectClass", "computer");
		// apple-group counts as a group, as group itself does.
		DirectoryServiceQueryResultItem odGroup = item("objectClass", "apple-group");
		DirectoryServiceQueryResultItem ou = item("objectClass", "organizationalUnit");

		assertTrue(user.isUser() && !user.isGroup() && !user.isOU());
		assertFalse(computer.isUser());
		assertTrue(odGroup.isGroup() && !odGroup.isUser());
		assertTrue(ou.isOU() && !ou.isUser() && !ou.isGroup());
	}
}
