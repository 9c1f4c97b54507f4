/*
 * Tests NamespaceDefinition.validateForAdd, which checks a batch of new namespaces against a list
 * already in use. Each namespace needs a URI with a scheme and a prefix that is a legal XML name
 * not beginning with "XML". A URI or prefix already in use fails with AlreadyExists, and one
 * repeated inside the batch fails with DuplicateItem. Other bad input fails with
 * InvalidParameters.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dalveza.portfolio.util.DamEspException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NamespaceDefinitionTest {

	/**
	 * One existing namespace, whose URI and prefix the in-use cases reuse.
	 */
	private static final List<NamespaceDefinition> EXISTING =
			Collections.singletonList(ns("http://ns.example.com/photo/1.0/", "photo"));

	@Test
	public void validateForAddAcceptsNewUrisWithXmlPrefixes() throws Exception {
		// A URN ending in "#" is accepted as a URI, and a prefix may begin with an underscore and
		// contain a hyphen, a digit and a dot.
		NamespaceDefinition.validateForAdd(Arrays.asList(
				ns("http://ns.example.com/rights/2.0/", "rights"),
				ns("urn:example:archive#", "_arch-1.x")), EXISTING);
	}

	@Test
	public void validateForAddRejectsBadUrisAndPrefixes() {
		// A URI with no scheme is refused, as are prefixes that begin with a digit, contain a
		// colon, begin with "XML" or are empty.
		assertFault(FaultCode.InvalidParameters, ns("ns.example.com/rights/", "rights"));
		assertFault(FaultCode.InvalidParameters, ns("http://ns.example.com/rights/", "1rights"));
		assertFault(FaultCode.InvalidParameters, ns("http://ns.example.com/rights/", "my:rights"));
		assertFault(FaultCode.InvalidParameters, ns("http://ns.example.com/rights/", "XMLrights"));
		assertFault(FaultCode.InvalidParameters, ns("http://ns.example.com/rights/", ""));
	}

	@Test
	public void validateForAddRejectsUrisAndPrefixesInUse() {
		// Reusing the existing URI under a new prefix, or the existing prefix under a new URI,
		// both give AlreadyExists.
		assertFault(FaultCode.AlreadyExists, ns("http://ns.example.com/photo/1.0/", "pics"));
		assertFault(FaultCode.AlreadyExists, ns("http://ns.example.com/pics/", "photo"));
		// Two new entries that share a URI, or that share a prefix, give DuplicateItem instead.
		assertFault(FaultCode.DuplicateItem,
				ns("http://ns.example.com/a/", "a"), ns("http://ns.example.com/a/", "b"));
		assertFault(FaultCode.DuplicateItem,
				ns("http://ns.example.com/a/", "a"), ns("http://ns.example.com/b/", "a"));
	}

	private static NamespaceDefinition ns(String namespace, String prefix) {
		NamespaceDefinition def = new NamespaceDefinition();
		def.setNamespace(namespace);
		def.setPreferredAbbreviation(prefix);
		return def;
	}

	private static void assertFault(FaultCode expected, NamespaceDefinition... defs) {
		try {
			NamespaceDefinition.validateForAdd(Arrays.asList(defs), EXISTING);
			// The failure message names only the first definition of the batch.
			fail("accepted " + defs[0].getNamespace() + " as " + defs[0].getPreferredAbbreviation());
		} catch (DamEspException e) {
			assertEquals(expected, e.getFaultCode());
		}
	}
}
