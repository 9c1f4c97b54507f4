/*
 * Collects any number of values for a multivalued string field, keeping them sorted and unique
 * regardless of letter case.
 */
package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.server.dto.FieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

class MultiStringValueSet extends StringValueSet
{
	/**
	 * With case-insensitive ordering, adding "Red" and then "red" keeps only "Red", the first one
	 * added.
	 */
	protected Set<String> values = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	
	public MultiStringValueSet(FieldDefinition fd)
	{
		super(fd);
	}

	@Override
	public void addValue(String v, boolean bypassPredefinedValues)
	{
		v = formatValue(v);
		if (bypassPredefinedValues || isInPredefinedValues(v)) values.add(v);
	}

	@Override
	public List<String> getValues()
	{
		List<String> result = new ArrayList<String>();
		// Returns a new list in sorted order, so callers cannot change the set.
		for (String s : values) result.add(s);
		return result;
	}
}
