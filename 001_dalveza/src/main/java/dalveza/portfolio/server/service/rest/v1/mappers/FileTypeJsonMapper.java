/*
 * Converts FileType objects to JSON and back through the nested ToJson and FromJson mappers. Both
 * read their key names from CatalogSettingsUtils.FileTypeJson through the shared constants, so the
 * keys that are written and the keys that are read stay in step. ToJson leaves out a null or empty
 * title but always writes enabled and an extensions array. FromJson tolerates missing keys and
 * falls back to defaults.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FileType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.util.CatalogSettingsUtils;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FileTypeJsonMapper {

    static private final String KEY_TITLE = CatalogSettingsUtils.FileTypeJson.title.toString();

    static private final String KEY_ENABLED = CatalogSettingsUtils.FileTypeJson.enabled.toString();

    static private final String KEY_EXTENSIONS = CatalogSettingsUtils.FileTypeJson.extensions.toString();

    static public class ToJson implements JSONMapper<FileType, JSONObject> {

        @Override
        public JSONObject map(FileType ft) throws JSONException {
            JSONObject o = new JSONObject();
            String title = ft.getTitle();
            // A title left out here comes back from FromJson as an empty string, because optString
            // is used there, not as null.
            if (title != null && !title.isEmpty())
                o.put(KEY_TITLE, title);

            o.put(KEY_ENABLED, ft.isEnabled());

            JSONArray jsonExtensions = new JSONArray();
            o.put(KEY_EXTENSIONS, jsonExtensions);

            String[] extensionList = ft.getExtensions();
            if (extensionList != null)
                for (String ext : extensionList)
                    jsonExtensions.put(ext);

            return o;
        }
    }

    static public class FromJson implements JSONMapper<JSONObject, FileType> {

        @Override
        public FileType map(JSONObject json) throws JSONException {
            FileType result = new FileType();
            result.setTitle(json.optString(KEY_TITLE));
            // A missing or unreadable enabled value reads as false.
            result.setEnabled(json.optBoolean(KEY_ENABLED, Boolean.FALSE.booleanValue()));
            JSONArray jsonExtensions = json.optJSONArray(KEY_EXTENSIONS);
            // Without an extensions array the result's extensions are left untouched. With one,
            // each entry is copied in order into a String array of the same length.
            if (jsonExtensions != null) {
                String[] extensions = new String[jsonExtensions.length()];
                for (int i = 0 ; i < jsonExtensions.length() ; i++)
                    extensions[i] = jsonExtensions.getString(i);
                result.setExtensions(extensions);
            }
            return result;
        }
    }
}
