/*
 * Shared base for string fields. Decimal-typed values are normalised through the field's
 * DecimalFormat before checking, and an optional predefined list limits which values are accepted.
 */
package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.server.dto.FieldDefinition;

import java.text.DecimalFormat;
import java.util.Set;

abstract class StringValueSet extends ValueSet
{
	protected DecimalFormat decimalFormat = null;
	
	protected Set<String> predefinedValues = null;
	
	public StringValueSet(FieldDefinition fd)
	{
		fieldDefinition = fd;
		decimalFormat = FieldDefinition.getDecimalFormatForFieldDefinition(fd);
	}
	
	@Override
	public void setPredefinedValueList(Set<String> predefinedValues)
	{
		this.predefinedValues = predefinedValues;
	}
	
	protected boolean isInPredefinedValues(String v)
	{
		// A null list accepts every value, while an empty set rejects every value.
		return (predefinedValues == null || predefinedValues.contains(v));
	}
	
	protected String formatValue(String v)
	{
		// type 2 holds decimal numbers
		if (fieldDefinition.getType() == 2)
		{
			try
			{
				// Text that does not parse as a number makes Double.valueOf throw; the value is
				// then returned unchanged.
				v = FieldDefinition.formatDecimalValue(Double.valueOf(v), decimalFormat);
			}
			catch (Exception e)
			{
			}
		}
		return v;
	}
}
