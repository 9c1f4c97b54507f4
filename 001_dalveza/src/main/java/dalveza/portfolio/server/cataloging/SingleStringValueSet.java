/*
 * Holds at most one value for a single-valued string field. Each accepted value replaces the
 * previous one, and a rejected value leaves the old one in place.
 */
package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.server.dto.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

class SingleStringValueSet extends StringValueSet
{
	protected String value;
	
	public SingleStringValueSet(FieldDefinition fd)
	{
		super(fd);
	}

	@Override
	public void addValue(String v, boolean bypassPredefinedValues)
	{
		v = formatValue(v);
		if (bypassPredefinedValues || isInPredefinedValues(v)) value = v;
	}

	@Override
	public List<String> getValues()
	{
		List<String> result = new ArrayList<String>();
		if (value != null) result.add(value);
		return result;
	}
}
