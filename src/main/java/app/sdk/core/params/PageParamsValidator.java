/*
 * Checks that a page view's properties carry a meaningful dt, reading an absent key as an empty
 * string.
 */
package app.sdk.core.params;

import app.tracking.StringUtils;

import org.json.JSONObject;

public class PageParamsValidator {

    /**
     * A page view needs its title (dt).
     */
    public static boolean isValid(JSONObject properties) {
        return StringUtils.isMeaningful(properties.optString("dt"));
    }
}
