/*
 * Gathers field values during cataloging, keyed by field system name, with one ValueSet per field.
 * ensureValueSet creates a set on first use, choosing a URL set for type 4 and a multi or single
 * string set otherwise. Values go through that set's predefined-value check.
 * toMultiValuedAttributeArray then turns each entry into a name and a value array.
 */
package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MultiValuedAttribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ValueMap
{
	private Map<String, ValueSet> valueMap = new HashMap<String, ValueSet>();

	public ValueSet ensureValueSet(FieldDefinition fd)
	{
		// Keyed by system name, so later calls for the same field reuse the set even if another
		// definition object is passed.
		ValueSet vs = valueMap.get(fd.getSystemName());
		
		if (vs == null)
		{
			switch(fd.getType())
			{
				case 4: // link fields
					vs = new UrlValueSet();
					break;
					
				default:
					vs = fd.isMultivalued() ? new MultiStringValueSet(fd) : new SingleStringValueSet(fd);
					break;
			}
			
			if (vs != null) valueMap.put(fd.getSystemName(), vs);
			
		}
		return vs;
	}
	
	/**
	 * Passing null removes the field.
	 */
	public void setValueSet(String fieldName, ValueSet vs)
	{
		if (vs != null)
			valueMap.put(fieldName, vs);
		else
			valueMap.remove(fieldName);
	}
	
	public void addValues(Collection<String> values, FieldDefinition fd, Set<String> predefinedValues)
	{
		ValueSet vs = ensureValueSet(fd);
		if (vs == null) return;
		
		for (String v : values) vs.addValue(v);
	}

	public void addValue(String value, FieldDefinition fd, Set<String> predefinedValues)
	{
		ValueSet vs = ensureValueSet(fd);
		if (vs == null) return;	
		
		// Replaces any predefined list already on the set, so the new list also applies to values
		// added later.
		vs.setPredefinedValueList(predefinedValues);
		
		vs.addValue(value);
	}
	
	public ValueSet getValueSet(String fieldName)
	{
		return valueMap.get(fieldName);
	}
	
	public MultiValuedAttribute[] toMultiValuedAttributeArray()
	{
		// The array has one slot per field, and its order follows the HashMap iteration order.
		MultiValuedAttribute[] result = new MultiValuedAttribute[valueMap.size()];

		int i = 0;
		
		for (String name : valueMap.keySet())
		{
			ValueSet vs = valueMap.get(name);
			MultiValuedAttribute mva = new MultiValuedAttribute();
			result[i++] = mva;
			
			mva.setName(name);
			mva.setValues(vs.getValues().toArray(new String[0]));
		}
		
		return result;
	}
	
	public Set<String> getKeySet()
	{
		// This is the map's live key view, so removing keys through it also removes them from this
		// map.
		return valueMap.keySet();
	}
}
