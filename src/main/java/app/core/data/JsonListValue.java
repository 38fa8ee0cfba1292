package app.core.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array whose elements are cut to the named fields; toString gives it as JSON text.
 */
public final class JsonListValue {
    private final JSONArray list = new JSONArray();

    public JsonListValue(JSONArray array, String[] fields) {
        for (int i = 0; i < array.length(); i++) {
            list.put(new JSONObject(array.getJSONObject(i), fields));
        }
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
