/*
 * Error payloads go through the same attribution step as other events, via
 * BaseParams.addBaseParams.
 */
package app.sdk.core.params;

import org.json.JSONObject;

public class PayloadWrapper {

    /**
     * An error payload carries the same base params as any other event.
     */
    public static JSONObject wrap(JSONObject payload) throws Exception {
        return BaseParams.addBaseParams(payload);
    }
}
