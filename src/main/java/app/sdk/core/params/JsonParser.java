/*
 * Turns a deep link's sc, mzc and mzs query parameters into attribution. The last set found is
 * kept in a shared singleton that BaseParams reads for later events.
 */
package app.sdk.core.params;

import analytics.event.DeepLinkBean;

import android.net.Uri;

import org.json.JSONObject;

/**
 * Reads the attribution of a deep link and keeps the last one for later events.
 */
public class JsonParser {

    public static final JsonParser instance = new JsonParser();
    public DeepLinkBean deepLink = new DeepLinkBean();

    public static JsonParser getInstance() {
        return instance;
    }

    /**
     * Gives sc, mzc, mzs and dpl (the link itself) when the link carries sc, mzc or mzs, and an
     * empty object otherwise, which leaves the kept attribution as it was.
     */
    public JSONObject parse(String link) throws Exception {
        JSONObject result = new JSONObject();
        if (link == null) {
            return result;
        }
        Uri uri = Uri.parse(link);
        // getQueryParameter throws on opaque URIs such as mailto:x, so those return the empty
        // result first.
        if (!uri.isHierarchical()) {
            return result;
        }
        String sc = uri.getQueryParameter("sc");
        String mzc = uri.getQueryParameter("mzc");
        String mzs = uri.getQueryParameter("mzs");
        if (sc == null && mzc == null && mzs == null) {
            return result;
        }
        DeepLinkBean bean = new DeepLinkBean();
        bean.sc = sc == null ? "" : sc;
        bean.mzc = mzc == null ? "" : mzc;
        bean.mzs = mzs == null ? "" : mzs;
        bean.dpl = link;
        // The kept attribution is replaced as a whole, so fields of an older link do not survive.
        deepLink = bean;
        result.put("sc", bean.sc);
        result.put("mzc", bean.mzc);
        result.put("mzs", bean.mzs);
        result.put("dpl", bean.dpl);
        return result;
    }
}
