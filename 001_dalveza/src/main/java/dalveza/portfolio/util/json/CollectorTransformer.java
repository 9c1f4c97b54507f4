/*
 * Rebuilds a JSON tree from json-simple parse events and passes selected values to DataCollector
 * objects. The value stack holds the open containers, object keys and pending values, while
 * KeyStack records the path of object keys and "[]" array markers down to the current value.
 * Collectors whose path matches that path get begin, setData and done calls, and getResult returns
 * the finished root.
 */
package dalveza.portfolio.util.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.ParseException;

public class CollectorTransformer implements ContentHandler
{
	/**
	 * Keys are cast to String while matching, so only strings, including the "[]" marker, may be
	 * pushed.
	 */
	static class KeyStack extends Stack<Object> {
		private static final long serialVersionUID = 5209265406934809078L;
		
		private List<DataCollector> collectors = null;
		private List<DataCollector> matchedCollectors = new ArrayList<DataCollector>();
		
		public KeyStack(List<DataCollector> collectors)
		{
			this.collectors = collectors;
		}
		
		@Override
		public Object push(Object item)
		{
			Object result = super.push(item);
			// Matches are recomputed on every push and pop, so getMatchedCollectors reflects the
			// current path.
			matchedCollectors = findMatchedCollectors();
			return result;
		}
		
		@Override
		public synchronized Object pop()
		{
			Object result = super.pop();
			matchedCollectors = findMatchedCollectors();
			return result;
		}
		
		public List<DataCollector> getMatchedCollectors()
		{
			return matchedCollectors;
		}
		
		/**
		 * Compares each collector's path backward against the keys from the top down. A collector
		 * matches once its whole path is used up, so outer keys beyond it are ignored. Example:
		 * path a,*,c against keys a,x,y,c: c matches c, "*" absorbs y and is put back, then
		 * absorbs x, and a matches a.
		 */
		private List<DataCollector> findMatchedCollectors()
		{
			List<DataCollector> matched = new ArrayList<DataCollector>();
			for(DataCollector potentialMatch : collectors)
			{
				String potentialKey, sourceKey, nextKey;
				List<String> matchPath = potentialMatch.getPath();
				int keyDepth = size()-1;
				while(matchPath.size() > 0 && keyDepth >= 0)
				{
					sourceKey = (String)get(keyDepth);
					nextKey = keyDepth > 0 ? (String)get(keyDepth-1) : null;
					keyDepth--;
					potentialKey = matchPath.remove(matchPath.size()-1);
					// When the path element before "*" equals the key below, the wildcard ends and
					// that element is compared with that key.
					if(potentialKey.equals("*")
							&& !matchPath.isEmpty() 
							&& matchPath.get(matchPath.size()-1).equals(nextKey)
						)
					{
						potentialKey = matchPath.remove(matchPath.size()-1);
						sourceKey = nextKey;
						keyDepth--;
					}
					
					if(potentialKey.equals(sourceKey) || potentialKey.equals("*"))
					{
						if(matchPath.isEmpty())
							matched.add(potentialMatch);
						else
						{
							if(potentialKey.equals("*"))
								matchPath.add("*");
							continue; // still potentially matched.
						}
					}
					break; // fully matched or not matched
				}
			}
			return matched;
		}
	};
	
	private Stack<Object> valueStack = new Stack<Object>();
	private KeyStack keyStack;

	public CollectorTransformer(List<DataCollector> collectors)
	{
		keyStack = new KeyStack(collectors);
	}
	
	public Object getResult()
	{
		if(valueStack == null || valueStack.size() == 0)
			return null;
		else
			return valueStack.peek();
	}
	
	public boolean endArray() throws ParseException, IOException
	{
		// Drops the "[]" marker pushed by startArray.
		keyStack.pop();
		this.trackBack();
		return true;
	}

	public void endJSON() throws ParseException, IOException
	{
	}

	public boolean endObject() throws ParseException, IOException
	{
		this.trackBack();
		for(DataCollector collector : keyStack.getMatchedCollectors())
		{
			collector.done();
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean endObjectEntry() throws ParseException, IOException
	{
		// The stack holds the value on top and the key from startObjectEntry below it.
		Object value = valueStack.pop();
		Object key = valueStack.pop();
		JSONObject parent = (JSONObject)valueStack.peek();
		parent.put(key, value);
		for(DataCollector collector : keyStack.getMatchedCollectors())
		{
			collector.done();
		}
		keyStack.pop();
		return true;
	}
	
	/**
	 * Pops the top element from the value stack, but keeps it there when the element below
	 * it is an object key, so the finished entry can be stored in its parent.
	 */
	private void trackBack()
	{
		// A single remaining element is the root, which is kept for getResult.
		if(valueStack.size() > 1)
		{
			Object value = valueStack.pop();
			Object prev = valueStack.peek();
			if(prev instanceof String)
				valueStack.push(value);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void consumeValue(Object value)
	{
		List<DataCollector> matchedCollectors = keyStack.getMatchedCollectors();
		for(DataCollector matchedCollector : matchedCollectors)
			matchedCollector.setData(value);
		
		if(valueStack.size() == 0)
			valueStack.push(value);
		else
		{
			Object prev = valueStack.peek();
			if(prev instanceof JSONArray)
			{
				// The collectors above still received the value.
				if(matchedCollectors.isEmpty()) // keep only array data no collector took.
				{
					JSONArray array = (JSONArray)prev;
					array.add(value); // add value to parent array
				}
			}
			else
				valueStack.push(value);
		}
	}

	public boolean primitive(Object value) throws ParseException, IOException
	{
		consumeValue(value);
		return true;
	}

	public boolean startArray() throws ParseException, IOException
	{
		JSONArray array = new JSONArray();
		consumeValue(array);
		// Pushed again as the open container. For a root or entry value this sits above the copy
		// from consumeValue, and trackBack later removes the top one.
		valueStack.push(array);
		keyStack.push("[]");
		for(DataCollector matched : keyStack.getMatchedCollectors())
		{
			matched.begin();
		}
		return true;
	}

	public void startJSON() throws ParseException, IOException
	{
	}

	public boolean startObject() throws ParseException, IOException
	{
		JSONObject object = new JSONObject();
		consumeValue(object);// sets object in parent
		// For a root object the stack becomes obj,obj, and endObject leaves one obj for getResult.
		valueStack.push(object);
		return true;
	}

	public boolean startObjectEntry(String key) throws ParseException, IOException
	{
		valueStack.push(key); // ensure this is recorded as key in parent.
		keyStack.push(key);
		for(DataCollector matched : keyStack.getMatchedCollectors())
		{
			matched.begin();
		}
		return true;
	}

}
