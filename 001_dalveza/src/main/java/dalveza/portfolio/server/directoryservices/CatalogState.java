package dalveza.portfolio.server.directoryservices;

import dalveza.portfolio.server.dto.Catalog;

import java.util.HashSet;
import java.util.Set;

public class CatalogState {

	private Catalog catalog;
	private Set<String> memberGuids;

	/**
	 * Note: if using this no-param constructor, then you must at least setCatalog().
	 * Note that when you do that, setCatalog always allocates a new memberGuids Set.
	 */
	public CatalogState() {
	}
	
	/**
	 * @param catalog required param, never null
	 * @param memberGuids required param, never null
	 */
	public CatalogState(Catalog catalog, Set<String> memberGuids) {
		this.catalog = catalog;
		this.memberGuids = memberGuids;
	}

	/**
	 * Calling setCatalog JUST ONCE is sufficient to allow invocation of getMemberGuids().add(memberGuid).
	 * Consequently, calling <code>this.setCatalog(someNonNullCat)</code> makes most sense when you have a "CTOR with no params".
	 * @param catalog required param, never null
	 */
	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
		
		// start with an empty member set
		this.memberGuids = new HashSet<String>();
	}

	public String getCatalogId() {
		return this.catalog.getCatalogId();
	}

	public Set<String> getMemberGuids() {
		return memberGuids;
	}

	/**
	 * Note that CatalogState does not validate the GUIDs
	 * @param guids required param, never null
	 */
	public void setMemberGuids(Set<String> guids) {
		this.memberGuids = guids;
	}
}
