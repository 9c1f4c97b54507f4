/*
 * Checks NestedValue's two flattenings of a value tree. In the plist form, each value is followed
 * by a list of its children when it has any, so siblings stay at one level.
 * getAllValueStringsForNestedValue lists a value and all its descendants depth first.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NestedValueTest {

	@Test
	public void plistFormFollowsEachValueWithItsChildren() {
		NestedValue animals = new NestedValue("Animals");
		NestedValue dogs = new NestedValue("Dogs");
		dogs.setChildren(Arrays.asList(new NestedValue("Beagle")));
		animals.setChildren(Arrays.asList(dogs, new NestedValue("Cats")));
		List<NestedValue> roots = Arrays.asList(animals, new NestedValue("Plants"));

		// "Cats" and "Plants" have no children, so no empty list follows them.
		List<Object> expected = Arrays.<Object>asList(
				"Animals", Arrays.<Object>asList("Dogs", Arrays.<Object>asList("Beagle"), "Cats"),
				"Plants");
		assertEquals(expected, NestedValue.getNestedValueListForPlist(roots));

		assertEquals(Arrays.asList("Animals", "Dogs", "Beagle", "Cats"),
				NestedValue.getAllValueStringsForNestedValue(animals));
	}
}
