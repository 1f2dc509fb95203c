/*
 * Fills missing attribution fields of an event from the deep link that JsonParser kept last. It
 * writes into the same JSONObject it returns.
 */
package app.sdk.core.params;

import analytics.event.DeepLinkBean;
import app.tracking.StringUtils;

import org.json.JSONObject;

public class BaseParams {

    /**
     * Adds the last deep link's attribution where the event does not carry its own.
     */
    public static JSONObject addBaseParams(JSONObject properties) throws Exception {
        DeepLinkBean bean = JsonParser.getInstance().deepLink;
        putIfAbsent(properties, "sc", bean.sc);
        putIfAbsent(properties, "mzc", bean.mzc);
        putIfAbsent(properties, "mzs", bean.mzs);
        putIfAbsent(properties, "dpl", bean.dpl);
        return properties;
    }

    public static void putIfAbsent(JSONObject properties, String key, String value) throws Exception {
        // A meaningful value already on the event always wins. For example, an event's own sc "x"
        // stays, while an absent mzc takes the kept "c1".
        if (StringUtils.isMeaningful(value) && !StringUtils.isMeaningful(properties.optString(key))) {
            properties.put(key, value);
        }
    }
}
