/*
 * Holds one link value, where a tab separates two parts. getValues returns both parts, or the
 * whole value twice when no tab is present. A null or empty value gives an empty list.
 */
package dalveza.portfolio.server.cataloging;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class UrlValueSet extends ValueSet
{
	String value;
	
	public UrlValueSet()
	{
	}

	@Override
	public void addValue(String v, boolean bypassPredefinedValues)
	{
		// Keeps only the last value added and ignores the predefined-value check.
		value = v;
	}

	@Override
	public List<String> getValues()
	{
		List<String> result = new ArrayList<String>();
		if (value != null && !value.isEmpty())
		{
			// Splits at the first tab only, so any later tabs stay in the second part.
			int pos = value.indexOf('\t');
			if (pos != -1)
			{
				result.add(value.substring(0, pos));
				result.add(value.substring(pos+1));
			}
			else
			{
				result.add(value);
				result.add(value);
			}
		}
		return result;
	}

	@Override
	public void setPredefinedValueList(Set<String> predefinedValues)
	{
		// no-op. urls can't have predefined values.
	}
}
