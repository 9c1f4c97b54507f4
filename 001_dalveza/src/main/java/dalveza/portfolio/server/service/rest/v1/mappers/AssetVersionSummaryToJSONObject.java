/*
 * Builds the JSON view of one asset version summary. The version id, cause, user short name,
 * comment and content id are copied as they stand. The timestamp is turned into a string through
 * the shared date helper, and the set of edited field names becomes an array under
 * "editedFieldDefs".
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import org.codehaus.jettison.json.JSONArray;

import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.util.DateUtils;

import java.util.Date;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AssetVersionSummaryToJSONObject implements JSONMapper<AssetVersionSummary, JSONObject> 
{
    @Override
    public JSONObject map(AssetVersionSummary version) throws JSONException
    {
        JSONObject ret = new JSONObject();
        
        ret.put("id", version.getVersionId());
        ret.put("cause", version.getCause());
        ret.put("username", version.getUserShortName());
        ret.put("comment", version.getComment());
        ret.put("contentId", version.getContentId());
        
        Date timestampAsDate = version.getTimestamp();
        
        // The Date is not put directly, so clients receive the text form that DateUtils produces
        // for it.
        String timestamp = DateUtils.dateToString(timestampAsDate, true);
        
        ret.put("timestamp", timestamp);
        
        Set<String> editedFields = version.getEditedFields();
        
        JSONArray editedFieldsJson = new JSONArray(editedFields);
        
        ret.put("editedFieldDefs", editedFieldsJson);
        
        return ret;
    }
}
