package dalveza.portfolio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Query reader that stores only the ids of assets that match a query.
 */
public class AssetIdsQueryReader extends AssetFieldsReader {

	public List<String> ids;


	// CONSTRUCTOR

	public AssetIdsQueryReader() {
		
		super();

		ids = new ArrayList<String>();
	}

	@Override
	protected boolean getFieldValues(String key, Object value) {

		if ("_id".equals(key)) {

			String valueAsString = value.toString();
			int separatorIndex = valueAsString.indexOf(':');
			
			if (separatorIndex != -1) {
				valueAsString = valueAsString.substring(0, separatorIndex);
			}
			
			ids.add(valueAsString);
		}

		return true;
	}
 
}
