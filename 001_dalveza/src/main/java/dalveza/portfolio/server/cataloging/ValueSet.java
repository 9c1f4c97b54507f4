/*
 * Base for per-field value collections. The one-argument addValue always applies the
 * predefined-value check, because it passes bypass as false.
 */
package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.server.dto.FieldDefinition;

import java.util.List;
import java.util.Set;

public abstract class ValueSet
{
	protected FieldDefinition fieldDefinition;
	
	public void addValue(String v)
	{
		addValue(v, false);
	}
	public abstract void addValue(String v, boolean bypassPredefinedValues);
	public abstract List<String> getValues();	
	public abstract void setPredefinedValueList(Set<String> predefinedValues);
}
