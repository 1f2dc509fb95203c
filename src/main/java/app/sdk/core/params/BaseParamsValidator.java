/*
 * Checks that an event's properties hold both ec and ea. optString yields an empty string, never
 * null, for absent keys.
 */
package app.sdk.core.params;

import app.tracking.StringUtils;

import org.json.JSONObject;

public class BaseParamsValidator {

    /**
     * A basic event needs a category (ec) and an action (ea).
     */
    public static boolean isValid(JSONObject properties) {
        return StringUtils.isMeaningful(properties.optString("ec"))
                && StringUtils.isMeaningful(properties.optString("ea"));
    }
}
