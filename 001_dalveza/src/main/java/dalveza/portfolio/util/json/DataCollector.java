package dalveza.portfolio.util.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Used with an implementation for {@link JSONParser} to insert contextually found pieces of data into their own memory
 * structure.<br/>
 * 
 *  The search path should only have values of object key ames ({@link String} values) in it. Elements in the path that 
 *  could be an array (in case of a recursive definition) should be represented with a single star (*).
 */
public class DataCollector
{
	private List<String> searchPath = null;

	public DataCollector(List<String> path)
	{
		this.searchPath = path;
	}

	public List<String> getPath()
	{
		return new ArrayList<String>(searchPath);
	}

	protected Map<String, Object> mapData = null;
	protected Object primitiveData = null;

	@SuppressWarnings("unchecked")
	public void setData(Object obj)
	{
		if(Map.class.isInstance(obj))
			mapData = (Map<String, Object>)obj;
		else
			primitiveData = obj;
	}

	public Map<String, Object> getData()
	{
		return mapData;
	}

	public void setStringData(String s)
	{
		primitiveData  = s;
	}
	public String getStringData()
	{
		if(primitiveData != null)
			return primitiveData.toString();
		else
			return null;
	}

	public void begin()
	{
	}

	public void done()
	{
	}
	
	protected static Boolean getBoolean(String key, Map<String, Object> object, Boolean defaultValue)
	{
		Object o = object.get(key);
		if(o != null)
		{
			try
			{
				return Boolean.valueOf(o.toString());
			}
			catch(Exception e)
			{
				return defaultValue;
			}
		}
		else
			return defaultValue;
	}
	
	protected static String getString(String key, Map<String, Object> object, String defaultValue)
	{
		Object o = object.get(key);
		if(o != null)
			return o.toString();
		else
			return defaultValue;
	}
	
	protected static Integer getInteger(String key, Map<String, Object> object, Integer defaultValue)
	{
		Object o = object.get(key);
		if(o != null)
		{
			try
			{
				return Integer.valueOf(o.toString());
			}
			catch(Exception e)
			{
				return defaultValue;
			}
		}
		else
			return defaultValue;
	}
	
}
