/*
 * Prepares a custom event's JSON. It checks the caid, copies the 25 custom dimensions and metrics
 * into the event, and mirrors the event's own attributes into numbered name and value slots.
 */
package app.sdk.core.params;

import app.tracking.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CustomParams {

    /**
     * Keys that are not the custom event's own attributes: its id, the attribution, the custom
     * dimensions and metrics, and the attribute slots themselves.
     */
    public static final String RESERVED_KEYS = "caid|sc|mzc|mzs|dpl|(cd|cm|cal|cav)\\d+";

    /**
     * A custom event needs its id (caid).
     */
    public static boolean isValid(JSONObject custom) {
        return StringUtils.isMeaningful(custom.optString("caid"));
    }

    /**
     * Copies cd1..cd25 and cm1..cm25 of dimmetrics into custom.
     */
    public static JSONObject mergeDimMetrics(JSONObject custom, JSONObject dimmetrics) throws Exception {
        for (int i = 1; i < 26; i++) {
            for (String key : new String[]{"cd" + i, "cm" + i}) {
                String value = dimmetrics.optString(key);
                if (StringUtils.isMeaningful(value)) {
                    // A dimmetrics value replaces any value the custom object already had under
                    // the same key. cd26 and above are never copied.
                    custom.put(key, value);
                }
            }
        }
        return custom;
    }

    /**
     * Puts the event's own attributes, in their order, into the slots cal1..cal20 (name) and
     * cav1..cav20 (value). Attributes past the twentieth are not sent.
     */
    public static JSONObject addCustomValues(JSONObject custom) throws Exception {
        // Names are collected before any slot is written, since adding keys while walking
        // custom.keys() would change the map under the iterator.
        List<String> names = new ArrayList<>();
        Iterator<String> keys = custom.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // String.matches needs the whole key to match RESERVED_KEYS, so cd12 and cal3 are
            // reserved while cdx or scx count as attributes. For example, {caid, color:red} gives
            // cal1=color and cav1=red.
            if (!key.matches(RESERVED_KEYS)) {
                names.add(key);
            }
        }
        for (int i = 0; i < names.size() && i < 20; i++) {
            custom.put("cal" + (i + 1), names.get(i));
            custom.put("cav" + (i + 1), custom.optString(names.get(i)));
        }
        return custom;
    }
}
