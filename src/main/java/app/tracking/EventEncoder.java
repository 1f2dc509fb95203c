/*
 * Builds a new JSONObject whose values are the text of each original value passed through
 * StringUtils.urlEncode. The input is never changed.
 */
package app.tracking;

import java.util.Iterator;

import org.json.JSONObject;

public class EventEncoder {

    /**
     * Gives a copy with each value URL-encoded as text, keys in their order. Null stays null.
     */
    public static JSONObject encode(JSONObject properties) throws Exception {
        if (properties == null) {
            return null;
        }
        JSONObject encoded = new JSONObject();
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers, booleans and nested objects into their text before
            // encoding.
            encoded.put(key, StringUtils.urlEncode(properties.optString(key)));
        }
        return encoded;
    }
}
