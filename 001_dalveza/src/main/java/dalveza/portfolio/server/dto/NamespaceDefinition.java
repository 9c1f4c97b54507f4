package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A custom XMP namespace: its URI and the prefix (preferred abbreviation) its properties are
 * written with.
 */
public class NamespaceDefinition {

	private String id;
	private String namespace;
	private String preferredAbbreviation;

	public NamespaceDefinition() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getPreferredAbbreviation() {
		return preferredAbbreviation;
	}

	public void setPreferredAbbreviation(String preferredAbbreviation) {
		this.preferredAbbreviation = preferredAbbreviation;
	}

	/**
	 * Validates namespace definitions about to be added next to the existing ones: each needs
	 * an absolute URI and an XML prefix (a name without a colon, not starting with "xml"), and
	 * no URI or prefix may be used twice, neither among the new definitions nor by an existing
	 * one.
	 */
	public static void validateForAdd(List<NamespaceDefinition> newDefs, List<NamespaceDefinition> existingDefs)
			throws DamEspException {

		ValidationUtils.checkNullParameter(newDefs, "namespace definitions");

		Set<String> existingNamespaces = new HashSet<String>();
		Set<String> existingPrefixes = new HashSet<String>();
		if (null != existingDefs) {
			for (NamespaceDefinition def : existingDefs) {
				existingNamespaces.add(def.getNamespace());
				existingPrefixes.add(def.getPreferredAbbreviation());
			}
		}

		Set<String> newNamespaces = new HashSet<String>();
		Set<String> newPrefixes = new HashSet<String>();
		for (NamespaceDefinition def : newDefs) {
			ValidationUtils.checkNullParameter(def, "namespace definition");
			String namespace = def.getNamespace();
			String prefix = def.getPreferredAbbreviation();
			ValidationUtils.checkNullOrEmptyParameter(namespace, "namespace");
			ValidationUtils.checkNullOrEmptyParameter(prefix, "preferredAbbreviation");

			if (!isAbsoluteUri(namespace)) {
				throw new DamEspException(FaultCode.InvalidParameters, "namespace is not an absolute URI: " + namespace);
			}
			if (!isXmlPrefix(prefix)) {
				throw new DamEspException(FaultCode.InvalidParameters, "not a valid namespace prefix: " + prefix);
			}
			if (existingNamespaces.contains(namespace)) {
				throw new DamEspException(FaultCode.AlreadyExists, "namespace already defined: " + namespace);
			}
			if (existingPrefixes.contains(prefix)) {
				throw new DamEspException(FaultCode.AlreadyExists, "namespace prefix already in use: " + prefix);
			}
			if (!newNamespaces.add(namespace)) {
				throw new DamEspException(FaultCode.DuplicateItem, "namespace given twice: " + namespace);
			}
			if (!newPrefixes.add(prefix)) {
				throw new DamEspException(FaultCode.DuplicateItem, "namespace prefix given twice: " + prefix);
			}
		}
	}

	private static boolean isAbsoluteUri(String s) {
		if (!s.equals(s.trim())) {
			return false;
		}
		try {
			return new URI(s).isAbsolute();
		} catch (URISyntaxException e) {
			return false;
		}
	}

	// an XML NCName that does not start with the reserved "xml"
	private static boolean isXmlPrefix(String s) {
		if (s.regionMatches(true, 0, "xml", 0, 3)) {
			return false;
		}
		char first = s.charAt(0);
		if (!(Character.isLetter(first) || '_' == first)) {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(Character.isLetterOrDigit(c) || '_' == c || '-' == c || '.' == c)) {
				return false;
			}
		}
		return true;
	}
}
